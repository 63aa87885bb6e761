/*
 * Runs a settings screen for a device reached through BleServiceClient: a title bar with a back
 * button, a scrolling list of setting rows, and a translucent waiting overlay above the list. On
 * construction it sends read command 0x1012 and keeps the list hidden until bleListener sees that
 * reply, passes deviceInfo to loadDeviceInfo and fills the rows. Each row opens a picker or input
 * page or flips a switch, and the chosen value is written into the shared deviceInfo, packed by
 * pushSettings into a payload sized by deviceInfo.sdkInt, sent, and echoed back into the rows by
 * refreshItems. setDeviceInfo must run before any reply or click arrives, because every handler
 * reads deviceInfo and that call also decides which rows are shown. Each send shows the overlay
 * and arms a five-second timeout that a matching reply cancels.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;

/**
 * The lifecycle overrides at the end tie bleListener to onStart and onStop and clear any pending
 * timeout in onDestroy; the remaining overrides return false without acting.
 */
public class CarKeySettingPage2 extends BasePage{
    private ImageButton backButton;
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    /**
     * The rows from openDurationItem through remoteLinkItem stack in declaration order inside
     * contentLayout; the first four are always visible, and setDeviceInfo reveals the rest by
     * sdkInt.
     */
    private ArrowSettingItem openDurationItem;
    private ArrowSettingItem closeDurationItem;
    private ArrowSettingItem holdTimeItem;
    private ArrowSettingItem shortPressItem;
    private ArrowSettingItem repeatIntervalItem;
    private ArrowSettingItem lockPressItem;
    private ArrowSettingItem unlockPressItem;
    private ArrowSettingItem modeItem;
    private ArrowSettingItem autoLockItem;
    private ArrowSettingItem voltageItem;
    private ArrowSettingItem lightSwitchItem;
    private ArrowSettingItem appLockKeyItem;
    private ArrowSettingItem switchModeItem;
    private ArrowSettingItem remoteLinkItem;
    private RelativeLayout titleBar;
    /**
     * Shared settings object: click handlers assign its fields, pushSettings serializes it,
     * refreshItems renders it, and the 0x1012 reply hands it to loadDeviceInfo. It stays null
     * until setDeviceInfo runs.
     */
    private DeviceInfo deviceInfo;
    /**
     * Labels for windowCloseMode, indexed by its value; the mode picker and refreshItems both use
     * this array, so picker index and displayed label stay in step.
     */
    private String[] modeNames;
    /**
     * Covers everything below the title bar while a command is outstanding; since it is placed
     * BELOW the title bar, the back button stays reachable during a wait.
     */
    private RelativeLayout waitingOverlay;
    /**
     * Status box inside waitingOverlay; showStatus and pushSettings set its text.
     */
    private TipView progressView;

    public CarKeySettingPage2(Context context) {
        super(context);
        // Filled before buildLayout, so the array exists before any picker or refreshItems can
        // index it.
        modeNames = new String[] {
                getResources().getString(R.string.xdazca),
                getResources().getString(R.string.cascj)
        };
        buildLayout(context);
    }

