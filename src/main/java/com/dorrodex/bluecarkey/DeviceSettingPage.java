/*
 * Lets the user rename one of two configurable keys on a connected device, pick one of six icons
 * for it, and send that setting over Bluetooth. bindDevice loads the shared DeviceInfo and a mode
 * (1 or 2), which fills the name field and highlights the stored icon. On save, the name is
 * validated, the mode's key fields in DeviceInfo are updated, and a 10-byte packet is built and
 * sent through BleServiceClient. A loading overlay then stays up until a matching reply arrives,
 * which closes the page, or until a 5-second timer fires and shows a failure toast. The response
 * listener is registered only between onStart and onStop.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.utils.ViewUtils;

/**
 * Page built entirely in code; the constructor must assign every listener before initViews runs,
 * because initViews hands those listener fields to the views it creates, and a later assignment
 * would leave the views holding null.
 */
public class DeviceSettingPage extends BasePage {
    private RelativeLayout headerLayout;
    private ImageButton backButton;

    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private TextView saveButton;
    private EditText inputField;
    /**
     * One view per selectable icon; its length (6) drives both the grid layout and the selection
     * loops.
     */
    private KeyOptionView[] optionViews;
    /**
     * Index of the highlighted icon, set by bindDevice or by a tap, and written into the key's
     * index field on save.
     */
    private int selectedIndex;
    private RelativeLayout loadingOverlay;
    private TipView loadingView;
    /**
     * Shared device record that save writes into; bindDevice must run before save, or save
     * dereferences null.
     */
    private DeviceInfo deviceInfo;
    /**
     * 1 selects the key1 fields and command 4141, 2 selects the key2 fields and command 4142.
     */
    private int mode;

