/*
 * Builds the settings screen for the shake feature: a switch that turns shaking on or off, and a
 * row that picks its sensitivity. Both rows take their starting state from ConfigStore. Each
 * change is written to ConfigStore's state, pushed to the Bluetooth client and then saved.
 * Sensitivity is picked in a three-item ChoicePage that MainLayout shows and that is removed once
 * an item is tapped; refreshSensitivityText then updates the row's label. A dimmed overlay holding
 * a TipView is built as well, but it starts hidden.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;

/**
 * 本类声明：靠近关解锁设置页面
 */
public class UnlockSettingsPage extends BasePage {

    private RelativeLayout headerLayout;
    private ImageButton backButton;
    private ScrollView scrollView;
    private LinearLayout contentLayout, hintContainer;

    /**
     * shakeSwitch is put into switch mode, while sensitivityItem shows the chosen level as its
     * message.
     */
    private ArrowSettingItem shakeSwitch, sensitivityItem;
    private TextView hintText;

    private TipView scanView;
    /**
     * Semi-transparent layer under the header; because it is clickable, while visible it takes the
     * touches meant for the rows beneath it.
     */
    private RelativeLayout overlay;

    public UnlockSettingsPage(Context context) {
        super(context);
        initViews(context);
    }

    @Override
    public void onInit() {
    }

    private void initViews(Context context) {
        setBackgroundColor(0xFFEBEBEB);
        RelativeLayout.LayoutParams headerParam = new RelativeLayout.LayoutParams(-1,
                ViewUtils.scaleToScreenHeight(100));
        headerLayout = new RelativeLayout(context);
        headerLayout.setId(ViewUtils.nextId());
        headerLayout.setBackgroundColor(0xFF020A12);
        addView(headerLayout, headerParam);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-2, -2);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView view = new TextView(getContext());
        view.setText("靠近关解锁设置");
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        view.setTextColor(Color.WHITE);
        headerLayout.addView(view, titleParams);

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(-2, -2);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backParams.leftMargin = ViewUtils.scaleToScreenWidth(13);

        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        headerLayout.addView(backButton, backParams);

        // Fills the rest of the page below the header, so the rows can scroll on short screens.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        layoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
        scrollView = new ScrollView(context);
        addView(scrollView, layoutParams);

        FrameLayout.LayoutParams flParam = new FrameLayout.LayoutParams(-1, -1);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout, flParam);

        LinearLayout.LayoutParams llpParams = new LinearLayout.LayoutParams(-1, ViewUtils.scaleToScreenWidth(110));
        shakeSwitch = new ArrowSettingItem(context);
        shakeSwitch.setTitle("开启摇一摇功能");
        shakeSwitch.setOnClickListener(clickListener);
        contentLayout.addView(shakeSwitch, llpParams);
        // Switch mode is turned on before the stored value is applied to the item.
        shakeSwitch.setSwitchMode(true);
        shakeSwitch.setSwitch(ConfigStore.getState().shakeEnabled);

        LinearLayout.LayoutParams llpParams2 = new LinearLayout.LayoutParams(-1, ViewUtils.scaleToScreenWidth(110));
        sensitivityItem = new ArrowSettingItem(context);
        sensitivityItem.setTitle("灵敏度");
        sensitivityItem.setOnClickListener(clickListener);
        contentLayout.addView(sensitivityItem, llpParams2);

        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-2, -2);
        hintParams.topMargin = ViewUtils.scaleToScreenWidth(30);
        hintParams.gravity = Gravity.CENTER_HORIZONTAL;
        hintContainer = new LinearLayout(getContext());
        hintContainer.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(hintContainer, hintParams);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(30), ViewUtils.scaleToScreenWidth(30));
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        View icon = new View(context);
        icon.setBackgroundResource(R.drawable.alert);
        hintContainer.addView(icon, iconParams);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
        textParams.topMargin = ViewUtils.scaleToScreenWidth(5);
        textParams.leftMargin = textParams.rightMargin = ViewUtils.scaleToScreenWidth(50);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        hintText = new TextView(context);
        // The hint names the app through the app_name resource, so the text follows the app's
        // label.
        hintText.setText("开启摇一摇功能后需确保手机已开启“" + getResources().getString(R.string.app_name) + "”的自启动权限，以确保APP能后在后台持续运行。");
        hintText.setTextColor(0xFF999999);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        hintText.setGravity(Gravity.CENTER_HORIZONTAL);
        hintContainer.addView(hintText, textParams);

        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(-1, -1);
        overlayParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
        overlay = new RelativeLayout(context);
        overlay.setBackgroundColor(0x60000000);
        addView(overlay, overlayParams);
        overlay.setClickable(true);

        RelativeLayout.LayoutParams scanParams = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
        scanParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        scanView = new TipView(context);
        overlay.addView(scanView, scanParams);
        overlay.setVisibility(View.GONE);
        // Runs last, once sensitivityItem exists, to fill its label from the saved sensitivity.
        refreshSensitivityText();
    }

    /**
     * Shared by the back button and both rows, and tells them apart by comparing the clicked
     * view's identity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                ((Activity) getContext()).onBackPressed();
            } else if (v == sensitivityItem) {
                // A new picker is built on every tap; it is final so that its own item listener
                // can remove it.
                final ChoicePage picker = new ChoicePage(getContext());
                picker.setSingleChoiceItems(new String[]{"低", "中", "高"}, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int which) {
                        // Maps positions 0, 1 and 2 to shakeType 0, 1 and 2 (low, medium, high).
                        // Any other position leaves shakeType unchanged, but the value is still
                        // sent and saved, and the picker is still closed.
                        switch (which) {
                            case 0:
                                ConfigStore.getState().shakeType = 0;
                                break;
                            case 1:
                                ConfigStore.getState().shakeType = 1;
                                break;
                            case 2:
                                ConfigStore.getState().shakeType = 2;
                                break;
                        }
                        // The client gets the level before it is saved, and the label is refreshed
                        // from the same state, so the service, the screen and the stored config
                        // hold the same value.
                        BleServiceClient.getInstance(getContext()).setShakeType(ConfigStore.getState().shakeType);
                        refreshSensitivityText();
                        ConfigStore.save(getContext());
                        // The picker is removed only after the value has been applied and saved.
                        MainLayout.getInstance().removeOverlay(picker);
                    }
                });
                MainLayout.getInstance().showPage(picker);
            } else if (v == shakeSwitch) {
                // Copies the state the switch item reports at click time into the config, then
                // pushes it and saves it in the same order as the sensitivity path.
                ConfigStore.getState().shakeEnabled = shakeSwitch.getSwitch();
                BleServiceClient.getInstance(getContext()).setShakeEnabled(ConfigStore.getState().shakeEnabled);
                ConfigStore.save(getContext());
            }
        }
    };

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void refreshSensitivityText() {
        // Reads ConfigStore.state directly; a shakeType outside 0 to 2 matches no case and leaves
        // the row's message unchanged.
        switch (ConfigStore.state.shakeType) {
            case 0:
                sensitivityItem.setMessage("低");
                break;
            case 1:
                sensitivityItem.setMessage("中");
                break;
            case 2:
                sensitivityItem.setMessage("高");
                break;
        }
    }
}
