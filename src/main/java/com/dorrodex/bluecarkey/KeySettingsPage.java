/*
 * Builds a settings screen with a header and back button, a scrolling list of three rows, and a
 * translucent loading overlay. Taps on the rows become commands sent through the BleServiceClient
 * singleton. setDeviceInfo fills the switches from a DeviceInfo and must run before any row is
 * tapped, because the click handlers read and write that object. Each command shows the overlay
 * and posts a 5000 ms timeout. The response listener, registered between onStart and onStop, hides
 * the overlay and cancels the timeout when the device answers; if no answer comes, the timeout
 * hides the overlay and shows a toast. Turning the swipe-card switch on or off also shows or hides
 * the two rows that depend on it.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;

public class KeySettingsPage extends BasePage {

    private RelativeLayout headerLayout;
    private ImageButton backButton;

    private ScrollView scrollView;
    private LinearLayout contentLayout;

    private ArrowSettingItem swipeSettingItem;
    private ArrowSettingItem swipeCardSwitch;
    private ArrowSettingItem cardManageItem;

    /**
     * Covers everything below the header while a command is pending. Because it is clickable it
     * takes the taps meant for the list underneath, while the header's back button stays
     * reachable.
     */
    private RelativeLayout loadingOverlay;
    private TipView loadingView;

    /**
     * Stays null until setDeviceInfo runs, and the row handlers dereference it. The same object is
     * changed in place and passed to BleServiceClient.setDeviceInfo and to KeyListPage2.
     */
    private DeviceInfo deviceInfo;

    public KeySettingsPage(Context context) {
        super(context);

        initViews(context);

    }

    private void initViews(Context context) {
        setBackgroundColor(0xffebebeb);

        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
        headerLayout = new RelativeLayout(context);
        // Gives the header a generated id so the scroll view and the overlay can be placed BELOW
        // it; without an id those rules would have nothing to anchor to.
        headerLayout.setId(ViewUtils.nextId());
        headerLayout.setBackgroundColor(0xff020a12);
        addView(headerLayout, headerLayoutParams);
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            TextView textView = new TextView(getContext());
            textView.setText(getResources().getString(R.string.nfcsksz));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            textView.setTextColor(0xffffffff);
            headerLayout.addView(textView, layoutParams);
        }
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.leftMargin = ViewUtils.scaleToScreenWidth(13);
            backButton = new ImageButton(getContext());
            backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
            backButton.setOnClickListener(clickListener);
            headerLayout.addView(backButton, layoutParams);
        }

        RelativeLayout.LayoutParams scrollViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollViewLayoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
        scrollView = new ScrollView(context);
        addView(scrollView, scrollViewLayoutParams);
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(contentLayout, layoutParams);
        }
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
            // First row: the swipe-card switch. Through setSwipeCardEnabled, its state decides
            // whether the next two rows are visible.
            swipeCardSwitch = new ArrowSettingItem(context);
            swipeCardSwitch.setTitle(getResources().getString(R.string.qyskgn));
            swipeCardSwitch.setOnClickListener(clickListener);
            swipeCardSwitch.setSwitchMode(true);
            contentLayout.addView(swipeCardSwitch, layoutParams);
        }
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
            // The top margin sets the two dependent rows apart from the switch above them.
            layoutParams.topMargin = ViewUtils.scaleToScreenWidth(30);
            cardManageItem = new ArrowSettingItem(context);
            cardManageItem.setTitle(getResources().getString(R.string.skkpgl));
            cardManageItem.setOnClickListener(clickListener);
            contentLayout.addView(cardManageItem, layoutParams);
        }
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
            swipeSettingItem = new ArrowSettingItem(context);
            swipeSettingItem.setTitle(getResources().getString(R.string.skszd));
            swipeSettingItem.setOnClickListener(clickListener);
            contentLayout.addView(swipeSettingItem, layoutParams);
            swipeSettingItem.setSwitchMode(true);
        }

        // Added after the scroll view, so RelativeLayout draws it on top of the list.
        RelativeLayout.LayoutParams loadingViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingViewLayoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
        loadingOverlay = new RelativeLayout(context);
        loadingOverlay.setBackgroundColor(0x60000000);
        addView(loadingOverlay, loadingViewLayoutParams);
        loadingOverlay.setClickable(true);
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingView = new TipView(context);
            loadingOverlay.addView(loadingView, layoutParams);
        }

        // Starts hidden; only showLoading makes it visible.
        loadingOverlay.setVisibility(GONE);
    }

    /**
     * Called when a matching response arrives. Removing timeoutTask keeps the 5000 ms timeout from
     * later showing its toast for a command that was already answered.
     */
    private void hideLoading()
    {
        loadingOverlay.setVisibility(GONE);
        removeCallbacks(timeoutTask);
    }

    /**
     * Every command from this page goes through here. When disconnected it only shows a toast,
     * with no overlay and no timeout. Otherwise it shows the overlay, sends command and args
     * unchanged, and arms timeoutTask to run after 5000 ms unless hideLoading cancels it first.
     */
    private void sendCommand(int command, byte[] args)
    {
        if(BleServiceClient.getInstance(getContext()).isConnected() == false) {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
            return;
        }

        showLoading(getResources().getString(R.string.clz));
        BleServiceClient.getInstance(getContext()).sendCommand(command, args);
        postDelayed(timeoutTask, 5000);
    }

    private void showLoading(String text) {
        loadingOverlay.setVisibility(VISIBLE);
        loadingView.setText(text);
    }

    /**
     * Shows a different string from the toast in sendCommand, and shows it through Toast directly
     * rather than ViewUtils.
     */
    private void showNotConnected() {
        Toast.makeText(getContext(), getResources().getString(R.string.wljsb), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInit() {

    }

    /**
     * These overrides return false for back, activity results and key events, so the page handles
     * none of them itself.
     */
    @Override
    public boolean handleBackPress() {
        return false;
    }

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
    public void onStart() {
        // onStop removes this same listener instance, so responses reach the page only between
        // onStart and onStop.
        BleServiceClient.getInstance(getContext()).addResponseListener(bleListener);
        super.onStart();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStop() {
        BleServiceClient.getInstance(getContext()).removeResponseListener(bleListener);
        super.onStop();
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;

        // A device reporting an sdkInt below 6, for example 5, loses the swipe-card switch row.
        // The dependent rows are still shown or hidden from swipeCardEnabled below.
        if(deviceInfo.sdkInt < 6) {
            swipeCardSwitch.setVisibility(GONE);
        }

        // Copies the device's stored flags into the two switches and sets the visibility of the
        // dependent rows to match.
        swipeCardSwitch.setSwitch(deviceInfo.swipeCardEnabled);
        setSwipeCardEnabled(deviceInfo.swipeCardEnabled);
        swipeSettingItem.setSwitch(deviceInfo.swipeVibrateEnabled);
    }

    /**
     * Shows the card-management and swipe-setting rows only when enabled is true. With false, only
     * the swipe-card switch remains in the list, and nothing remains if sdkInt < 6 already hid it.
     */
    public void setSwipeCardEnabled(boolean enabled) {
        swipeSettingItem.setVisibility(enabled ? VISIBLE : GONE);
        cardManageItem.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * Runs 5000 ms after sendCommand unless a matching response cancelled it. It hides the overlay
     * directly instead of calling hideLoading, because the task is already running and has no
     * pending post of itself to remove.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.sbtxcsqcs));
            loadingOverlay.setVisibility(GONE);
        }
    };

    private BLECore.ResponseListener bleListener = new BLECore.ResponseListener() {
        @Override
        public void onCommandResult(int module, int command, int status, byte[] response) {
            // Only module 4353 is considered. The status argument is never examined, so an answer
            // to 4135 or 4140 with any status ends the wait.
            if(module != 4353) {
                return;
            }

            // Hide the overlay when the device answers one of the commands sent from this page
            if(command == 4135 || command == 4140) {
                hideLoading();
            }
        }
    };

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast requires this page to be built with an Activity context; any other context
            // throws ClassCastException here.
            if(v == backButton) {
                ((Activity)getContext()).onBackPressed();
            }
            else if(v == swipeSettingItem) {
                if(BleServiceClient.getInstance(getContext()).isConnected())
                {
                    // Copies the switch's current state into deviceInfo and pushes the updated
                    // object to BleServiceClient. It then sends 4135 with a single byte: 1 when
                    // the switch reads on, 0 when off.
                    deviceInfo.swipeVibrateEnabled = swipeSettingItem.getSwitch();
                    BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
                    byte[] value = new byte[1];
                    value[0] = (byte) (deviceInfo.swipeVibrateEnabled ? 1 : 0);
                    sendCommand(4135, value);
                }
                else {
                    // Not connected: undo the toggle the user just made
                    swipeSettingItem.setSwitch(!swipeSettingItem.getSwitch());
                    showNotConnected();
                }
            }
            else if(v == cardManageItem) {
                // Opening card management also requires a connection. The new KeyListPage2 gets
                // the same deviceInfo object and is shown through the MainLayout singleton.
                if(BleServiceClient.getInstance(getContext()).isConnected())
                {
                    KeyListPage2 page = new KeyListPage2(getContext());
                    page.setDeviceInfo(deviceInfo);
                    MainLayout.getInstance().showPage(page);
                }
                else {
                    showNotConnected();
                }
            }
            else if(v == swipeCardSwitch) {
                if(BleServiceClient.getInstance(getContext()).isConnected() == false) {
                    // Not connected: undo the toggle the user just made
                    swipeCardSwitch.setSwitch(!swipeCardSwitch.getSwitch());
                    showNotConnected();
                    return;
                }
                // The payload is one byte, 0 when the switch now reads off and 1 when on.
                // deviceInfo is set to match before it is pushed to BleServiceClient below.
                if(swipeCardSwitch.getSwitch() == false)
                {
                    sendCommand(4140, new byte[]{(byte) 0});
                    deviceInfo.swipeCardEnabled = false;
                }
                else
                {
                    sendCommand(4140, new byte[]{(byte) 1});
                    deviceInfo.swipeCardEnabled = true;
                }
                BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
                // The dependent rows change at once from the local switch state, before the device
                // answers or the timeout fires.
                setSwipeCardEnabled(swipeCardSwitch.getSwitch());
            }
        }
    };
}