    /**
     * Builds the views in stacking order and ends by sending the first read request; the overlay,
     * list and rows must exist before that request because the reply handler and the timeout both
     * touch them.
     */
    private void buildLayout(final Context context) {
        setBackgroundColor(0xffebebeb);

        RelativeLayout.LayoutParams layoutParams;
        // The title bar height scales with screen height, while the list content below scales with
        // screen width.
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
        titleBar = new RelativeLayout(context);
        // The generated id is what lets the scroll view and the overlay be placed BELOW the title
        // bar with addRule.
        titleBar.setId(ViewUtils.nextId());
        titleBar.setBackgroundColor(0xff020a12);
        addView(titleBar, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView titleView = new TextView(getContext());
        titleView.setText(getResources().getString(R.string.gcsz));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setTextColor(0xffffffff);
        titleBar.addView(titleView, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = ViewUtils.scaleToScreenWidth(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        // Every clickable view here shares clickListener, which tells them apart by object
        // identity.
        backButton.setOnClickListener(clickListener);
        titleBar.addView(backButton, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        scrollView = new ScrollView(context);
        addView(scrollView, layoutParams);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView hosts one child, so every row is added to this vertical LinearLayout
        // instead.
        scrollView.addView(contentLayout, frameParams);

        // The icon and the warning text head the list, above the setting rows.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(30), ViewUtils.scaleToScreenWidth(30));
        linearParams.topMargin = ViewUtils.scaleToScreenWidth(30);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        View alertView = new View(context);
        alertView.setBackgroundResource(R.drawable.alert);
        contentLayout.addView(alertView, linearParams);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        linearParams.topMargin = ViewUtils.scaleToScreenWidth(5);
        linearParams.leftMargin = linearParams.rightMargin = ViewUtils.scaleToScreenWidth(50);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        TextView warningText = new TextView(context);
        warningText.setText(getResources().getString(R.string.qzzyryjy));
        warningText.setTextColor(0xff999999);
        warningText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        warningText.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.addView(warningText, linearParams);

        // Each row is 110 width-scaled units tall; only this first row carries a top margin, which
        // separates the rows from the warning text.
        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        linearParams.topMargin = ViewUtils.scaleToScreenWidth(50);
        openDurationItem = new ArrowSettingItem(context);
        openDurationItem.setTitle(getResources().getString(R.string.yssdcsh));
        openDurationItem.setOnClickListener(clickListener);
        contentLayout.addView(openDurationItem, linearParams);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        closeDurationItem = new ArrowSettingItem(context);
        closeDurationItem.setTitle(getResources().getString(R.string.schysdd));
        closeDurationItem.setOnClickListener(clickListener);
        contentLayout.addView(closeDurationItem, linearParams);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        holdTimeItem = new ArrowSettingItem(context);
        holdTimeItem.setTitle(getResources().getString(R.string.zdcasj));
        holdTimeItem.setOnClickListener(clickListener);
        contentLayout.addView(holdTimeItem, linearParams);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        shortPressItem = new ArrowSettingItem(context);
        shortPressItem.setTitle(getResources().getString(R.string.dasj));
        shortPressItem.setOnClickListener(clickListener);
        contentLayout.addView(shortPressItem, linearParams);
        // The list stays hidden until the 0x1012 reply arrives, so no row can be clicked before
        // deviceInfo holds values read from the device.
        contentLayout.setVisibility(GONE);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        repeatIntervalItem = new ArrowSettingItem(context);
        repeatIntervalItem.setTitle(getResources().getString(R.string.sksjjg));
        repeatIntervalItem.setOnClickListener(clickListener);
        contentLayout.addView(repeatIntervalItem, linearParams);
        // From this row on, rows start GONE; setDeviceInfo shows each one once deviceInfo.sdkInt
        // reaches the same threshold at which pushSettings starts including that row's field.
        repeatIntervalItem.setVisibility(GONE);
        contentLayout.setVisibility(GONE);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        lockPressItem = new ArrowSettingItem(context);
        // In English the title is widened so the longer press-count titles fit.
        if (ViewUtils.isEnglishLocale(context)) {
            lockPressItem.setTitleWidth(ViewUtils.scaleToScreenWidth(300));
        }
        lockPressItem.setTitle(getResources().getString(R.string.gssajcs));
        lockPressItem.setOnClickListener(clickListener);
        contentLayout.addView(lockPressItem, linearParams);
        lockPressItem.setVisibility(GONE);
        contentLayout.setVisibility(GONE);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        unlockPressItem = new ArrowSettingItem(context);
        if (ViewUtils.isEnglishLocale(context)) {
            unlockPressItem.setTitleWidth(ViewUtils.scaleToScreenWidth(300));
        }
        unlockPressItem.setTitle(getResources().getString(R.string.kssajcs));
        unlockPressItem.setOnClickListener(clickListener);
        contentLayout.addView(unlockPressItem, linearParams);
        unlockPressItem.setVisibility(GONE);
        contentLayout.setVisibility(GONE);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        modeItem = new ArrowSettingItem(context);
        if (ViewUtils.isEnglishLocale(context)) {
            modeItem.setTitleWidth(ViewUtils.scaleToScreenWidth(300));
        }
        modeItem.setTitle(getResources().getString(R.string.gsszdgc));
        modeItem.setOnClickListener(clickListener);
        contentLayout.addView(modeItem, linearParams);
        modeItem.setVisibility(GONE);
        contentLayout.setVisibility(GONE);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        autoLockItem = new ArrowSettingItem(context);
        autoLockItem.setTitle(getResources().getString(R.string.clqds));
        autoLockItem.setOnClickListener(clickListener);
        // autoLockItem, lightSwitchItem, appLockKeyItem and remoteLinkItem run in switch mode;
        // their clicks copy getSwitch() into deviceInfo instead of opening a picker.
        autoLockItem.setSwitchMode(true);
        contentLayout.addView(autoLockItem, linearParams);
        autoLockItem.setVisibility(GONE);
        contentLayout.setVisibility(GONE);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        voltageItem = new ArrowSettingItem(context);
        voltageItem.setTitle(getResources().getString(R.string.clqdjc));
        voltageItem.setOnClickListener(clickListener);
        contentLayout.addView(voltageItem, linearParams);
        voltageItem.setVisibility(GONE);
        contentLayout.setVisibility(GONE);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        lightSwitchItem = new ArrowSettingItem(context);
        lightSwitchItem.setTitle(getResources().getString(R.string.cyscx));
        lightSwitchItem.setOnClickListener(clickListener);
        lightSwitchItem.setSwitchMode(true);
        contentLayout.addView(lightSwitchItem, linearParams);
        lightSwitchItem.setVisibility(GONE);
        contentLayout.setVisibility(GONE);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        appLockKeyItem = new ArrowSettingItem(context);
        appLockKeyItem.setTitle(getResources().getString(R.string.appscj));
        appLockKeyItem.setOnClickListener(clickListener);
        appLockKeyItem.setSwitchMode(true);
        contentLayout.addView(appLockKeyItem, linearParams);
        appLockKeyItem.setVisibility(GONE);
        contentLayout.setVisibility(GONE);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        switchModeItem = new ArrowSettingItem(context);
        switchModeItem.setTitle(getResources().getString(R.string.ssgyms));
        switchModeItem.setOnClickListener(clickListener);
        contentLayout.addView(switchModeItem, linearParams);
        switchModeItem.setVisibility(GONE);
        contentLayout.setVisibility(GONE);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        remoteLinkItem = new ArrowSettingItem(context);
        remoteLinkItem.setTitle(getResources().getString(R.string.ykajla));
        remoteLinkItem.setOnClickListener(clickListener);
        remoteLinkItem.setSwitchMode(true);
        contentLayout.addView(remoteLinkItem, linearParams);
        remoteLinkItem.setVisibility(GONE);
        contentLayout.setVisibility(GONE);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        // Added after scrollView, so RelativeLayout draws it on top of the list.
        waitingOverlay = new RelativeLayout(context);
        waitingOverlay.setBackgroundColor(0x60000000);
        addView(waitingOverlay, layoutParams);
        // Being clickable, the overlay consumes touches, so the rows under it cannot be tapped
        // while a reply is awaited.
        waitingOverlay.setClickable(true);
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressView = new TipView(context);
        waitingOverlay.addView(progressView, layoutParams);
        waitingOverlay.setVisibility(GONE);
        // Shows the overlay with its first status text before the request goes out.
        showStatus(getResources().getString(R.string.zzdqsj));
        // Sent straight to the client, without the isConnected check that sendCommand makes; the
        // reply with command 0x1012 fills deviceInfo and reveals the list.
        BleServiceClient.getInstance(getContext()).sendCommand(0x1012, null);
        // With no matching reply within 5000 ms, timeoutTask hides the overlay and shows a toast.
        postDelayed(timeoutTask, 5000);
    }

    /**
     * Called when an awaited reply arrives; removeCallbacks drops every pending post of
     * timeoutTask, so several sends in a row leave no stale timeout behind.
     */
    private void hideWaiting() {
        waitingOverlay.setVisibility(GONE);
        removeCallbacks(timeoutTask);
    }

    /**
     * Sends only when the client reports a connection: shows the overlay with its status text,
     * sends, and posts a fresh 5000 ms timeout. Without a connection it only shows a toast, so
     * neither overlay nor timeout is left waiting.
     */
    private void sendCommand(int command, byte[] data) {
        if (BleServiceClient.getInstance(getContext()).isConnected()) {
            showStatus(getResources().getString(R.string.clz));
            BleServiceClient.getInstance(getContext()).sendCommand(command, data);
            postDelayed(timeoutTask, 5000);
        } else {
            // The caller still goes on after this toast, so fields already assigned in deviceInfo
            // keep their new values and refreshItems still shows them.
            ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
        }
    }

    /**
     * Makes the overlay visible first, then updates its text; both the read in buildLayout and
     * each write go through here.
     */
    private void showStatus(String text) {
        waitingOverlay.setVisibility(VISIBLE);
        progressView.setText(text);
    }

    /**
     * Fires on the view's message queue after 5000 ms; it neither resends nor reloads, so
     * deviceInfo keeps whatever values were last assigned locally.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.sbtxcsqcs));
            waitingOverlay.setVisibility(GONE);
        }
    };

    /**
     * Receives replies only while registered, which is from onStart to onStop.
     */
    private BLECore.ResponseListener bleListener = new BLECore.ResponseListener() {
        @Override
        public void onCommandResult(int service, int command, int result, byte[] data) {
            // Replies for these four commands on service 0x1101 end a wait; 0x1011 and 0x1028 are
            // the writes pushSettings sends and 0x1012 is the read from buildLayout. The result
            // code is not checked, so any reply to one of them hides the overlay.
            if (service == 0x1101 &&
                    (command == 0x1011 || command == 0x1012 || command == 0x1028 || command == 0x1049)) {
                hideWaiting();
                // Only the read reply reloads deviceInfo, redraws the rows and shows the list for
                // the first time; the other commands just end the wait.
                if (command == 0x1012) {
                    BleServiceClient.getInstance(getContext()).loadDeviceInfo(deviceInfo);
                    refreshItems();
                    contentLayout.setVisibility(VISIBLE);
                }
            }
        }
    };

    /**
     * Dispatches by identity. Each picker branch follows one order on selection: assign the field
     * in deviceInfo, pushSettings to send it, refreshItems to redraw, then remove the picker
     * overlay it opened.
     */
    private View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ChoicePage choicePage;
            // The back button casts getContext() to Activity, so this page must be created with an
            // Activity context.
            if (view == backButton) {
                ((Activity) getContext()).onBackPressed();
            } else if (view == openDurationItem) {
                choicePage = new ChoicePage(getContext());
                // Kept as a final copy so the anonymous listener can remove its own page once a
                // choice is made.
                final ChoicePage picker = choicePage;
                choicePage.setSingleChoiceItems(new String[] {
                        "0.2" + getResources().getString(R.string.second),
                        "0.4" + getResources().getString(R.string.second),
                        "0.6" + getResources().getString(R.string.second),
                        "0.8" + getResources().getString(R.string.second),
                        "1" + getResources().getString(R.string.second),
                        "1.2" + getResources().getString(R.string.second),
                        "1.4" + getResources().getString(R.string.second),
                        "1.6" + getResources().getString(R.string.second),
                        "1.8" + getResources().getString(R.string.second),
                        "2" + getResources().getString(R.string.second),
                        "2.2" + getResources().getString(R.string.second),
                        "2.4" + getResources().getString(R.string.second),
                        "2.6" + getResources().getString(R.string.second),
                        "2.8" + getResources().getString(R.string.second),
                        "3" + getResources().getString(R.string.second),
                        "3.2" + getResources().getString(R.string.second),
                        "3.4" + getResources().getString(R.string.second),
                        "3.6" + getResources().getString(R.string.second),
                        "3.8" + getResources().getString(R.string.second),
                        "4" + getResources().getString(R.string.second)
                }, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        // Maps the 20 choices to tenths of a second in steps of 2: index 0 gives 2
                        // (0.2 s), index 4 gives 10 (1.0 s), index 19 gives 40 (4.0 s);
                        // refreshItems divides by 10 to display it.
                        deviceInfo.powerOnInitTime = (index + 1) * 2;
                        pushSettings();
                        refreshItems();
                        MainLayout.getInstance().removeOverlay(picker);
                    }
                });
                choicePage.setTitle(getResources().getString(R.string.yssdcsh));
                MainLayout.getInstance().pushOverlay(choicePage, false);
            } else if (view == closeDurationItem) {
                choicePage = new ChoicePage(getContext());
                final ChoicePage picker = choicePage;
                choicePage.setSingleChoiceItems(new String[] {
                        "0.1" + getResources().getString(R.string.second),
                        "0.2" + getResources().getString(R.string.second),
                        "0.3" + getResources().getString(R.string.second),
                        "0.4" + getResources().getString(R.string.second),
                        "0.5" + getResources().getString(R.string.second),
                        "0.6" + getResources().getString(R.string.second),
                        "0.7" + getResources().getString(R.string.second),
                        "0.8" + getResources().getString(R.string.second),
                        "0.9" + getResources().getString(R.string.second),
                        "1" + getResources().getString(R.string.second),
                        "2" + getResources().getString(R.string.second),
                        "4" + getResources().getString(R.string.second),
                        "6" + getResources().getString(R.string.second),
                        "8" + getResources().getString(R.string.second)
                }, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        // Indexes 0 to 9 map to 1 to 10 tenths, matching the labels 0.1 to 1
                        // second.
                        deviceInfo.powerOffDelay = index + 1;
                        // Indexes 10 to 13 switch to steps of 2 seconds: index 10 gives (10 - 9) *
                        // 20 = 20 (2 s) and index 13 gives 80 (8 s), overwriting the value set
                        // just above.
                        if (index >= 10) {
                            deviceInfo.powerOffDelay = (index - 9) * 20;
                        }
                        pushSettings();
                        refreshItems();
                        MainLayout.getInstance().removeOverlay(picker);
                    }
                });
                choicePage.setTitle(getResources().getString(R.string.schysdd));
                MainLayout.getInstance().pushOverlay(choicePage, false);
            } else if (view == holdTimeItem) {
                choicePage = new ChoicePage(getContext());
                final ChoicePage picker = choicePage;
                choicePage.setSingleChoiceItems(new String[] {
                        "4" + getResources().getString(R.string.second),
                        "6" + getResources().getString(R.string.second),
                        "8" + getResources().getString(R.string.second),
                        "10" + getResources().getString(R.string.second),
                        "12" + getResources().getString(R.string.second),
                        "14" + getResources().getString(R.string.second),
                        "16" + getResources().getString(R.string.second),
                        "18" + getResources().getString(R.string.second),
                        "20" + getResources().getString(R.string.second)
                }, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        // Whole seconds rather than tenths: index 0 gives 4, index 8 gives 20, and
                        // refreshItems shows the value without dividing.
                        deviceInfo.longPressTime = 4 + index * 2;
                        pushSettings();
                        refreshItems();
                        MainLayout.getInstance().removeOverlay(picker);
                    }
                });
                choicePage.setTitle(getResources().getString(R.string.zdcasj));
                MainLayout.getInstance().pushOverlay(choicePage, false);
            } else if (view == shortPressItem) {
                choicePage = new ChoicePage(getContext());
                final ChoicePage picker = choicePage;
                choicePage.setSingleChoiceItems(new String[] {
                        "0.1" + getResources().getString(R.string.second),
                        "0.2" + getResources().getString(R.string.second),
                        "0.3" + getResources().getString(R.string.second),
                        "0.4" + getResources().getString(R.string.second),
                        "0.5" + getResources().getString(R.string.second),
                        "0.6" + getResources().getString(R.string.second),
                        "0.7" + getResources().getString(R.string.second),
                        "0.8" + getResources().getString(R.string.second),
                        "0.9" + getResources().getString(R.string.second),
                        "1" + getResources().getString(R.string.second)
                }, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        // Index 0 to 9 gives 1 to 10 tenths, matching the labels 0.1 to 1 second.
                        deviceInfo.shortPressTime = index + 1;
                        pushSettings();
                        refreshItems();
                        MainLayout.getInstance().removeOverlay(picker);
                    }
                });
                choicePage.setTitle(getResources().getString(R.string.dasj));
                MainLayout.getInstance().pushOverlay(choicePage, false);
            } else if (view == repeatIntervalItem) {
                choicePage = new ChoicePage(getContext());
                final ChoicePage picker = choicePage;
                choicePage.setSingleChoiceItems(new String[] {
                        "1" + getResources().getString(R.string.second),
                        "1.5" + getResources().getString(R.string.second),
                        "2" + getResources().getString(R.string.second),
                        "2.5" + getResources().getString(R.string.second),
                        "3" + getResources().getString(R.string.second),
                        "3.5" + getResources().getString(R.string.second),
                        "4" + getResources().getString(R.string.second)
                }, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        // Steps of 5 tenths from 10: index 0 gives 10 (1.0 s), index 3 gives 25
                        // (2.5 s), index 6 gives 40 (4.0 s).
                        deviceInfo.releaseInterval = 10 + index * 5;
                        pushSettings();
                        refreshItems();
                        MainLayout.getInstance().removeOverlay(picker);
                    }
                });
                choicePage.setTitle(getResources().getString(R.string.sksjjg));
                MainLayout.getInstance().pushOverlay(choicePage, false);
            } else if (view == lockPressItem) {
                choicePage = new ChoicePage(getContext());
                final ChoicePage picker = choicePage;
                choicePage.setSingleChoiceItems(new String[] {
                        getResources().getString(R.string.a1c),
                        getResources().getString(R.string.a2c)
                }, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        // Stored as a press count of 1 or 2 from index 0 or 1; refreshItems shows
                        // the number between the press and times strings.
                        deviceInfo.lockPressCount = index + 1;
                        pushSettings();
                        refreshItems();
                        MainLayout.getInstance().removeOverlay(picker);
                    }
                });
                choicePage.setTitle(getResources().getString(R.string.gssajcs));
                MainLayout.getInstance().pushOverlay(choicePage, false);
            } else if (view == unlockPressItem) {
                choicePage = new ChoicePage(getContext());
                final ChoicePage picker = choicePage;
                choicePage.setSingleChoiceItems(new String[] {
                        getResources().getString(R.string.a1c),
                        getResources().getString(R.string.a2c)
                }, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        deviceInfo.unlockPressCount = index + 1;
                        pushSettings();
                        refreshItems();
                        MainLayout.getInstance().removeOverlay(picker);
                    }
                });
                choicePage.setTitle(getResources().getString(R.string.kssajcs));
                MainLayout.getInstance().pushOverlay(choicePage, false);
            } else if (view == modeItem) {
                choicePage = new ChoicePage(getContext());
                final ChoicePage picker = choicePage;
                // Reusing modeNames keeps each picker index tied to the label refreshItems later
                // shows for it.
                choicePage.setSingleChoiceItems(modeNames, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        // Stores the raw index 0 or 1, which refreshItems uses to look the label
                        // back up in modeNames.
                        deviceInfo.windowCloseMode = index;
                        pushSettings();
                        refreshItems();
                        MainLayout.getInstance().removeOverlay(picker);
                    }
                });
                choicePage.setTitle(getResources().getString(R.string.gsszdgc));
                MainLayout.getInstance().pushOverlay(choicePage, false);
            } else if (view == autoLockItem) {
                // The switch state is read from the row itself; refreshItems then writes
                // deviceInfo back into the row, so row and field end up agreeing.
                deviceInfo.lockOnStart = autoLockItem.getSwitch();
                pushSettings();
                refreshItems();
            } else if (view == voltageItem) {
                // The start voltage is typed in, not chosen from a list, so this branch uses a
                // one-field input page.
                InputPage inputPage = new InputPage(getContext());
                final InputPage fInputPage = inputPage;
                inputPage.setTitle(getResources().getString(R.string.qsrsz));
                // Pre-fills the field in volts with one decimal. startVoltage is kept in hundredths
                // of a volt, so 1250 shows as "12.5".
                inputPage.setItemsFull(new String[] {
                        String.format("%.01f", deviceInfo.startVoltage / 100.0)
                }, null, null, null, new int[] {
                        4
                }, null);
                inputPage.setNegativeButton(getResources().getString(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Text that does not parse as a float falls to the catch below, which
                            // shows a format toast and leaves the page open with deviceInfo
                            // unchanged.
                            float num = Float.parseFloat(fInputPage.getItemText(0));
                            // Accepts 5 to 25.5 inclusive, as the device keeps tenths of a volt in
                            // one byte. Out-of-range input keeps the dialog open with a toast and
                            // changes nothing.
                            if (num > 25.5 || num < 5) {
                                Toast.makeText(getContext(), getResources().getString(R.string.srzqdsz), Toast.LENGTH_SHORT).show();
                            } else {
                                // Stored in hundredths of a volt and truncated by the int cast;
                                // pushSettings divides by 10, so 12.5 becomes 1250 here and 125 in
                                // the payload.
                                deviceInfo.startVoltage = (int) (num * 100);
                                pushSettings();
                                refreshItems();
                                MainLayout.getInstance().removeOverlay(fInputPage);
                            }
                        } catch (NumberFormatException e) {
                            // Covers empty or non-numeric text; nothing is sent.
                            Toast.makeText(getContext(), getResources().getString(R.string.srgscw), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Cancel removes the page and leaves deviceInfo untouched, so nothing is sent.
                inputPage.setPositiveButton(getResources().getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainLayout.getInstance().removeOverlay(fInputPage);
                    }
                });
                MainLayout.getInstance().showPage(inputPage);
            } else if (view == lightSwitchItem) {
                deviceInfo.flashToFindCar = lightSwitchItem.getSwitch();
                pushSettings();
                refreshItems();
            } else if (view == appLockKeyItem) {
                deviceInfo.appLockKeyEnabled = appLockKeyItem.getSwitch();
                pushSettings();
                refreshItems();
            } else if (view == switchModeItem) {
                choicePage = new ChoicePage(getContext());
                final ChoicePage picker = choicePage;
                choicePage.setSingleChoiceItems(new String[] {
                        getResources().getString(R.string.kgsqh),
                        getResources().getString(R.string.jks),
                        getResources().getString(R.string.jgs)
                }, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        // Stores index 0 to 2; pushSettings packs only its low three bits into the
                        // last payload byte.
                        deviceInfo.carryMode = index;
                        pushSettings();
                        refreshItems();
                        MainLayout.getInstance().removeOverlay(picker);
                    }
                });
                choicePage.setTitle(getResources().getString(R.string.ssgyms));
                MainLayout.getInstance().pushOverlay(choicePage, false);
            } else if (view == remoteLinkItem) {
                deviceInfo.remoteKeyLink = remoteLinkItem.getSwitch();
                pushSettings();
                refreshItems();
            }
        }
    };

    /**
     * Redraws every row from deviceInfo, hidden rows included, so it must not run before
     * setDeviceInfo. Tenth-of-a-second fields are divided by 10.0 and joined with the unit string,
     * so 2 shows as "0.2" and 10 as "1.0".
     */
    private void refreshItems() {
        openDurationItem.setMessage(deviceInfo.powerOnInitTime / 10.0 + getResources().getString(R.string.second));
        closeDurationItem.setMessage(deviceInfo.powerOffDelay / 10.0 + getResources().getString(R.string.second));
        // longPressTime is held in whole seconds, so it is shown undivided.
        holdTimeItem.setMessage(deviceInfo.longPressTime + getResources().getString(R.string.second));
        shortPressItem.setMessage(deviceInfo.shortPressTime / 10.0 + getResources().getString(R.string.second));
        repeatIntervalItem.setMessage(deviceInfo.releaseInterval / 10.0 + getResources().getString(R.string.second));
        // Press counts are shown as the number between the press and times strings, for example 2
        // for a double press.
        lockPressItem.setMessage(getResources().getString(R.string.press) + deviceInfo.lockPressCount + getResources().getString(R.string.times));
        unlockPressItem.setMessage(getResources().getString(R.string.press) + deviceInfo.unlockPressCount + getResources().getString(R.string.times));
        autoLockItem.setSwitch(deviceInfo.lockOnStart);
        voltageItem.setMessage(String.format("%.01fV", deviceInfo.startVoltage / 100.0));
        lightSwitchItem.setSwitch(deviceInfo.flashToFindCar);
        appLockKeyItem.setSwitch(deviceInfo.appLockKeyEnabled);
        // A value at or past the end of modeNames is skipped, leaving the row's previous message
        // in place.
        if (deviceInfo.windowCloseMode < modeNames.length) {
            modeItem.setMessage(modeNames[deviceInfo.windowCloseMode]);
        }
        remoteLinkItem.setSwitch(deviceInfo.remoteKeyLink);
        // carryMode values outside 0 to 2 match no case and leave the previous message in place.
        switch (deviceInfo.carryMode) {
            case 0:
                switchModeItem.setMessage(getResources().getString(R.string.kgsqh));
                break;
            case 1:
                switchModeItem.setMessage(getResources().getString(R.string.jks));
                break;
            case 2:
                switchModeItem.setMessage(getResources().getString(R.string.jgs));
                break;
        }
    }

    /**
     * Serializes deviceInfo into the write payload for the device's sdkInt tier. From sdkInt 6 up
     * it sends command 0x1028, whose first byte equals the number of setting bytes after it (5, 7,
     * 8, 11, 12 or 13); below 6 it sends 0x1011 with four bytes and no count. Tiers add fields in
     * one fixed order and share their thresholds with setDeviceInfo, so a new field must be added
     * in both places.
     */
    private void pushSettings() {
        if (deviceInfo.sdkInt >= 19) {
            // Int fields are cast to byte, keeping their low eight bits, and booleans become 1 or
            // 0. The last byte packs carryMode into bits 0 to 2 and remoteKeyLink into bit 3, so
            // carryMode 2 with remoteKeyLink on gives 2 | 8 = 10. The voltage byte is startVoltage
            // / 10, so 2550 becomes 255, stored as 0xFF.
            sendCommand(0x1028, new byte[] {13, (byte) deviceInfo.powerOnInitTime, (byte) deviceInfo.powerOffDelay,
                    (byte) deviceInfo.longPressTime, (byte) deviceInfo.shortPressTime,
                    (byte) deviceInfo.releaseInterval, (byte) deviceInfo.lockPressCount, (byte) deviceInfo.unlockPressCount,
                    (byte) deviceInfo.windowCloseMode, deviceInfo.lockOnStart ? (byte) 1 : (byte) 0, (byte) (deviceInfo.startVoltage / 10),
                    deviceInfo.flashToFindCar ? (byte) 1 : (byte) 0, deviceInfo.appLockKeyEnabled ? (byte) 1 : (byte) 0,
                    (byte) ((deviceInfo.carryMode & 7) | (deviceInfo.remoteKeyLink ? 8 : 0))});
        } else if (deviceInfo.sdkInt >= 16) {
            // Same as the tier above minus the packed carryMode and remoteKeyLink byte, so the
            // count is 12.
            sendCommand(0x1028, new byte[] {12, (byte) deviceInfo.powerOnInitTime, (byte) deviceInfo.powerOffDelay,
                    (byte) deviceInfo.longPressTime, (byte) deviceInfo.shortPressTime,
                    (byte) deviceInfo.releaseInterval, (byte) deviceInfo.lockPressCount, (byte) deviceInfo.unlockPressCount,
                    (byte) deviceInfo.windowCloseMode, deviceInfo.lockOnStart ? (byte) 1 : (byte) 0, (byte) (deviceInfo.startVoltage / 10),
                    deviceInfo.flashToFindCar ? (byte) 1 : (byte) 0, deviceInfo.appLockKeyEnabled ? (byte) 1 : (byte) 0});
        } else if (deviceInfo.sdkInt >= 14) {
            sendCommand(0x1028, new byte[] {11, (byte) deviceInfo.powerOnInitTime, (byte) deviceInfo.powerOffDelay,
                    (byte) deviceInfo.longPressTime, (byte) deviceInfo.shortPressTime,
                    (byte) deviceInfo.releaseInterval, (byte) deviceInfo.lockPressCount, (byte) deviceInfo.unlockPressCount,
                    (byte) deviceInfo.windowCloseMode, deviceInfo.lockOnStart ? (byte) 1 : (byte) 0, (byte) (deviceInfo.startVoltage / 10),
                    deviceInfo.flashToFindCar ? (byte) 1 : (byte) 0});
        } else if (deviceInfo.sdkInt >= 10) {
            // Stops after windowCloseMode, eight setting bytes in all.
            sendCommand(0x1028, new byte[] {8, (byte) deviceInfo.powerOnInitTime, (byte) deviceInfo.powerOffDelay,
                    (byte) deviceInfo.longPressTime, (byte) deviceInfo.shortPressTime,
                    (byte) deviceInfo.releaseInterval, (byte) deviceInfo.lockPressCount, (byte) deviceInfo.unlockPressCount,
                    (byte) deviceInfo.windowCloseMode});
        } else if (deviceInfo.sdkInt >= 7) {
            sendCommand(0x1028, new byte[] {7, (byte) deviceInfo.powerOnInitTime, (byte) deviceInfo.powerOffDelay,
                    (byte) deviceInfo.longPressTime, (byte) deviceInfo.shortPressTime,
                    (byte) deviceInfo.releaseInterval, (byte) deviceInfo.lockPressCount, (byte) deviceInfo.unlockPressCount});
        } else if (deviceInfo.sdkInt >= 6) {
            // The five timings only, from powerOnInitTime through releaseInterval.
            sendCommand(0x1028, new byte[] {5, (byte) deviceInfo.powerOnInitTime, (byte) deviceInfo.powerOffDelay,
                    (byte) deviceInfo.longPressTime, (byte) deviceInfo.shortPressTime,
                    (byte) deviceInfo.releaseInterval});
        } else {
            // Lowest tier: the four base timings only, sent with command 0x1011 and no leading
            // count byte.
            sendCommand(0x1011, new byte[] {(byte) deviceInfo.powerOnInitTime, (byte) deviceInfo.powerOffDelay,
                    (byte) deviceInfo.longPressTime, (byte) deviceInfo.shortPressTime});

        }
        // The client's copy is replaced right after the send call, before any reply, and also when
        // sendCommand found no connection.
        BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
        // Replaces the text that sendCommand set, so the overlay shows the write status while the
        // acknowledgement is pending. Not connected, the overlay stays hidden.
        progressView.setText(getResources().getString(R.string.xrz));
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onInit() {
    }

    /**
     * Registers before calling super; onStop removes the same listener, so replies arriving while
     * the page is stopped are not handled here.
     */
    @Override
    public void onStart() {
        BleServiceClient.getInstance(getContext()).addResponseListener(bleListener);
        super.onStart();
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

    /**
     * Must remove the very instance added in onStart, which bleListener being a single field
     * guarantees.
     */
    @Override
    public void onStop() {
        BleServiceClient.getInstance(getContext()).removeResponseListener(bleListener);
        super.onStop();
    }

    /**
     * Drops a pending timeout so its toast and overlay change cannot run after the page is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        removeCallbacks(timeoutTask);
    }

    /**
     * Must run before the first reply or click, since every handler dereferences deviceInfo. Rows
     * are revealed cumulatively: a device at sdkInt 14 shows the base four rows plus repeat
     * interval (6), both press counts (7), window mode (10), and auto lock, voltage and light
     * (14), matching the 11-byte payload pushSettings builds for that tier. Nothing is hidden
     * again here, so rows already shown stay visible after a later call with a lower sdkInt.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        if (deviceInfo.sdkInt >= 6) {
            repeatIntervalItem.setVisibility(VISIBLE);
        }
        if (deviceInfo.sdkInt >= 7) {
            lockPressItem.setVisibility(VISIBLE);
            unlockPressItem.setVisibility(VISIBLE);
        }
        if (deviceInfo.sdkInt >= 10) {
            modeItem.setVisibility(VISIBLE);
        }
        if (deviceInfo.sdkInt >= 14) {
            autoLockItem.setVisibility(VISIBLE);
            voltageItem.setVisibility(VISIBLE);
            lightSwitchItem.setVisibility(VISIBLE);
        }
        if (deviceInfo.sdkInt >= 16) {
            appLockKeyItem.setVisibility(VISIBLE);
        }
        // Only the highest tier shows the carry mode and remote link rows, the two values that
        // share the packed last byte in pushSettings.
        if (deviceInfo.sdkInt >= 19) {
            switchModeItem.setVisibility(VISIBLE);
            remoteLinkItem.setVisibility(VISIBLE);
        }
        refreshItems();
    }

    private void setSenseLevel(int level) {
        byte[] bytes = new byte[12];

        bytes[0] = (byte)0x55;
        bytes[1] = (byte)0x09;
        bytes[2] = (byte)0x11;
        bytes[3] = (byte)0x0d;
        bytes[4] = (byte)(level * 16 + 3);
        bytes[5] = (byte)0x00;
        bytes[6] = (byte)0x64;
        bytes[7] = (byte)0x00;
        bytes[8] = (byte)0x00;
        bytes[9] = (byte)0x01;
        bytes[10] = (byte)0xff;

        // checksum over the first 11 bytes
        int sum = 0;
        for (int i = 0; i < 11; i ++) {
            sum += bytes[i];
        }
        bytes[11] = (byte)(sum & 0xff);

        sendCommand(0x1049, bytes);
    }
}
