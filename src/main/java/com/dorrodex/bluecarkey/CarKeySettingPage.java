/*
 * A settings page for two programmable keys, each with an on/off switch, an action mode and a
 * trigger. setDeviceInfo must run before the pickers are used, because it fills the switches,
 * builds triggerChoices and refreshes the item messages. Each change edits the shared DeviceInfo,
 * passes it to the service, and sends a 10-byte frame: 0x102D for key 1, 0x102E for key 2.
 * sendCommand shows a mask and arms a 5-second timeout. The response listener, registered in
 * onStart and removed in onStop, hides the mask when a matching reply arrives; otherwise the
 * timeout shows a toast and hides it.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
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
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;

/**
 * 车钥匙设置页面
 */
public class CarKeySettingPage extends BasePage{
    private RelativeLayout headerLayout;

    private ImageButton backButton;
    private ScrollView scrollView2;
    private LinearLayout contentLayout;
    private ArrowSettingItem key1SwitchItem;
    private ArrowSettingItem key1ActionItem;
    private ArrowSettingItem key1TriggerItem;
    private ArrowSettingItem key2SwitchItem;
    private ArrowSettingItem key2ActionItem;
    private ArrowSettingItem key2TriggerItem;
    private RelativeLayout maskLayout;
    private TipView loadingView;
    /**
     * Held by reference: click handlers write into it, DeviceSettingPage receives the same object,
     * and each send also passes it to the service through setDeviceInfo. Click handlers assume it
     * is set.
     */
    private DeviceInfo deviceInfo;
    /**
     * Null until setDeviceInfo fills it with four entries, so no chooser may open before that
     * call. The stored key1Action and key2Action are 1-based indexes into it.
     */
    private String[] triggerChoices;

    /**
     * Six labels built in a field initializer, which runs after super(context), so getResources is
     * available. Indexes 0 to 4 are stored as key1Type or key2Type; the last index, 5, opens
     * DeviceSettingPage instead of being stored.
     */
    private String[] modeStrings = new String[] {
        getResources().getString(R.string.hbx),
        getResources().getString(R.string.xc),
        getResources().getString(R.string.zcm),
        getResources().getString(R.string.ycm),
        getResources().getString(R.string.qd),
        getResources().getString(R.string.zdy),
    };

