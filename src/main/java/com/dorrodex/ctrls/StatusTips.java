/*
 * Shows a centred empty-state panel of icon, title and message, which callers switch between a
 * network-error view, plain text and title-plus-text views. Only showNoNetwork sets isError, and
 * tapping anywhere on the panel calls the OnRetryListener only while that flag is true. Every
 * visibility change goes through the overridden setVisibility, which tells the
 * OnVisibleChangeListener whether the panel is now VISIBLE. That covers hide, the show methods and
 * calls from outside.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrodex.bluecarkey.R;
import com.dorrodex.utils.ViewUtils;

public class StatusTips extends LinearLayout {

    private ImageView iconView;
    private TextView messageView;
    private TextView titleView;
    private OnVisibleChangeListener visibleListener;
    private OnRetryListener retryListener;
    /**
     * showRetry, showMessage and showText clear this flag. showTitleAndMessage and
     * showTitleAndText leave it as it was, so a panel shown that way right after showNoNetwork
     * still retries on tap.
     */
    private boolean isError = false;

    public interface OnVisibleChangeListener {
        void onVisibleChanged(boolean isVisible);
    }

    public interface OnRetryListener {
        void onRetry();
    }

    public StatusTips(Context context) {
        super(context);
        init(context);
    }

    public StatusTips(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * clickListener is set by its field initializer before the constructor body runs init, so
     * setOnClickListener receives a non-null listener.
     */
    private void init(Context context){
        setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
        iconView = new ImageView(context);
        addView(iconView, layoutParams1);
        // The icon starts with the no-network image, and showNoNetwork reapplies the same image
        // each time it runs.
        iconView.setImageResource(R.drawable.framework_nonet);

        LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams2.topMargin = ViewUtils.scaleToScreenWidth(20);
        titleView = new TextView(context);
        titleView.setTextColor(0xff666666);
        titleView.setTextSize(15);
        addView(titleView, layoutParams2);

        LayoutParams layoutParams3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams3.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams3.topMargin = ViewUtils.scaleToScreenWidth(10);
        // The side margins keep long messages wrapped inside the panel, and setGravity centres
        // each wrapped line.
        layoutParams3.leftMargin = layoutParams3.rightMargin = ViewUtils.scaleToScreenWidth(50);
        messageView = new TextView(context);
        messageView.setTextColor(0xff666666);
        messageView.setTextSize(13);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(messageView, layoutParams3);

        setOnClickListener(clickListener);
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isError){
                if(retryListener!=null){
                    retryListener.onRetry();
                }
            }
        }
    };

    public void hide() {
        setVisibility(GONE);
    }

    public void showNoNetwork() {
        isError = true;
        // The title and message come from one pair of string resources when
        // ViewUtils.isNetworkAvailable returns true, and from a second pair when it returns false.
        if (ViewUtils.isNetworkAvailable(getContext())) {
            titleView.setText(getResources().getString(R.string.dqsjsb));
            messageView.setText(getResources().getString(R.string.qcpmkcxjz));
        } else {
            titleView.setText(getResources().getString(R.string.dqwlbky));
            messageView.setText(getResources().getString(R.string.qjcwlhqc));
        }
        messageView.setPadding(0, 0, 0, 0);
        iconView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        iconView.setImageResource(R.drawable.framework_nonet);
        setVisibility(View.VISIBLE);
    }

    /**
     * Hides the icon and title and shows a fixed string resource. isError is cleared, so taps on
     * the panel do nothing.
     */
    public void showRetry() {
        isError = false;
        messageView.setText(getResources().getString(R.string.zzdqsjqsh));
        messageView.setPadding(0, 0, 0, 0);
        messageView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    /**
     * showMessage and showText have the same effect: message only, no icon or title, and
     * tap-to-retry off.
     */
    public void showMessage(String message) {
        isError = false;
        messageView.setText(message);
        messageView.setPadding(0, 0, 0, 0);
        messageView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    /**
     * The icon is hidden, but isError and the message padding stay as the previous call left them.
     */
    public void showTitleAndMessage(String title, String message) {
        messageView.setText(message);
        titleView.setText(title);
        iconView.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    public void showText(String text) {
        isError = false;
        messageView.setText(text);
        messageView.setPadding(0, 0, 0, 0);
        messageView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    public void showTitleAndText(String title, String text) {
        messageView.setText(text);
        titleView.setText(title);
        iconView.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    public void setOnRetryListener(OnRetryListener listener) {
        retryListener = listener;
    }

    public void setOnVisibleChangeListener(OnVisibleChangeListener listener) {
        this.visibleListener = listener;
    }

    /**
     * INVISIBLE and GONE both report false. The callback fires even when visibility did not
     * change, so two hide calls give two false reports.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibleListener != null) {
            visibleListener.onVisibleChanged(visibility == View.VISIBLE);
        }
    }
}
