/*
 * Builds and runs the settings screen for a connected car-key device, a scrollable list of setting
 * rows below a title bar, with a dimming overlay for commands that are in flight. All rows, the
 * back button and the help area share one click listener, which either changes a local setting in
 * ConfigStore, opens an overlay or a sub-page through MainLayout, or sends a Bluetooth command
 * through the BleServiceClient singleton. The shared DeviceInfo arrives through setDeviceInfo
 * after construction, and most click paths read or change it, so that call must come before any
 * row is used. Commands sent through sendCommand show the overlay and start a 5-second timeout.
 * The BLE listener, registered only between onStart and onStop, hides the overlay when a matching
 * result arrives.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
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

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.AlertPage;
import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.setting.AboutPage;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.HttpHelper;
import com.dorrodex.utils.JsonHelper;
import com.dorrodex.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A BasePage whose whole view tree is built in the constructor; the per-device state is filled in
 * later by setDeviceInfo.
 */
public class DeviceSettingsPage extends BasePage {
    private RelativeLayout topBar;
    private LinearLayout contentLayout;
    private ImageButton backButton;
    private ScrollView scrollView;
    private ArrowSettingItem wirelessSettingItem;
    private ArrowSettingItem nfcSettingItem;
    private ArrowSettingItem autoLockItem;
    private ArrowSettingItem keySoundItem;
    private ArrowSettingItem handPreferenceItem;
    private ArrowSettingItem firmwareItem;
    private ArrowSettingItem factoryResetItem;
    private ArrowSettingItem commonFunctionItem;
    private ArrowSettingItem tutorialItem;
    private ArrowSettingItem passwordItem;
    private ArrowSettingItem deviceNameItem;
    private ArrowSettingItem appUpdateItem;
    private ArrowSettingItem aboutItem;
    private ArrowSettingItem proximityItem;
    private RelativeLayout loadingLayout;
    private TipView loadingView;
    private LinearLayout helpLayout;
    /**
     * Shared with BleServiceClient and the sub-pages. This page changes autoCloseWindow and
     * md5Token on it in place and then hands the same object back to the client.
     */
    private DeviceInfo deviceInfo;

    /**
     * The array index is the value stored in ConfigStore.getState().uiLayout, so the order of
     * these two entries fixes what each stored number means.
     */
    private String[] handOptions = {getResources().getString(R.string.ysxg), getResources().getString(R.string.zsxg)};