    /**
     * sendCommand posts this 5000 ms after a send, and hideLoading cancels it. If no matching
     * reply arrives first, it shows a toast and hides the mask.
     */
    private Runnable sendTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.sbtxcsqcs));
            maskLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Registered with the shared client in onStart and removed in onStop, so replies reach the
     * page only while it is started. The client dispatches on the main thread, so the mask can be
     * changed directly here.
     */
    private BLECore.ResponseListener responseListener = new BLECore.ResponseListener() {
        @Override
        public void onCommandResult(int cmdType, int cmdId, int result, byte[] data) {
            // Only type 0x1101 for the two config commands clears the mask early. Any other
            // type or command leaves the mask up until the timeout runs.
            if (cmdType == 0x1101) {
                if (cmdId == 0x102D || cmdId == 0x102E)
                    hideLoading();
            }
        }
    };

    /**
     * One listener serves the back button and all six items, branching on which view was clicked.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Relies on the context being an Activity; the cast throws otherwise.
            if (v == backButton) {
                ((Activity)getContext()).onBackPressed();
            } else if (v == key1SwitchItem) {
                // The flag is copied into deviceInfo before the frame is built, because
                // sendKeyConfigPrimary reads it from there.
                deviceInfo.trunkKeyEnabled = key1SwitchItem.getSwitch();
                sendKeyConfigPrimary();
                // Saved even when sendCommand skips the send for lack of a connection, so the
                // stored setting may not match what the device was told.
                ConfigStore.save(getContext());
            } else if (v == key2SwitchItem) {
                // The panic key flag belongs to the 0x102E frame, not 0x102D.
                deviceInfo.panicKeyEnabled = key2SwitchItem.getSwitch();
                sendKeyConfigSecondary();
                ConfigStore.save(getContext());
            } else if (v == key1TriggerItem) {
                // A new picker is made on each click and opens with no item preselected (-1).
                // triggerChoices must already have been built by setDeviceInfo.
                ChoicePage key1TriggerPicker = new ChoicePage(getContext());
                key1TriggerPicker.setSingleChoiceItems(triggerChoices, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int which) {
                        // Stored 1-based to match refreshItems. For example, which 2 is stored as
                        // 3 and shown as triggerChoices[2]. ConfigStore is not saved on this path.
                        deviceInfo.key1Action = which + 1;
                        refreshItems();
                        sendKeyConfigPrimary();
                        // Picking an item is the only dismissal wired here, since touching outside
                        // is turned off below.
                        MainLayout.getInstance().removeOverlay(key1TriggerPicker);
                    }
                });
                key1TriggerPicker.setTitle(getResources().getString(R.string.xzcz));
                key1TriggerPicker.setCanceledOnTouchOutside(false);
                MainLayout.getInstance().pushOverlay(key1TriggerPicker, false);
            } else if (v == key1ActionItem) {
                ChoicePage key1ActionPicker = new ChoicePage(getContext());
                key1ActionPicker.setSingleChoiceItems(modeStrings, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int which) {
                        // The last entry is the custom mode. It hands off to DeviceSettingPage and
                        // leaves key1Type unchanged.
                        if (which == modeStrings.length - 1) {
                            DeviceSettingPage deviceSettingPage = new DeviceSettingPage(getContext());
                            // Slot 1 is the same slot refreshItems reads for key1ActionItem.
                            deviceSettingPage.bindDevice(deviceInfo, 1);
                            MainLayout.getInstance().showPage(deviceSettingPage);
                        } else {
                            // Stored 0-based, unlike key1Action. For example, which 0 is stored
                            // as 0.
                            deviceInfo.key1Type = which;
                            refreshItems();
                            sendKeyConfigPrimary();
                            ConfigStore.save(getContext());
                        }
                        // Removed in both branches, so the custom page opens with the picker
                        // already gone.
                        MainLayout.getInstance().removeOverlay(key1ActionPicker);
                    }
                });
                key1ActionPicker.setTitle(getResources().getString(R.string.ajdy));
                key1ActionPicker.setCanceledOnTouchOutside(false);
                MainLayout.getInstance().pushOverlay(key1ActionPicker, false);
            } else if (v == key2TriggerItem) {
                ChoicePage key2TriggerPicker = new ChoicePage(getContext());
                key2TriggerPicker.setSingleChoiceItems(triggerChoices, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int which) {
                        // 1-based, like key1Action. It is sent in the 0x102D-sibling frame 0x102E
                        // and is not saved to ConfigStore here.
                        deviceInfo.key2Action = which + 1;
                        refreshItems();
                        sendKeyConfigSecondary();
                        MainLayout.getInstance().removeOverlay(key2TriggerPicker);
                    }
                });
                key2TriggerPicker.setTitle(getResources().getString(R.string.xzcz));
                key2TriggerPicker.setCanceledOnTouchOutside(false);
                MainLayout.getInstance().pushOverlay(key2TriggerPicker, false);
            } else if (v == key2ActionItem) {
                ChoicePage key2ActionPicker = new ChoicePage(getContext());
                key2ActionPicker.setSingleChoiceItems(modeStrings, -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int which) {
                        if (which == modeStrings.length - 1) {
                            DeviceSettingPage deviceSettingPage = new DeviceSettingPage(getContext());
                            // Slot 2 pairs with the message refreshItems shows on
                            // key2ActionItem.
                            deviceSettingPage.bindDevice(deviceInfo, 2);
                            MainLayout.getInstance().showPage(deviceSettingPage);
                        } else {
                            // Stored 0-based as an index into modeStrings.
                            deviceInfo.key2Type = which;
                            refreshItems();
                            sendKeyConfigSecondary();
                            ConfigStore.save(getContext());
                        }
                        MainLayout.getInstance().removeOverlay(key2ActionPicker);
                    }
                });
                key2ActionPicker.setTitle(getResources().getString(R.string.ajdy));
                key2ActionPicker.setCanceledOnTouchOutside(false);
                MainLayout.getInstance().pushOverlay(key2ActionPicker, false);
            }
        }
    };

    /**
     * Only builds the views; nothing can be refreshed until setDeviceInfo supplies the data.
     */
    public CarKeySettingPage(Context context) {
        super(context);
        initLayout(context);
    }

    private void initLayout(Context context) {
        setBackgroundColor(0xffebebeb);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The header height scales with screen
        // height, while the item heights scale with screen width.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(-1, ViewUtils.scaleToScreenHeight(100));

        headerLayout = new RelativeLayout(context);
        // The BELOW rules for the scroll view and the mask refer to this generated id.
        headerLayout.setId(ViewUtils.nextId());
        headerLayout.setBackgroundColor(0xff020a12);
        addView(headerLayout, relativeParams);

        relativeParams = new RelativeLayout.LayoutParams(-2, -2);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView titleTextView = new TextView(getContext());
        titleTextView.setText(getResources().getString(R.string.gnjsz));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleTextView.setTextColor(Color.WHITE);
        headerLayout.addView(titleTextView, relativeParams);
        relativeParams = new RelativeLayout.LayoutParams(-2, -2);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeParams.leftMargin = ViewUtils.scaleToScreenWidth(13);

        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(onClickListener);
        headerLayout.addView(backButton, relativeParams);

        relativeParams = new RelativeLayout.LayoutParams(-1, -1);
        relativeParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
        scrollView2 = new ScrollView(context);
        addView(scrollView2, relativeParams);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(-1, -1);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView2.addView(contentLayout, scrollParams);

        // Each item gets its own params object. Only the fourth adds a top margin, which separates
        // the key 2 group from the key 1 group.
        LinearLayout.LayoutParams settingParams = new LinearLayout.LayoutParams(-1, ViewUtils.scaleToScreenWidth(110));
        key1SwitchItem = new ArrowSettingItem(context);
        key1SwitchItem.setTitle(getResources().getString(R.string.gnj1));
        key1SwitchItem.setOnClickListener(onClickListener);
        contentLayout.addView(key1SwitchItem, settingParams);
        key1SwitchItem.setSwitchMode(true);

        settingParams = new LinearLayout.LayoutParams(-1, ViewUtils.scaleToScreenWidth(110));
        key1ActionItem = new ArrowSettingItem(context);
        key1ActionItem.setTitle(getResources().getString(R.string.ajdy));
        key1ActionItem.setOnClickListener(onClickListener);
        contentLayout.addView(key1ActionItem, settingParams);

        settingParams = new LinearLayout.LayoutParams(-1, ViewUtils.scaleToScreenWidth(110));
        key1TriggerItem = new ArrowSettingItem(context);
        key1TriggerItem.setTitle(getResources().getString(R.string.djszxcz));
        key1TriggerItem.setOnClickListener(onClickListener);
        contentLayout.addView(key1TriggerItem, settingParams);

        settingParams = new LinearLayout.LayoutParams(-1, ViewUtils.scaleToScreenWidth(110));
        settingParams.topMargin = ViewUtils.scaleToScreenWidth(30);
        key2SwitchItem = new ArrowSettingItem(context);
        key2SwitchItem.setTitle(getResources().getString(R.string.gnj2));
        key2SwitchItem.setOnClickListener(onClickListener);
        contentLayout.addView(key2SwitchItem, settingParams);
        key2SwitchItem.setSwitchMode(true);

        settingParams = new LinearLayout.LayoutParams(-1, ViewUtils.scaleToScreenWidth(110));
        key2ActionItem = new ArrowSettingItem(context);
        key2ActionItem.setTitle(getResources().getString(R.string.ajdy));
        key2ActionItem.setOnClickListener(onClickListener);
        contentLayout.addView(key2ActionItem, settingParams);

        settingParams = new LinearLayout.LayoutParams(-1, ViewUtils.scaleToScreenWidth(110));
        key2TriggerItem = new ArrowSettingItem(context);
        key2TriggerItem.setTitle(getResources().getString(R.string.djszxcz));
        key2TriggerItem.setOnClickListener(onClickListener);
        contentLayout.addView(key2TriggerItem, settingParams);

        // Added last so it draws above the scroll view, and being clickable it takes taps meant
        // for the items while shown. It starts below the header, so the back button stays usable
        // during a send.
        relativeParams = new RelativeLayout.LayoutParams(-1, -1);
        relativeParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
        maskLayout = new RelativeLayout(context);
        maskLayout.setBackgroundColor(0x60000000);
        addView(maskLayout, relativeParams);
        maskLayout.setClickable(true);

        relativeParams = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView = new TipView(context);
        maskLayout.addView(loadingView, relativeParams);
        // Hidden until showLoading makes it visible.
        maskLayout.setVisibility(View.GONE);
    }

    @Override
    public void onInit() {
    }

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
        // Skipped before setDeviceInfo has run, since refreshItems needs both deviceInfo and
        // triggerChoices. Otherwise each start rereads the shared deviceInfo, picking up edits
        // made on the same object elsewhere, such as by DeviceSettingPage.
        if (deviceInfo != null)
            refreshItems();
        BleServiceClient.getInstance(getContext()).addResponseListener(responseListener);
        super.onStart();
    }

    /**
     * Cancelling the timeout keeps its toast from appearing after a reply has already arrived.
     * removeCallbacks drops every pending post of it, including those from earlier sends.
     */
    private void hideLoading() {
        maskLayout.setVisibility(GONE);
        removeCallbacks(sendTimeoutRunnable);
    }

    private void sendCommand(int cmd, byte[] params) {
        // When disconnected there is only a toast, with no mask and no timeout. When connected,
        // the client's boolean result is not checked, so the mask stays up until a reply or the
        // 5-second timeout.
        if (BleServiceClient.getInstance(getContext()).isConnected()) {
            showLoading(getResources().getString(R.string.clz));
            BleServiceClient.getInstance(getContext()).sendCommand(cmd, params);
            postDelayed(sendTimeoutRunnable, 5000);
        } else {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
        }
    }

    @Override
    public void onStop() {
        // Paired with the registration in onStart, so the shared client holds no reference to this
        // page's listener after it stops.
        BleServiceClient.getInstance(getContext()).removeResponseListener(responseListener);
        super.onStop();
    }

    @Override
    public void onDestroy() {

    }

    private void showLoading(String message) {
        maskLayout.setVisibility(VISIBLE);
        loadingView.setText(message);
    }

    private void showSendFailToast()
    {
        Toast.makeText(getContext(), getResources().getString(R.string.wljsb), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the 10-byte 0x102D frame: [0] enabled flag, [1] key1Action, [2] key1Type, [3]
     * key1Index, and [4..9] key1Name. Each int keeps only its low 8 bits.
     */
    private void sendKeyConfigPrimary() {
        byte[] cfg = new byte[10];
        cfg[0] = (byte)(deviceInfo.trunkKeyEnabled ? 1 : 0);
        cfg[1] = (byte)(deviceInfo.key1Action);
        cfg[2] = (byte)(deviceInfo.key1Type);
        cfg[3] = (byte)(deviceInfo.key1Index);
        // Six zero bytes stand in for the name when it is null or empty, or when encoding throws.
        byte[] localeBytes = new byte[6];
        // A null or empty key1Name, or a failed encoding, leaves six zero bytes.
        if (deviceInfo.key1Name != null && deviceInfo.key1Name.length() > 0) {
            try {
                // getBytes returns an array exactly as long as the encoded text and replaces the
                // six-byte default, so the copy loop below runs over the encoded length.
                localeBytes = deviceInfo.key1Name.getBytes("gb2312");
            } catch (Exception e) {
                // TODO: handle exception
            }
        }
        for (int i = 4; i < 10; i++) {
            cfg[i] = 0;
        }
        // The key1Name must encode to at most 6 GB2312 bytes, for example 6 ASCII letters or 3
        // Chinese characters. Shorter text is zero-padded: "AB" gives 0x41 0x42 0 0 0 0.
        for (int i = 0; i < localeBytes.length; i++) {
            cfg[i + 4] = localeBytes[i];
        }
        // The service's copy is updated before sending, whether or not sendCommand finds a
        // connection.
        BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
        sendCommand(0x102D, cfg);
    }

    /**
     * Same 10-byte layout as sendKeyConfigPrimary, but for 0x102E: [0] panic key flag, [1] key2Action, [2] key2Type,
     * [3] key2Index, and [4..9] key2Name.
     */
    private void sendKeyConfigSecondary() {
        byte[] cfg = new byte[10];
        cfg[0] = (byte)(deviceInfo.panicKeyEnabled ? 1 : 0);
        cfg[1] = (byte)(deviceInfo.key2Action);
        cfg[2] = (byte)(deviceInfo.key2Type);
        cfg[3] = (byte)(deviceInfo.key2Index);
        // Same fallback and zero padding as the primary frame; for example, "ABCD" fills bytes 4
        // to 9 with 0x41 0x42 0x43 0x44 0 0.
        byte[] languageBytes = new byte[6];
        if (deviceInfo.key2Name != null && deviceInfo.key2Name.length() > 0) {
            try {
                languageBytes = deviceInfo.key2Name.getBytes("gb2312");
            } catch (Exception e) {
                // TODO: handle exception
            }
        }
        for (int i = 4; i < 10; i++) {
            cfg[i] = 0;
        }
        for (int i = 0; i < languageBytes.length; i++) {
            cfg[i + 4] = languageBytes[i];
        }
        BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
        sendCommand(0x102E, cfg);
    }

    /**
     * Assumes triggerChoices and deviceInfo are both set.
     */
    private void refreshItems() {
        // Slots 1 and 2 match the slots the custom-mode branches pass to
        // DeviceSettingPage.bindDevice.
        key1ActionItem.setMessage(ViewUtils.describeDeviceSlot(getResources(), deviceInfo, 1));
        key2ActionItem.setMessage(ViewUtils.describeDeviceSlot(getResources(), deviceInfo, 2));
        // Turns the 1-based stored action into an index, leaving 0 at 0. For example, key1Action 3
        // gives index 2 and shows triggerChoices[2], while both 0 and 1 show triggerChoices[0].
        int key1Trigger = deviceInfo.key1Action;
        int key2Trigger = deviceInfo.key2Action;
        if (key1Trigger > 0)
            key1Trigger -= 1;
        if (key2Trigger > 0)
            key2Trigger -= 1;
        // With four choices, a stored action of 5 or more gives an index of 4 or more, and the
        // message is then left unchanged instead of reading past the end.
        if (key1Trigger < triggerChoices.length)
            key1TriggerItem.setMessage(triggerChoices[key1Trigger]);
        if (key2Trigger < triggerChoices.length)
            key2TriggerItem.setMessage(triggerChoices[key2Trigger]);
    }

    /**
     * Switch states are set straight from the device flags. Nothing is sent to the device or the
     * service here, and triggerChoices is rebuilt on each call.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        key2SwitchItem.setSwitch(deviceInfo.panicKeyEnabled);
        key1SwitchItem.setSwitch(deviceInfo.trunkKeyEnabled);
        // Must be built before refreshItems, which indexes it. The fourth entry includes
        // longPressTime, so it reflects the device passed in.
        triggerChoices = new String[] {
            getResources().getString(R.string.da),
            getResources().getString(R.string.a2c),
            getResources().getString(R.string.a3c),
            getResources().getString(R.string.ca2) + this.deviceInfo.longPressTime + getResources().getString(R.string.second),
        };
        refreshItems();
    }
}
