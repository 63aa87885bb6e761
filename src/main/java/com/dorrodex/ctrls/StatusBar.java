/*
 * Builds a white bar with a centred message, two optional buttons beside it and a one-pixel
 * divider along the bottom. init creates every child once, from whichever constructor runs. Each
 * show method then makes the bar visible, sets the message and chooses which button appears, if
 * any. Clicks on the retry button reach the OnRetryListener passed to setOnRetryListener, and
 * isRenewVisible tells whether the last show call was showRenew.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.utils.ViewUtils;

public class StatusBar extends RelativeLayout {

    private TextView messageView;
    private TextView retryButton;
    private TextView renewButton;
    private OnRetryListener retryListener;

    public interface OnRetryListener {
        void onRetry();
    }

    public StatusBar(Context context) {
        super(context);
        init(context);
    }

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StatusBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * clickListener is already assigned here, because field initializers run right after the super
     * constructor and before the constructor body calls init.
     */
    private void init(Context context){
        // Margins, padding and corner radius go through ViewUtils.scaleToScreenWidth. The button
        // text sizes are fixed in dip, while the message size uses the default sp unit of
        // setTextSize(float).
        setBackgroundColor(0xffffffff);
        // The row fills the bar's height, so each child's CENTER_VERTICAL gravity centres it
        // vertically within the bar.
        LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp1.addRule(CENTER_IN_PARENT);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        addView(layout, lp1);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_VERTICAL;
        messageView = new TextView(context);
        messageView.setTextSize(14);
        messageView.setTextColor(0xff666666);
        layout.addView(messageView, lp2);

        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp3.gravity = Gravity.CENTER_VERTICAL;
        lp3.leftMargin = ViewUtils.scaleToScreenWidth(30);
        retryButton = new TextView(context);
        retryButton.setPadding(ViewUtils.scaleToScreenWidth(20),ViewUtils.scaleToScreenWidth(5), ViewUtils.scaleToScreenWidth(20), ViewUtils.scaleToScreenWidth(5));
        GradientDrawable gd1 = new GradientDrawable();
        gd1.setColor(0xffffd05e);
        gd1.setCornerRadius(ViewUtils.scaleToScreenWidth(5));
        retryButton.setBackground(gd1);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        retryButton.setTextColor(0xffffffff);
        retryButton.setText("重试");
        layout.addView(retryButton, lp3);
        retryButton.setOnClickListener(clickListener);
        // Both buttons start GONE, so a newly built bar shows only the message until a show method
        // picks a button.
        retryButton.setVisibility(GONE);

        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp4.gravity = Gravity.CENTER_VERTICAL;
        lp4.leftMargin = ViewUtils.scaleToScreenWidth(30);
        renewButton = new TextView(context);
        renewButton.setPadding(ViewUtils.scaleToScreenWidth(20), ViewUtils.scaleToScreenWidth(10), ViewUtils.scaleToScreenWidth(20), ViewUtils.scaleToScreenWidth(10));
        renewButton.setBackgroundColor(0xff5f9fe9);
        renewButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        renewButton.setTextColor(0xffffffff);
        renewButton.setText("立即续费");
        layout.addView(renewButton, lp4);
        renewButton.setOnClickListener(clickListener);
        renewButton.setVisibility(GONE);

        // The height of 1 is raw pixels and is not scaled like the other sizes.
        LayoutParams lp5 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lp5.addRule(ALIGN_PARENT_BOTTOM);
        View divider = new View(context);
        divider.setBackgroundColor(0xffe8e8e8);
        addView(divider, lp5);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click is forwarded only when it came from the retry button and a listener has been
            // set.
            if(v==retryButton){
                if(retryListener!=null){
                    retryListener.onRetry();
                }
            }
        }
    };

    /**
     * Checks only the renew button, so this can return true while the bar itself has been hidden
     * with setVisibility.
     */
    public boolean isRenewVisible() {
        return renewButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Each show method makes the bar visible and leaves one button or neither showing; this one
     * shows the renew button and hides retry.
     */
    public void showRenew(String text) {
        setVisibility(VISIBLE);
        retryButton.setVisibility(GONE);
        renewButton.setVisibility(VISIBLE);
        messageView.setText(text);
    }

    public void showRetry(String text) {
        setVisibility(VISIBLE);
        retryButton.setVisibility(VISIBLE);
        renewButton.setVisibility(GONE);
        messageView.setText(text);
    }

    public void showMessage(String text) {
        setVisibility(VISIBLE);
        retryButton.setVisibility(GONE);
        renewButton.setVisibility(GONE);
        messageView.setText(text);
    }

    public void setOnRetryListener(OnRetryListener listener) {
        retryListener = listener;
    }
}