    public DeviceSettingPage(Context context) {
        super(context);
        this.optionViews = new KeyOptionView[6];
        this.optionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the loop index stored in initViews, so it matches the view's position
                // in optionViews.
                DeviceSettingPage.this.selectedIndex = ((Integer) v.getTag()).intValue();
                int i = 0;
                while (true) {
                    KeyOptionView[] keyOptionViewArr = DeviceSettingPage.this.optionViews;
                    if (i >= keyOptionViewArr.length) {
                        return;
                    }
                    // Redraws every option so only the tapped one shows its border.
                    keyOptionViewArr[i].showSelection(i == DeviceSettingPage.this.selectedIndex);
                    i++;
                }
            }
        };
        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                // The timer only hides the overlay and keeps the page open, unlike a received
                // reply, which also removes the page.
                ViewUtils.showToast(DeviceSettingPage.this.getContext(), DeviceSettingPage.this.getResources().getString(R.string.sbtxcsqcs));
                DeviceSettingPage.this.loadingOverlay.setVisibility(View.GONE);
            }
        };
        this.bleListener = new BLECore.ResponseListener() {
            @Override
            public void onCommandResult(int deviceType, int cmd, int state, byte[] data) {
                // Any of these four command codes from device type 4353 ends the wait; the state
                // and data arguments are ignored, so every matching reply closes the page.
                if (deviceType == 4353 && (cmd == 4141 || cmd == 4142 || cmd == 4143 || cmd == 4144)) {
                    DeviceSettingPage.this.hideLoading();
                    MainLayout.getInstance().removeOverlay(DeviceSettingPage.this);
                }
            }
        };
        this.actionListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == DeviceSettingPage.this.backButton) {
                    ((Activity)getContext()).onBackPressed();
                }else if (v == DeviceSettingPage.this.saveButton) {
                    // Surrounding whitespace is trimmed, so a name of only spaces counts as empty.
                    String n = inputField.getText().toString().trim();
                    if (n.length() == 0) {
                        Toast.makeText(getContext(), getResources().getString(R.string.qsrajmc), Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        // The limit is in GB2312 bytes, not characters, because the packet has six
                        // name bytes: "ABCDEF" gives 6 and passes, "ABCDEFG" gives 7 and is
                        // rejected, and three Chinese characters give 6 (two bytes each) and pass
                        // while four are rejected.
                        if (n.getBytes("gb2312").length > 6) {
                            Toast.makeText(getContext(), getResources().getString(R.string.mccgzdcdzd3), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (Exception e) {
                    }

                    // Mode 1 writes key1Index, key1Type and key1Name and sends 4141. Mode 2 writes
                    // key2Index, key2Type and key2Name and sends 4142. Any other mode makes save do
                    // nothing after validation.
                    switch (mode) {
                        case 1:
                            deviceInfo.key1Index = selectedIndex;
                            deviceInfo.key1Type = 15;
                            deviceInfo.key1Name = n;
                            sendFirstConfig();
                            break;
                        case 2:
                            deviceInfo.key2Index = selectedIndex;
                            deviceInfo.key2Type = 15;
                            deviceInfo.key2Name = n;
                            sendSecondConfig();
                            break;
                    }

                }
            }
        };
        initViews(context);
    }

    /**
     * Sends only while connected: it shows the overlay, sends, then arms the 5000 ms timeout,
     * which hideLoading cancels when a reply arrives. When disconnected it only shows a toast, and
     * no overlay or timer is started.
     */
    private void sendCommand(int cmd, byte[] data) {
        if (BleServiceClient.getInstance(getContext()).isConnected()) {
            showLoading(getResources().getString(R.string.clz));
            BleServiceClient.getInstance(getContext()).sendCommand(cmd, data);
            postDelayed(this.timeoutTask, 5000);
            return;
        }
        ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
    }

    private void showSendFailure() {
        Toast.makeText(getContext(), getResources().getString(R.string.wljsb), Toast.LENGTH_SHORT).show();
    }

    private void sendFirstConfig() {
        byte[] data = new byte[10];
        // Packet layout: byte 0 is the enable flag, 1 the action, 2 the type, 3 the icon index,
        // and 4 to 9 the name; int fields keep only their low 8 bits when cast.
        data[0] = deviceInfo.trunkKeyEnabled ? (byte) 1 : (byte) 0;
        data[1] = (byte) deviceInfo.key1Action;
        data[2] = (byte) deviceInfo.key1Type;
        data[3] = (byte) deviceInfo.key1Index;
        byte[] m = new byte[6];
        // A null or empty name leaves m as six zero bytes, so the name field is sent as all zeros.
        if (deviceInfo.key1Name != null && deviceInfo.key1Name.length() > 0) {
            try {
                m = deviceInfo.key1Name.getBytes("gb2312");
            } catch (Exception e) {
            }
        }
        for (int i = 4; i < data.length; i++) {
            data[i] = 0;
        }
        // Copies the name starting at offset 4; for "AB" this sets data[4] and data[5] and leaves
        // data[6..9] zero. Six bytes fill data[4..9] exactly.
        for (int i = 0; i < m.length; i++) {
            data[i+4] = m[i];
        }
        // The client gets the updated record here, before sendCommand checks the connection, so it
        // is stored even when nothing is sent.
        BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
        sendCommand(4141, data);
    }

    /**
     * Same packet layout as sendFirstConfig, built from the panic flag and the key2 fields and
     * sent as 4142.
     */
    private void sendSecondConfig() {
        byte[] data = new byte[10];
        data[0] = deviceInfo.panicKeyEnabled ? (byte) 1 : (byte) 0;
        data[1] = (byte) deviceInfo.key2Action;
        data[2] = (byte) deviceInfo.key2Type;
        data[3] = (byte) deviceInfo.key2Index;
        byte[] m = new byte[6];
        if (deviceInfo.key2Name != null && deviceInfo.key2Name.length() > 0) {
            try {
                m = deviceInfo.key2Name.getBytes("gb2312");
            } catch (Exception e) {
            }
        }
        for (int i = 4; i < data.length; i++) {
            data[i] = 0;
        }
        for (int i = 0; i < m.length; i++) {
            data[i+4] = m[i];
        }
        BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
        sendCommand(4142, data);
    }

    /**
     * Builds the header, the scrolling form and the loading overlay. The overlay is added last so
     * it draws above the form.
     */
    private void initViews(Context context) {
        RelativeLayout.LayoutParams layoutParams;
        setBackgroundColor(-1315861);

        layoutParams = new RelativeLayout.LayoutParams(-1, ViewUtils.scaleToScreenHeight(100));
        this.headerLayout = new RelativeLayout(context);
        // The generated id lets the scroll view and the overlay be placed below the header.
        this.headerLayout.setId(ViewUtils.nextId());
        this.headerLayout.setBackgroundColor(-16643566);
        addView(this.headerLayout, layoutParams);
        layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView titleView = new TextView(getContext());
        titleView.setText(getResources().getString(R.string.zdyaj));
        titleView.setTextSize(1, 18);
        titleView.setTextColor(-1);
        this.headerLayout.addView(titleView, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = ViewUtils.scaleToScreenWidth(13);
        this.backButton = new ImageButton(getContext());
        this.backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        this.backButton.setOnClickListener(this.actionListener);

        this.headerLayout.addView(this.backButton, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        layoutParams.addRule(RelativeLayout.BELOW, this.headerLayout.getId());
        this.scrollView = new ScrollView(context);
        addView(this.scrollView, layoutParams);

        FrameLayout.LayoutParams layoutParams2;
        LinearLayout hLayout;
        LinearLayout vLayout;
        TextView nameLabel;
        TextView hintLabel;
        LinearLayout.LayoutParams layoutParams1;
        layoutParams2 = new FrameLayout.LayoutParams(-1, -1);

        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.scrollView.addView(this.contentLayout, layoutParams2);

        layoutParams1 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams1.topMargin = ViewUtils.scaleToScreenWidth(60);
        layoutParams1.leftMargin = ViewUtils.scaleToScreenWidth(30);
        layoutParams1.rightMargin = ViewUtils.scaleToScreenWidth(40);
        hLayout = new LinearLayout(context);
        hLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.contentLayout.addView(hLayout, layoutParams1);

        layoutParams1 = new LinearLayout.LayoutParams(-2, -2);
        nameLabel = new TextView(context);
        nameLabel.setText(getResources().getString(R.string.ajmc) + ":");
        nameLabel.setTextSize(1, 15);
        nameLabel.setTextColor(-16777216);
        hLayout.addView(nameLabel, layoutParams1);

        // Weight 1 lets the input take whatever width the name label and the hint label leave in
        // the row.
        layoutParams1 = new LinearLayout.LayoutParams(-1, ViewUtils.scaleToScreenWidth(60));
        layoutParams1.leftMargin = ViewUtils.scaleToScreenWidth(20);
        layoutParams1.weight = 1;
        this.inputField = new EditText(context);
        this.inputField.setTextSize(1, 14);
        this.inputField.setPadding(ViewUtils.scaleToScreenWidth(20),
                ViewUtils.scaleToScreenWidth(5), ViewUtils.scaleToScreenWidth(20), ViewUtils.scaleToScreenWidth(5));
        this.inputField.setTextColor(-16777216);
        GradientDrawable broder2 = new GradientDrawable();
        broder2.setColor(-1);
        broder2.setStroke(1, -3355444);
        broder2.setCornerRadius(ViewUtils.scaleToScreenWidth(5));
        this.inputField.setHint(getResources().getString(R.string.qsrmc));
        this.inputField.setBackground(broder2);
        hLayout.addView(this.inputField, layoutParams1);

        layoutParams1 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams1.leftMargin = ViewUtils.scaleToScreenWidth(25);
        hintLabel = new TextView(context);
        hintLabel.setText(getResources().getString(R.string.ydsz));
        hintLabel.setTextSize(1, 14);
        hintLabel.setTextColor(-8355712);
        hLayout.addView(hintLabel, layoutParams1);


        layoutParams1 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams1.topMargin = ViewUtils.scaleToScreenWidth(60);
        layoutParams1.leftMargin = ViewUtils.scaleToScreenWidth(30);
        layoutParams1.rightMargin = ViewUtils.scaleToScreenWidth(40);
        hLayout = new LinearLayout(context);
        hLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.contentLayout.addView(hLayout, layoutParams1);

        layoutParams1 = new LinearLayout.LayoutParams(-2, -2);
        nameLabel = new TextView(context);
        nameLabel.setText(getResources().getString(R.string.ajtb));
        nameLabel.setTextSize(1, 15);
        nameLabel.setTextColor(-16777216);
        hLayout.addView(nameLabel, layoutParams1);

        layoutParams1 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams1.leftMargin = ViewUtils.scaleToScreenWidth(20);
        layoutParams1.rightMargin = ViewUtils.scaleToScreenWidth(50);
        vLayout = new LinearLayout(getContext());
        vLayout.setOrientation(LinearLayout.VERTICAL);
        hLayout.addView(vLayout, layoutParams1);

        // Key icons are laid out four per row
        for (int i = 0; i < this.optionViews.length; i++) {
            // A new row starts at every fourth index: with six options, i=0 opens row one with no
            // top margin, and i=4 opens row two with a 20-unit margin, giving rows of 4 and 2.
            if (i % 4 == 0) {
                layoutParams1 = new LinearLayout.LayoutParams(-1, -2);
                if (i != 0) {
                    layoutParams1.topMargin = ViewUtils.scaleToScreenWidth(20);
                }
                layoutParams1.gravity = Gravity.CENTER_VERTICAL;
                hLayout = new LinearLayout(context);
                hLayout.setOrientation(LinearLayout.HORIZONTAL);
                vLayout.addView(hLayout, layoutParams1);
            }

            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(100), ViewUtils.scaleToScreenWidth(100));
            // Every icon except the first in each row gets a left gap.
            if (i % 4 != 0) {
                layoutParams3.leftMargin = ViewUtils.scaleToScreenWidth(10);
            }
            KeyOptionView optionView = new KeyOptionView(getContext());
            // AppConstants.BUTTON_ICONS needs at least as many entries as optionViews has.
            optionView.setImage(AppConstants.BUTTON_ICONS[i]);
            hLayout.addView(optionView, layoutParams3);
            // This index tag is what optionClickListener reads back as the selection.
            optionView.setTag(i);
            this.optionViews[i] = optionView;
            optionView.setOnClickListener(this.optionClickListener);
        }


        // Sizes use scaleToScreenWidth, so the 300 by 70 button keeps its proportions across
        // screen widths.
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(300), ViewUtils.scaleToScreenWidth(70));
        layoutParams4.topMargin = ViewUtils.scaleToScreenWidth(80);
        layoutParams4.gravity = Gravity.CENTER_HORIZONTAL;
        this.saveButton = new TextView(context);
        this.saveButton.setText(getResources().getString(R.string.bc));
        this.saveButton.setGravity(Gravity.CENTER);
        this.saveButton.setTextColor(-1);
        this.saveButton.setTextSize(1, 14);
        GradientDrawable broder1 = new GradientDrawable();
        broder1.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
        broder1.setColor(-13421773);

        GradientDrawable broder22 = new GradientDrawable();
        broder22.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
        broder22.setColor(-12303292);
        this.saveButton.setBackground(ViewUtils.createSelector(context, broder1, broder22));
        this.saveButton.setOnClickListener(this.actionListener);
        this.contentLayout.addView(this.saveButton, layoutParams4);

        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        // The overlay starts below the header, so the back button stays reachable while a command
        // is pending.
        layoutParams.addRule(RelativeLayout.BELOW, this.headerLayout.getId());
        this.loadingOverlay = new RelativeLayout(context);
        this.loadingOverlay.setBackgroundColor(1610612736);
        addView(this.loadingOverlay, layoutParams);
        // Being clickable, the visible overlay takes touches, so the form beneath cannot be edited
        // or saved again during a send.
        this.loadingOverlay.setClickable(true);
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.loadingView = new TipView(context);
        this.loadingOverlay.addView(this.loadingView, layoutParams);
        // Hidden until showLoading makes it visible.
        this.loadingOverlay.setVisibility(View.GONE);
    }

    private void showLoading(String msg) {
        this.loadingOverlay.setVisibility(View.VISIBLE);
        this.loadingView.setText(msg);
    }

    private void hideLoading() {
        this.loadingOverlay.setVisibility(View.GONE);
        // Cancels the pending timeout so a later timer cannot show a failure toast after a reply
        // has arrived.
        removeCallbacks(this.timeoutTask);
    }

    /**
     * With mode 1 or 2, it loads that key's stored index and name. Any other mode resets the
     * selection to 0 and leaves the input text unchanged, and save then does nothing for that
     * mode.
     */
    public void bindDevice(DeviceInfo info, int mode) {
        this.deviceInfo = info;
        this.mode = mode;
        selectedIndex = 0;

        switch (mode) {
            case 1:
                // If the stored index is outside 0 to 5, no option shows a border, but save still
                // writes that index back unless the user taps an icon.
                selectedIndex = info.key1Index;
                inputField.setText(info.key1Name);
                break;
            case 2:
                selectedIndex = info.key2Index;
                inputField.setText(info.key2Name);
                break;
        }

        for (int i = 0; i < optionViews.length; i++) {
            optionViews[i].showSelection(i == selectedIndex);
        }
    }

    private Runnable timeoutTask;
    private OnClickListener optionClickListener;

    @Override
    public void onInit() {

    }

    @Override
    public void onDestroy() {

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
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onStart() {
        // Replies reach this page only while it is started; onStop removes the listener again.
        BleServiceClient.getInstance(getContext()).addResponseListener(this.bleListener);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Removing the listener on stop means a reply that arrives after the page stops neither
        // hides the overlay nor closes the page.
        BleServiceClient.getInstance(getContext()).removeResponseListener(this.bleListener);
        super.onStop();
    }

    private BLECore.ResponseListener bleListener;
    private OnClickListener actionListener;

    /**
     * Square tile with a grey rounded background, an optional highlight border and an inset icon.
     */
    private static class KeyOptionView extends FrameLayout {
        private ImageView imageView;
        private View selectionBorder;

        public KeyOptionView(Context context) {
            super(context);

            GradientDrawable broder2 = new GradientDrawable();
            broder2.setColor(-10066330);
            broder2.setStroke(1, -3355444);
            broder2.setCornerRadius(ViewUtils.scaleToScreenWidth(5));
            setBackground(broder2);


            // The border view fills the whole tile, and its transparent fill lets the background
            // show through.
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(-1, -1);
            this.selectionBorder = new View(getContext());
            GradientDrawable selectionDrawable = new GradientDrawable();
            selectionDrawable.setColor(0);
            selectionDrawable.setStroke(ViewUtils.scaleToScreenWidth(2), -10040065);
            selectionDrawable.setCornerRadius(ViewUtils.scaleToScreenWidth(5));
            this.selectionBorder.setBackground(selectionDrawable);
            addView(this.selectionBorder, frameLayoutParams);
            // INVISIBLE rather than GONE, so toggling selection never changes the layout.
            this.selectionBorder.setVisibility(View.INVISIBLE);

            FrameLayout.LayoutParams bitmapLayoutParams = new FrameLayout.LayoutParams(-1, -1);
            // The 10-unit inset keeps the icon off the 2-unit border stroke, so the border stays
            // visible around it; the icon is added last, so it draws above the border.
            int padding = ViewUtils.scaleToScreenWidth(10);
            bitmapLayoutParams.leftMargin = padding;
            bitmapLayoutParams.topMargin = padding;
            bitmapLayoutParams.rightMargin = padding;
            bitmapLayoutParams.bottomMargin = padding;

            this.imageView = new ImageView(context);
            this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(this.imageView, bitmapLayoutParams);
        }

        public void setImage(int resId) {
            this.imageView.setImageResource(resId);
        }

        public void showSelection(boolean selected) {
            // Shows or hides only the border; the icon and background stay the same.
            this.selectionBorder.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