    /**
     * Posted with a 5-second delay by sendCommand and cancelled by hideLoading. If no matching BLE
     * result arrives in time, it shows a toast and drops the overlay without cancelling anything
     * on the device.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.sbtxcsqcs));
            loadingLayout.setVisibility(GONE);
        }
    };
    /**
     * Gets every command result while the page is between onStart and onStop. Only results of type
     * 4353 with one of the listed ids are acted on, and the result code is not checked, so a
     * failing result also hides the overlay.
     */
    private BLECore.ResponseListener bleListener = new BLECore.ResponseListener() {
        @Override
        public void onCommandResult(int cmdType, int cmdId, int result, byte[] data) {
            // Results of any other command type are ignored, so for them the overlay stays up
            // until timeoutTask fires.
            if (cmdType == 4353) {
                switch (cmdId) {
                    case 4106:
                    case 4099:
                    case 4135:
                        hideLoading();
                        // A result for 4099, the command resetPassword sends, triggers a follow-up
                        // 4102 with no payload. Because the follow-up goes straight to the client,
                        // it shows no overlay and starts no timeout.
                        if (cmdId == 4099) {
                            BleServiceClient.getInstance(getContext()).sendCommand(4102, null);
                        }
                        break;
                }
            }
        }
    };
    /**
     * Routes by identity comparison against the stored views. Branches that act in place return
     * early; branches that build a page fall through to the single showPage call at the end.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays null only on paths that return, so showPage below always receives a page.
            BasePage page = null;
            if (v == backButton) {
                ((Activity) getContext()).onBackPressed();
                return;
            } else if (v == nfcSettingItem) {
                // Device-backed sub-pages are refused while the BLE link is down, so they never
                // open with nothing to talk to. The wireless, about and name rows skip this check.
                if (!BleServiceClient.getInstance(getContext()).isConnected()) {
                    showNotConnectedToast();
                    return;
                }
                page = new KeySettingsPage(getContext());
                ((KeySettingsPage) page).setDeviceInfo(deviceInfo);
            } else if (v == proximityItem) {
                if (!BleServiceClient.getInstance(getContext()).isConnected()) {
                    showNotConnectedToast();
                    return;
                }
                // Chooses the proximity page by firmware level: sdkInt 3 opens
                // CloserKeySettingsPage, while 4 or more opens CarKeySettingsPage.
                if (deviceInfo.sdkInt <= 3) {
                    page = new CloserKeySettingsPage(getContext());
                    ((CloserKeySettingsPage) page).setDeviceInfo(deviceInfo);
                } else {
                    page = new CarKeySettingsPage(getContext());
                    ((CarKeySettingsPage) page).setDeviceInfo(deviceInfo);
                }
            } else if (v == wirelessSettingItem) {
                page = new CarKeySettingsPage2(getContext());
                ((CarKeySettingsPage2) page).setDeviceInfo(deviceInfo);
            } else if (v == tutorialItem) {
                ViewUtils.openUrl(getContext(), "https://www.vendor.example/teach.php");
                return;
            } else if (v == autoLockItem) {
                // The switch state is read after the click. When it reads off, the change is
                // applied at once; when it reads on, a confirmation overlay is shown first.
                if (!autoLockItem.getSwitch()) {
                    applyAutoLock();
                    return;
                } else {
                    AlertPage alertPage = new AlertPage(getContext());
                    alertPage.setTitleAndMessage("", 18, 1,
                            getResources().getString(R.string.qqrycys), 14, 3);
                    alertPage.setPositiveButton(getResources().getString(R.string.zc), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            applyAutoLock();

                            MainLayout.getInstance().removeOverlay(alertPage);
                        }
                    });
                    // The confirmation overlay is opened through the common showPage call at the
                    // end of the listener, not through pushOverlay.
                    page = alertPage;
                    alertPage.setNegativeButton(getResources().getString(R.string.bzc), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining turns the switch back off locally and sends nothing to the
                            // device.
                            autoLockItem.setSwitch(false);

                            MainLayout.getInstance().removeOverlay(alertPage);
                        }
                    });
                }
            } else if (v == factoryResetItem) {
                // The reset confirmation is only offered while connected; otherwise only the
                // not-connected toast appears.
                if (BleServiceClient.getInstance(getContext()).isConnected()) {
                    AlertDialog alertDialog = new AlertDialog(getContext());
                    alertDialog.setMessage(getResources().getString(R.string.sbhfccszh));
                    // The button in the negative slot runs the reset. The positive slot is the
                    // cancel button, with a null listener.
                    alertDialog.setNegativeButton(getResources().getString(R.string.jx), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resetPassword();
                        }
                    });
                    alertDialog.setPositiveButton(getResources().getString(R.string.cancel), null);
                    alertDialog.show();
                } else {
                    showNotConnectedToast();
                }
                return;
            } else if (v == passwordItem) {
                if (!BleServiceClient.getInstance(getContext()).isConnected()) {
                    showNotConnectedToast();
                    return;
                }
                page = new PasswordSetupPage(getContext());
                ((PasswordSetupPage) page).setDeviceInfo(deviceInfo);
            } else if (v == keySoundItem) {
                // Saves the switch state read after the click and persists it at once. Nothing is
                // sent to the device.
                ConfigStore.getState().lockSoundEnabled = keySoundItem.getSwitch();
                ConfigStore.save(getContext());
                return;
            } else if (v == handPreferenceItem) {
                final ChoicePage choicePage = new ChoicePage(getContext());
                // Starts with no item selected (-1). The chosen index is stored as uiLayout, and
                // the label is updated only when the index is inside handOptions.
                choicePage.setSingleChoiceItems(handOptions, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        ConfigStore.getState().uiLayout = index;
                        if (ConfigStore.getState().uiLayout < handOptions.length) {
                            handPreferenceItem.setMessage(handOptions[ConfigStore.getState().uiLayout]);
                        }
                        ConfigStore.save(getContext());

                        MainLayout.getInstance().removeOverlay(choicePage);
                    }
                });
                choicePage.setTitle(getResources().getString(R.string.xzcz));
                choicePage.setCanceledOnTouchOutside(false);
                MainLayout.getInstance().pushOverlay(choicePage, false);
                return;
            } else if (v == commonFunctionItem) {
                if (!BleServiceClient.getInstance(getContext()).isConnected()) {
                    showNotConnectedToast();
                    return;
                }
                if (deviceInfo.sdkInt >= 8) {
                    // sdkInt 8 or higher opens CarKeySettingPage and anything lower opens
                    // SettingsPage; for example, firmware 7 gets SettingsPage.
                    page = new CarKeySettingPage(getContext());
                    ((CarKeySettingPage) page).setDeviceInfo(deviceInfo);
                } else {
                    page = new SettingsPage(getContext());
                    ((SettingsPage) page).setDeviceInfo(deviceInfo);
                }
            } else if (v == appUpdateItem) {
                checkForUpdate();
                return;
            } else if (v == deviceNameItem) {
                // The name is stored per device model in ConfigStore, not sent to the device. The
                // negative-slot button saves and the positive slot cancels.
                final InputPage inputPage = new InputPage(getContext());
                inputPage.setTitle(getResources().getString(R.string.xgsbmc));
                inputPage.setItemsFull(new String[] {""}, null, null, new int[] {1}, new int[]{12}, null);
                inputPage.setNegativeButton(getResources().getString(R.string.bc), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = inputPage.getItemText(0);
                        // The limit is in GB2312 bytes, not characters. Twelve ASCII letters pass,
                        // as do six Chinese characters at two bytes each, but a seventh Chinese
                        // character makes 14 bytes and is rejected, leaving the overlay open.
                        if (name.getBytes(java.nio.charset.Charset.forName("gb2312")).length > 12) {
                            Toast.makeText(getContext(), getResources().getString(R.string.cdbncg6), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Uses deviceInfo.model as the key, so devices of the same model share one
                        // stored name.
                        ConfigStore.setDeviceName(deviceInfo.model, name);
                        deviceNameItem.setMessage(name);
                        ConfigStore.save(getContext());

                        MainLayout.getInstance().removeOverlay(inputPage);
                    }
                });
                inputPage.setPositiveButton(getResources().getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainLayout.getInstance().removeOverlay(inputPage);
                    }
                });
                page = inputPage;
            } else if (v == helpLayout) {
                String url = "https://www.vendor.example/teach.php?f=troubleshooting&from=android";
                MainLayout.getInstance().openUrl(url);
                return;
            } else if (v == aboutItem) {
                page = new AboutPage(getContext());
            } else {
                return;
            }

            MainLayout.getInstance().showPage(page);
        }
    };

    public DeviceSettingsPage(Context context) {
        super(context);

        initViews(context);
    }

    /**
     * The HTTP request runs on a plain background thread. The reply is handled back on the UI
     * thread through View.post, because the dialog and toasts touch views.
     */
    private void checkForUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpHelper httpHelper = new HttpHelper();
                ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                // Sends the app's version code and the device's sdkInt as query parameters, so the
                // server can answer for both app and firmware level.
                params.add(new Pair("ver", "" + ViewUtils.getVersionCode(getContext())));
                params.add(new Pair("firmware_ver", "" + deviceInfo.sdkInt));
                final String response = httpHelper.requestNoCookie("https://www.vendor.example/car/android_appupdate.php", "GET", params, null, true, null);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A null response means the request failed and gives the "check failed"
                        // toast. A response with no url means no update and gives the other toast.
                        if (response != null ) {
                            JsonHelper jsonHelper = new JsonHelper(response);
                            String version = jsonHelper.getString("ver");
                            jsonHelper.getInt("type");
                            String message = jsonHelper.getString(("msg"));
                            String url = jsonHelper.getString("url");
                            if (url != null) {
                                showUpdateDialog(message, version, url);
                            } else {
                                ViewUtils.showToast(getContext(), getResources().getString(R.string.wjcdkgx));
                            }
                        } else {
                            ViewUtils.showToast(getContext(), getResources().getString(R.string.jcgxsbqjc));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the fixed layout: a 100-unit top bar, a scroll view anchored below it holding the
     * rows, and the loading overlay added last. Rows that depend on the device are adjusted later
     * by setDeviceInfo.
     */
    private void initViews(Context context) {
        setBackgroundColor(0xFFEBEBEB);

        RelativeLayout.LayoutParams params, params2;

        // Sizes go through ViewUtils scaling rather than raw pixels, so the proportions hold
        // across screens.
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
        topBar = new RelativeLayout(context);
        // The generated id lets the scroll view and loading overlay be placed BELOW this bar.
        topBar.setId(ViewUtils.nextId());
        topBar.setBackgroundColor(0xFF020A12);
        addView(topBar, params);

        params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView textView = new TextView(getContext());
        textView.setText(getResources().getString(R.string.sbsz));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textView.setTextColor(0xffffffff);
        topBar.addView(textView, params2);
        // Tapping the title bar more than five times opens the log file picker.
        topBar.setOnClickListener(new OnClickListener() {
            // The tap count lives in this listener alone and is never reset by time, so slow taps
            // spread over the page's lifetime still add up.
            private int c = 0;
            @Override
            public void onClick(View v) {
                c++;
                // The count resets only when the picker is triggered. The sixth tap opens it and
                // the count starts again from zero.
                if (c > 5) {
                    c = 0;
                    // A null result gives the "no log files" toast, but an empty, non-null array
                    // falls through silently because names is then empty.
                    final File[] logFiles = AppLogger.listLogFiles();
                    if (logFiles != null) {
                        List<String> names = new ArrayList<String>();
                        for (File logFile : logFiles) {
                            names.add(logFile.getName());
                        }
                        if (names.size() > 0) {
                            final ChoicePage choicePage = new ChoicePage(getContext());
                            choicePage.setSingleChoiceItems(names.toArray(new String[names.size()]), -1, new ChoicePage.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int index) {
                                    MainLayout.getInstance().removeOverlay(choicePage);
                                    // The index from the picker maps straight into logFiles, since
                                    // names was built from it in the same order.
                                    LogPage logPage = new LogPage(context);
                                    logPage.setFile(logFiles[index].getAbsolutePath());
                                    MainLayout.getInstance().showPage(logPage);
                                }
                            });
                            choicePage.setTitle("选择日志文件");
                            choicePage.setCanceledOnTouchOutside(false);
                            MainLayout.getInstance().pushOverlay(choicePage, false);
                        }
                    } else {
                        Toast.makeText(getContext(), "暂无日志文件！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params2.addRule(RelativeLayout.CENTER_VERTICAL);
        params2.leftMargin = ViewUtils.scaleToScreenWidth(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        topBar.addView(backButton, params2);

        LinearLayout.LayoutParams params3;
        params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.scaleToScreenWidth(80));
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params2.addRule(RelativeLayout.CENTER_VERTICAL);
        params2.rightMargin = ViewUtils.scaleToScreenWidth(30);
        helpLayout = new LinearLayout(getContext());
        helpLayout.setOrientation(LinearLayout.HORIZONTAL);
        helpLayout.setOnClickListener(clickListener);
        topBar.addView(helpLayout, params2);
        params3 = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(30), ViewUtils.scaleToScreenWidth(30));
        params3.gravity = Gravity.CENTER_VERTICAL;
        View queryView = new View(getContext());
        queryView.setBackgroundResource(R.drawable.home_query);
        helpLayout.addView(queryView, params3);
        params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params3.gravity = Gravity.CENTER_VERTICAL;
        params3.leftMargin = ViewUtils.scaleToScreenWidth(5);
        TextView textView_help = new TextView(getContext());
        textView_help.setTextColor(0xB00082EB);
        textView_help.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView_help.setGravity(Gravity.CENTER);
        textView_help.setText(getResources().getString(R.string.gzpc));
        helpLayout.addView(textView_help, params3);

        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, topBar.getId());
        scrollView = new ScrollView(context);
        addView(scrollView, params);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout, contentParams);

        // Each row is 110 scaled units tall. Rows given a 30-unit top margin start a new visual
        // group in the list.
        LinearLayout.LayoutParams params3_0 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        proximityItem = new ArrowSettingItem(context);
        proximityItem.setTitle(getResources().getString(R.string.clkjkgssz));
        proximityItem.setOnClickListener(clickListener);
        contentLayout.addView(proximityItem, params3_0);

        LinearLayout.LayoutParams params3_0_1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        params3_0_1.topMargin = ViewUtils.scaleToScreenWidth(30);
        wirelessSettingItem = new ArrowSettingItem(context);
        wirelessSettingItem.setTitle(getResources().getString(R.string.wxajsz));
        wirelessSettingItem.setOnClickListener(clickListener);
        contentLayout.addView(wirelessSettingItem, params3_0_1);

        LinearLayout.LayoutParams params3_0_2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        params3_0_2.topMargin = ViewUtils.scaleToScreenWidth(30);
        nfcSettingItem = new ArrowSettingItem(context);
        nfcSettingItem.setTitle(getResources().getString(R.string.nfcsksz));
        nfcSettingItem.setOnClickListener(clickListener);
        contentLayout.addView(nfcSettingItem, params3_0_2);

        LinearLayout.LayoutParams params3_1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        params3_1.topMargin = ViewUtils.scaleToScreenWidth(30);
        autoLockItem = new ArrowSettingItem(context);
        autoLockItem.setTitle(getResources().getString(R.string.gshcascj));
        autoLockItem.setTips(getResources().getString(R.string.xycys));
        autoLockItem.setOnClickListener(clickListener);
        contentLayout.addView(autoLockItem, params3_1);
        // Switch mode is set after the row is added, and its initial state comes later from
        // deviceInfo in setDeviceInfo.
        autoLockItem.setSwitchMode(true);

        LinearLayout.LayoutParams params3_2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        params3_2.topMargin = ViewUtils.scaleToScreenWidth(30);
        commonFunctionItem = new ArrowSettingItem(context);
        commonFunctionItem.setTitle(getResources().getString(R.string.cysgnjpz));
        commonFunctionItem.setOnClickListener(clickListener);
        contentLayout.addView(commonFunctionItem, params3_2);

        LinearLayout.LayoutParams params3_3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        keySoundItem = new ArrowSettingItem(context);
        keySoundItem.setTitle(getResources().getString(R.string.kgsyx));
        keySoundItem.setOnClickListener(clickListener);
        keySoundItem.setSwitchMode(true);
        // The key-sound switch is filled from ConfigStore here, because unlike auto-lock it does
        // not depend on the device.
        keySoundItem.setSwitch(ConfigStore.getState().lockSoundEnabled);
        contentLayout.addView(keySoundItem, params3_3);

        LinearLayout.LayoutParams params3_4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        handPreferenceItem = new ArrowSettingItem(context);
        handPreferenceItem.setTitle(getResources().getString(R.string.ajbj));
        handPreferenceItem.setOnClickListener(clickListener);
        // The stored layout index is checked against the array length, so an out-of-range stored
        // value leaves the row without a message.
        if (ConfigStore.getState().uiLayout < handOptions.length) {
            handPreferenceItem.setMessage(handOptions[ConfigStore.getState().uiLayout]);
        }
        contentLayout.addView(handPreferenceItem, params3_4);

        LinearLayout.LayoutParams params3_5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        passwordItem = new ArrowSettingItem(context);
        passwordItem.setTitle(getResources().getString(R.string.sbfwmm));
        passwordItem.setOnClickListener(clickListener);
        contentLayout.addView(passwordItem, params3_5);
        // Always shows a fixed mask; the real password is never read for display.
        passwordItem.setMessage("******");

        LinearLayout.LayoutParams params3_9 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        deviceNameItem = new ArrowSettingItem(context);
        deviceNameItem.setTitle(getResources().getString(R.string.sbmc));
        deviceNameItem.setOnClickListener(clickListener);
        contentLayout.addView(deviceNameItem, params3_9);

        LinearLayout.LayoutParams params3_6 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        firmwareItem = new ArrowSettingItem(context);
        firmwareItem.setTitle(getResources().getString(R.string.gjbb));
        firmwareItem.setOnClickListener(clickListener);
        contentLayout.addView(firmwareItem, params3_6);

        LinearLayout.LayoutParams params3_7 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        factoryResetItem = new ArrowSettingItem(context);
        factoryResetItem.setTitle(getResources().getString(R.string.hfccsz));
        factoryResetItem.setOnClickListener(clickListener);
        contentLayout.addView(factoryResetItem, params3_7);

        LinearLayout.LayoutParams params4_0 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        params4_0.topMargin = ViewUtils.scaleToScreenWidth(30);
        tutorialItem = new ArrowSettingItem(context);
        tutorialItem.setTitle(getResources().getString(R.string.cpsms));
        tutorialItem.setOnClickListener(clickListener);
        contentLayout.addView(tutorialItem, params4_0);

        LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        appUpdateItem = new ArrowSettingItem(context);
        appUpdateItem.setTitle(getResources().getString(R.string.jcappgx));
        appUpdateItem.setOnClickListener(clickListener);
        contentLayout.addView(appUpdateItem, params8);

        LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        aboutItem = new ArrowSettingItem(context);
        // Only English locales get a space between the two strings; otherwise they are joined
        // directly.
        if (ViewUtils.isEnglishLocale(context)) {
            aboutItem.setTitle(getResources().getString(R.string.about) + " " + getResources().getString(R.string.app_name));
        } else {
            aboutItem.setTitle(getResources().getString(R.string.about) + getResources().getString(R.string.app_name));
        }
        aboutItem.setOnClickListener(clickListener);
        contentLayout.addView(aboutItem, params7);

        // Anchored below the top bar, so the back button stays usable while the overlay is up.
        // Being added last, it draws above the scroll view.
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params4.addRule(RelativeLayout.BELOW, topBar.getId());
        loadingLayout = new RelativeLayout(context);
        loadingLayout.setBackgroundColor(0x60000000);
        addView(loadingLayout, params4);
        // Making the overlay clickable stops taps from reaching the rows beneath it while a
        // command is pending.
        loadingLayout.setClickable(true);

        params2 = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView = new TipView(context);
        loadingLayout.addView(loadingView, params2);

        loadingLayout.setVisibility(GONE);
    }

    /**
     * Hides the overlay and cancels the pending timeout together, so a late timeout toast cannot
     * follow a result that already arrived.
     */
    private void hideLoading() {
        loadingLayout.setVisibility(GONE);
        removeCallbacks(timeoutTask);
    }

    /**
     * Opens the update prompt as a page through showPage. The update button hands the url to
     * ViewUtils.openUrl and leaves the prompt open; only cancel removes it.
     */
    private void showUpdateDialog(String content, String newVersion, final String url) {
        final AlertPage alertPage = new AlertPage(getContext());
        alertPage.setTitleAndMessage(getResources().getString(R.string.gxts), 18, 1, content, 14, 3);
        alertPage.setPositiveButton(getResources().getString(R.string.lkgx), new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.openUrl(getContext(), url);
            }
        });
        alertPage.setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainLayout.getInstance().removeOverlay(alertPage);
            }
        });
        MainLayout.getInstance().showPage(alertPage);
    }

    /**
     * Sends 4099 directly rather than through sendCommand, so no overlay or timeout runs. The
     * fixed token then replaces md5Token on the shared DeviceInfo, is pushed to the client as its
     * auth key, and the config is saved.
     */
    private void resetPassword() {
        BleServiceClient.getInstance(getContext()).sendCommand(4099, null);
        deviceInfo.md5Token = "e10adc3949ba59abbe56e057f20f883e";
        BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
        BleServiceClient.getInstance(getContext()).setAuthKey(deviceInfo.md5Token);
        ConfigStore.save(getContext());
    }

    /**
     * Shows the overlay, sends, then arms the 5-second timeout, in that order, so the overlay is
     * up before any result can arrive. When not connected, nothing is shown or sent apart from a
     * toast.
     */
    private void sendCommand(int command, byte[] value) {
        if (BleServiceClient.getInstance(getContext()).isConnected()) {
            showLoading(getResources().getString(R.string.clz));
            BleServiceClient.getInstance(getContext()).sendCommand(command, value);
            postDelayed(timeoutTask, 5 * 1000);
        } else {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
        }
    }

    /**
     * Copies the switch into deviceInfo and sends it as a one-byte payload, for example switch on
     * gives {0x01} and off gives {0x00}. When disconnected, it flips the switch back to undo the
     * user's change.
     */
    private void applyAutoLock() {
        if (BleServiceClient.getInstance(getContext()).isConnected()) {
            deviceInfo.autoCloseWindow = autoLockItem.getSwitch();
            BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
            byte[] value = {deviceInfo.autoCloseWindow ? (byte) 0x01 : 0x00};
            sendCommand(4106, value);
        } else {
            autoLockItem.setSwitch(!autoLockItem.getSwitch());
            showNotConnectedToast();
        }
    }

    /**
     * Only makes the overlay visible and sets its text; the caller arms the timeout.
     */
    private void showLoading(String content) {
        loadingLayout.setVisibility(VISIBLE);
        loadingView.setText(content);
    }

    private void showNotConnectedToast() {
        Toast.makeText(getContext(), getResources().getString(R.string.wljsb), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports the back key as not handled by this page.
     */
    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onInit() {

    }

    /**
     * Listener registration is tied to the start/stop pair, so results are only handled while the
     * page is started.
     */
    @Override
    public void onStart() {
        BleServiceClient.getInstance(getContext()).addResponseListener(bleListener);

        super.onStart();
    }

    /**
     * Drops a timeout that may still be pending, so it cannot touch this page's views after
     * destruction.
     */
    @Override
    public void onDestroy() {
        removeCallbacks(timeoutTask);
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
     * Undoes the registration made in onStart, so a stopped page no longer gets command results.
     */
    @Override
    public void onStop() {
        BleServiceClient.getInstance(getContext()).removeResponseListener(bleListener);

        super.onStop();
    }

    /**
     * Must be called before the rows are used, because the click paths dereference deviceInfo. It
     * hides rows the firmware lacks and fills in the values that depend on the device.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;

        // Firmware below 4 has no NFC row; for example, sdkInt 3 hides it, while 4 keeps it.
        if (this.deviceInfo.sdkInt < 4) {
            nfcSettingItem.setVisibility(GONE);
        }
        if (!this.deviceInfo.wirelessKeysSupported) {
            wirelessSettingItem.setVisibility(GONE);
        }
        // The firmware row shows the raw sdkInt number as its text.
        firmwareItem.setMessage("" + deviceInfo.sdkInt);
        autoLockItem.setSwitch(deviceInfo.autoCloseWindow);
        deviceNameItem.setMessage(ConfigStore.lookupDeviceName(this.deviceInfo.model));
    }
}
