/*
 * Builds a settings screen entirely in code: a dark title bar with a centred title and a back
 * button, and below it a scroll view holding a vertical list whose one entry opens an about page.
 * Both clickable views share one click listener that tells them apart by reference. The back
 * button hands off to the hosting activity's back handling, while the list entry pushes a new
 * AboutPage onto the MainLayout singleton. The BasePage lifecycle and key hooks are overridden as
 * no-ops returning false, except that a back press first dismisses any showing progress dialog.
 */
package com.dorrodex.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.bluecarkey.MainLayout;
import com.dorrodex.bluecarkey.R;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.SwitchView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.ViewUtils;

public class SettingPage extends BasePage {

    private RelativeLayout titleBar;
    private ImageButton backButton;

    private ArrowSettingItem extraItem;
    private ArrowSettingItem aboutItem;
    private ArrowSettingItem sectionItem;

    private ScrollView scrollView;
    private LinearLayout contentLayout;

    private ProgressDialog progressDialog;

    public SettingPage(Context context) {
        super(context);

        // Java runs field initializers such as clickListener after super(context) returns and
        // before this call, so the listener attached inside buildLayout is already non-null.
        buildLayout(context);
    }

    private void hook() {
    }

    private void buildLayout(Context context) {
        setBackgroundColor(0xffebebeb);

        RelativeLayout.LayoutParams layoutParams;

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));

        titleBar = new RelativeLayout(context);
        // The id is required because the scroll view's RelativeLayout.BELOW rule refers to it;
        // without one the scroll view would not be placed under the bar.
        titleBar.setId(ViewUtils.nextId());
        titleBar.setBackgroundColor(0xff020a12);
        addView(titleBar, layoutParams);

        {
            // A fresh params object is made per child, since each added view keeps the params
            // instance it was given.
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            TextView title = new TextView(getContext());
            title.setText("设置");
            title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
            title.setTextColor(Color.WHITE);
            titleBar.addView(title, layoutParams);
        }

        {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // The margin is scaled by screen width from a base of 13, like most sizes here; only
            // the bar height uses the height scale.
            layoutParams.leftMargin = ViewUtils.scaleToScreenWidth(13);
            backButton = new ImageButton(getContext());
            backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
            backButton.setOnClickListener(clickListener);
            titleBar.addView(backButton, layoutParams);
        }

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());

        scrollView = new ScrollView(context);
        addView(scrollView, layoutParams);

        FrameLayout.LayoutParams scrollerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollerParams.topMargin = ViewUtils.scaleToScreenWidth(30);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout, scrollerParams);

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(100));

        // Each list entry is 100 scaled units tall with a 30-unit gap above it, both scaled by
        // screen width.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(100));
        linearParams.topMargin = ViewUtils.scaleToScreenWidth(30);

        aboutItem = new ArrowSettingItem(context);
        // The title joins a fixed prefix with the app_name string resource read through another
        // package's R class.
        aboutItem.setTitle("关于" + getResources().getString(com.tencent.bugly.R.string.app_name));
        aboutItem.setOnClickListener(clickListener);
        contentLayout.addView(aboutItem, linearParams);
    }

    private SwitchView.OnSwitchListener toggleListener = new SwitchView.OnSwitchListener() {
        @Override
        public void onSwitch(SwitchView view, boolean isOn) {

        }
    };

    /**
     * One listener serves both clickable views and chooses the action by comparing v against the
     * stored fields, so a view given this listener without a matching branch does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // The cast requires the page's context to be an Activity; any other Context type
                // throws ClassCastException here.
                Activity activity = (Activity) getContext();
                activity.onBackPressed();
            } else if (v == aboutItem) {
                AboutPage aboutPage = new AboutPage(getContext());
                // Each click builds a new AboutPage, so repeated clicks push separate instances.
                MainLayout.getInstance().pushOverlay(aboutPage, true);
            }
        }
    };

    /**
     * Dismisses the progress dialog only when it exists and is showing, then returns false in
     * every case.
     */
    @Override
    public boolean handleBackPress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        return false;
    }

    @Override
    public void onDestroy() {
    }

    /**
     * The key and activity-result hooks do nothing and return false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onInit() {

    }
}
