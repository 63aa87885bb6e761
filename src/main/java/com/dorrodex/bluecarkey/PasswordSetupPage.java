/*
 * Full-screen overlay where the user sets a new device password by typing it twice. On the save
 * button the two entries are checked in a fixed order. An accepted password is hashed to hex MD5,
 * stored in the DeviceInfo given through setDeviceInfo, and pushed to the BLE client as device
 * info, key and auth key. The config is then saved with ConfigStore and the overlay removed. While
 * the page is started it listens for BLE command results and hides its loading layer when a
 * watched command answers; a delayed runnable stops the wait after five seconds if no answer
 * comes.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.utils.ViewUtils;

public class PasswordSetupPage extends BasePage {
    /**
     * Builds every view up front, so view fields such as loadingLayer are non-null before any
     * lifecycle call.
     */
    public PasswordSetupPage(Context context) {
        super(context);
        buildLayout(context);
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onDestroy() {
        // Cancels a pending timeout so it cannot toast or touch views after the page is gone.
        removeCallbacks(this.timeoutRunnable);
    }

    @Override
    public void onStart() {
        // Registered here and removed in onStop, so replies are handled only while the page is
        // started; the two calls must stay paired.
        BleServiceClient.getInstance(getContext()).addResponseListener(this.responseCallback);
        super.onStart();
    }

    @Override
    public void onStop() {
        BleServiceClient.getInstance(getContext()).removeResponseListener(this.responseCallback);
        super.onStop();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Returning false leaves back handling to the caller.
     */
    @Override
    public boolean handleBackPress() {
        return false;
    }

    private RelativeLayout header;
    private ImageButton backButton;
    private LinearLayout contentLayout;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private TextView confirmButton;
    private RelativeLayout loadingLayer;
    private TipView loadingView;
    /**
     * Set through setDeviceInfo; it must be non-null before the save button is pressed, since the
     * click handler writes md5Token into it.
     */
    private DeviceInfo deviceInfo;
    /**
     * Posted by sendCommand; shows a failure toast and hides the loading layer when no matching
     * reply arrived in time. hideLoading removes it when a reply comes first.
     */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            ViewUtils.showToast(PasswordSetupPage.this.getContext(), PasswordSetupPage.this.getResources().getString(R.string.sbtxcsqcs));
            PasswordSetupPage.this.loadingLayer.setVisibility(View.GONE);
        }
    };
    private BLECore.ResponseListener responseCallback = new BLECore.ResponseListener() {
        public void onCommandResult(int cmdType, int cmdId, int result, byte[] data) {
            // hide the loading layer once one of the watched commands is answered
            if (cmdType == 4353 && (cmdId == 4106 || cmdId == 4099 || cmdId == 4135)) {
                // The type and ids are compared as raw numbers; any other reply leaves the layer
                // and the timeout in place.
                PasswordSetupPage.this.hideLoading();
            }
        }
    };
    private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        public void onClick(View view) {
            if (view == PasswordSetupPage.this.backButton) {
                ((Activity) PasswordSetupPage.this.getContext()).onBackPressed();
                return;
            }
            if (view == PasswordSetupPage.this.confirmButton) {
                String newPassword = PasswordSetupPage.this.newPasswordEdit.getText().toString();
                Toast toast;
                // Checks run in this order and only the first failure is shown: mismatch, then the
                // fixed value 123456, then more than 16 characters, then fewer than 6. For
                // example, abc12 typed twice passes the first two checks and is rejected as too
                // short.
                if (!newPassword.equals(PasswordSetupPage.this.confirmPasswordEdit.getText().toString())) {
                    toast = Toast.makeText(PasswordSetupPage.this.getContext(), PasswordSetupPage.this.getResources().getString(R.string.lcsrdmm), Toast.LENGTH_SHORT);
                } else if (newPassword.equals("123456")) {
                    toast = Toast.makeText(PasswordSetupPage.this.getContext(), PasswordSetupPage.this.getResources().getString(R.string.yesswl), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                } else if (newPassword.length() > 16) {
                    toast = Toast.makeText(PasswordSetupPage.this.getContext(), PasswordSetupPage.this.getResources().getString(R.string.mmcdbncg16), Toast.LENGTH_SHORT);
                } else if (newPassword.length() < 6) {
                    toast = Toast.makeText(PasswordSetupPage.this.getContext(), PasswordSetupPage.this.getResources().getString(R.string.mmcdbndy6), Toast.LENGTH_SHORT);
                } else {
                    // Only the hex MD5 of the password is kept; that one value goes to the device
                    // info, updateKey and setAuthKey.
                    PasswordSetupPage.this.deviceInfo.md5Token = ViewUtils.md5Hex(newPassword);
                    BleServiceClient.getInstance(PasswordSetupPage.this.getContext()).setDeviceInfo(PasswordSetupPage.this.deviceInfo);
                    BleServiceClient.getInstance(PasswordSetupPage.this.getContext()).updateKey(PasswordSetupPage.this.deviceInfo.md5Token);
                    BleServiceClient.getInstance(PasswordSetupPage.this.getContext()).setAuthKey(PasswordSetupPage.this.deviceInfo.md5Token);
                    // ConfigStore.save writes ConfigStore's own DeviceInfo, so the new hash
                    // reaches the file only if that is the object passed to setDeviceInfo; the
                    // boolean result is ignored.
                    ConfigStore.save(PasswordSetupPage.this.getContext());
                    // Returns before toast.show, since no toast was created on success.
                    MainLayout.getInstance().removeOverlay(PasswordSetupPage.this);
                    return;
                }
                toast.show();
            }
        }
    };

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Lays out a dark header with a centred title and a back button, two labelled password rows, a
     * save button and a hidden loading layer. The values -1 and -2 in the layout params are
     * MATCH_PARENT and WRAP_CONTENT.
     */
    private void buildLayout(Context context) {
        setBackgroundColor(-1);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, ViewUtils.scaleToScreenHeight(100));
        this.header = new RelativeLayout(context);
        // The id lets the content and the loading layer be placed BELOW the header.
        this.header.setId(ViewUtils.nextId());
        this.header.setBackgroundColor(Color.rgb(2, 10, 18));
        addView(this.header, layoutParams);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView textView = new TextView(getContext());
        textView.setText(getResources().getString(R.string.xgsbfw));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        textView.setTextColor(-1);
        this.header.addView(textView, layoutParams2);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams3.leftMargin = ViewUtils.scaleToScreenWidth(13);
        this.backButton = new ImageButton(getContext());
        this.backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        this.backButton.setOnClickListener(this.clickListener);
        this.header.addView(this.backButton, layoutParams3);
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(-1, -1);
        layoutParams4.addRule(RelativeLayout.BELOW, this.header.getId());
        layoutParams4.topMargin = ViewUtils.scaleToScreenWidth(30);
        layoutParams4.leftMargin = ViewUtils.scaleToScreenWidth(30);
        layoutParams4.rightMargin = ViewUtils.scaleToScreenWidth(30);
        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(this.contentLayout, layoutParams4);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-2, -2);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.contentLayout.addView(linearLayout, layoutParams5);
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(160), -2);
        // In English the label column widens from 160 to 260 scaled units, and the text is made
        // smaller further down.
        if (ViewUtils.isEnglishLocale(getContext())) {
            layoutParams6 = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(260), -2);
        }
        layoutParams6.gravity = Gravity.CENTER_VERTICAL;
        TextView textView2 = new TextView(getContext());
        textView2.setText(getResources().getString(R.string.xmm));
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        textView2.setTextColor(Color.rgb(51, 51, 51));
        linearLayout.addView(textView2, layoutParams6);
        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(-2, -2);
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(linearLayout2, layoutParams7);
        LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(-1, ViewUtils.scaleToScreenWidth(80));
        this.newPasswordEdit = new EditText(context);
        this.newPasswordEdit.setHint(getResources().getString(R.string.qsrmm));
        this.newPasswordEdit.setPadding(ViewUtils.scaleToScreenWidth(20), ViewUtils.scaleToScreenWidth(15), 0, ViewUtils.scaleToScreenWidth(15));
        // The filter accepts up to 22 characters, so overlong entries reach the 16-character check
        // and get a toast instead of being cut off while typing.
        this.newPasswordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
        this.newPasswordEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        this.newPasswordEdit.setSingleLine();
        this.newPasswordEdit.setGravity(Gravity.CENTER_VERTICAL);
        this.newPasswordEdit.setCompoundDrawablePadding(ViewUtils.scaleToScreenWidth(40));
        this.newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.newPasswordEdit.setBackgroundDrawable(null);
        this.newPasswordEdit.setHintTextColor(Color.rgb(102, 102, 102));
        linearLayout2.addView(this.newPasswordEdit, layoutParams8);
        // In English the label drops from 16 to 13 dp and the field from 14 to 13 dp, matching the
        // wider column above.
        if (ViewUtils.isEnglishLocale(getContext())) {
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
            this.newPasswordEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        }
        // A one-pixel divider under the field, inset by 20 units to line up with the field's left
        // padding.
        LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(-1, 1);
        layoutParams9.leftMargin = ViewUtils.scaleToScreenWidth(20);
        View view = new View(context);
        view.setBackgroundColor(Color.rgb(221, 221, 221));
        linearLayout2.addView(view, layoutParams9);
        LinearLayout.LayoutParams layoutParams10 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams10.topMargin = ViewUtils.scaleToScreenWidth(30);
        LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        this.contentLayout.addView(linearLayout3, layoutParams10);
        LinearLayout.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(160), -2);
        if (ViewUtils.isEnglishLocale(getContext())) {
            layoutParams11 = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(260), -2);
        }
        layoutParams11.gravity = Gravity.CENTER_VERTICAL;
        TextView textView3 = new TextView(getContext());
        textView3.setText(getResources().getString(R.string.qrmm));
        textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        textView3.setTextColor(Color.rgb(51, 51, 51));
        linearLayout3.addView(textView3, layoutParams11);
        LinearLayout.LayoutParams layoutParams12 = new LinearLayout.LayoutParams(-2, -2);
        LinearLayout linearLayout4 = new LinearLayout(context);
        linearLayout4.setOrientation(LinearLayout.VERTICAL);
        linearLayout3.addView(linearLayout4, layoutParams12);
        LinearLayout.LayoutParams layoutParams13 = new LinearLayout.LayoutParams(-1, ViewUtils.scaleToScreenWidth(80));
        this.confirmPasswordEdit = new EditText(context);
        this.confirmPasswordEdit.setHint(getResources().getString(R.string.qzcsrmm));
        this.confirmPasswordEdit.setPadding(ViewUtils.scaleToScreenWidth(20), ViewUtils.scaleToScreenWidth(15), 0, ViewUtils.scaleToScreenWidth(15));
        // Same 22-character filter as the first field, so the match check compares entries of the
        // same maximum length.
        this.confirmPasswordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
        this.confirmPasswordEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        this.confirmPasswordEdit.setSingleLine();
        this.confirmPasswordEdit.setGravity(Gravity.CENTER_VERTICAL);
        this.confirmPasswordEdit.setCompoundDrawablePadding(ViewUtils.scaleToScreenWidth(40));
        this.confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.confirmPasswordEdit.setBackground(null);
        this.confirmPasswordEdit.setHintTextColor(Color.rgb(102, 102, 102));
        linearLayout4.addView(this.confirmPasswordEdit, layoutParams13);
        // Applies the same English size reduction to the confirm row as to the first row.
        if (ViewUtils.isEnglishLocale(getContext())) {
            textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
            this.confirmPasswordEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        }
        LinearLayout.LayoutParams layoutParams14 = new LinearLayout.LayoutParams(-1, 1);
        layoutParams14.leftMargin = ViewUtils.scaleToScreenWidth(20);
        View view2 = new View(context);
        view2.setBackgroundColor(Color.rgb(221, 221, 221));
        linearLayout4.addView(view2, layoutParams14);
        LinearLayout.LayoutParams layoutParams15 = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(250), ViewUtils.scaleToScreenWidth(80));
        layoutParams15.topMargin = ViewUtils.scaleToScreenWidth(50);
        layoutParams15.leftMargin = ViewUtils.scaleToScreenWidth(50);
        layoutParams15.rightMargin = ViewUtils.scaleToScreenWidth(50);
        layoutParams15.gravity = Gravity.CENTER_HORIZONTAL;
        this.confirmButton = new TextView(context);
        this.confirmButton.setGravity(Gravity.CENTER);
        this.confirmButton.setText(getResources().getString(R.string.bc));
        this.confirmButton.setTextColor(Color.rgb(255, 255, 255));
        this.confirmButton.setTextSize(16.0f);
        // createSelector combines these two rounded backgrounds so the button shows a lighter grey
        // while pressed.
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setCornerRadius(ViewUtils.scaleToScreenWidth(40));
        normalDrawable.setColor(Color.rgb(51, 51, 51));
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setCornerRadius(ViewUtils.scaleToScreenWidth(40));
        pressedDrawable.setColor(Color.rgb(68, 68, 68));
        this.confirmButton.setBackground(ViewUtils.createSelector(getContext(), normalDrawable, pressedDrawable));
        this.confirmButton.setOnClickListener(this.clickListener);
        this.contentLayout.addView(this.confirmButton, layoutParams15);
        RelativeLayout.LayoutParams layoutParams16 = new RelativeLayout.LayoutParams(-1, -1);
        layoutParams16.addRule(RelativeLayout.BELOW, this.header.getId());
        // Added after the content, so it draws on top. It is clickable so taps do not reach the
        // fields and button underneath while a command is pending. It starts below the header,
        // which leaves the back button usable.
        this.loadingLayer = new RelativeLayout(context);
        this.loadingLayer.setBackgroundColor(1610612736);
        addView(this.loadingLayer, layoutParams16);
        this.loadingLayer.setClickable(true);
        RelativeLayout.LayoutParams layoutParams17 = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
        layoutParams17.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.loadingView = new TipView(context);
        this.loadingLayer.addView(this.loadingView, layoutParams17);
        // Stays hidden until showLoading makes it visible.
        this.loadingLayer.setVisibility(View.GONE);
    }

    /**
     * Also cancels the timeout, so a reply that arrives first prevents the failure toast.
     */
    private void hideLoading() {
        this.loadingLayer.setVisibility(View.GONE);
        removeCallbacks(this.timeoutRunnable);
    }

    private void showLoading(String str) {
        this.loadingLayer.setVisibility(View.VISIBLE);
        this.loadingView.setText(str);
    }

    /**
     * Sends only while the BLE client reports a connection; otherwise a toast is shown and no
     * loading layer or timeout starts. Each send posts a new timeout without removing an earlier
     * one.
     */
    private void sendCommand(int command, byte[] data) {
        if (BleServiceClient.getInstance(getContext()).isConnected()) {
            showLoading(getResources().getString(R.string.clz));
            BleServiceClient.getInstance(getContext()).sendCommand(command, data);
            // give up waiting for a reply after 5 seconds
            postDelayed(this.timeoutRunnable, 5000);
            return;
        }
        ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
    }

    private void showSendFailure() {
        Toast.makeText(getContext(), getResources().getString(R.string.wljsb), Toast.LENGTH_SHORT).show();
    }
}
