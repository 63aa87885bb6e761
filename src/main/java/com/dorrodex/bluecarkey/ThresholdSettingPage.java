/*
 * Lets the user edit two numbers held in DeviceInfo, closerUnlockSensitivity and
 * closerLockSensitivity, each in an InputPage dialog opened from its row. Construction builds the
 * header, the two rows, a hint text and a hidden loading overlay, then sends command 4117 with no
 * arguments straight away. setDeviceInfo stores the object and displays both values; it must be
 * called before a row is tapped. Each accepted edit updates deviceInfo, pushes it to
 * BleServiceClient and sends command 4101 carrying both values. The overlay stays up until the
 * response listener, active between onStart and onStop, sees 4101, or until a 5000 ms timeout
 * fires.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;

public class ThresholdSettingPage extends BasePage {

    private RelativeLayout headerLayout;
    private ImageButton backButton;

    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private LinearLayout unusedLayout;

    private ArrowSettingItem firstValueItem;
    private ArrowSettingItem secondValueItem;

    private TextView firstLabel;
    private TextView secondLabel;

    private TextView hintLabel;

    /**
     * While a command is pending, this clickable overlay takes taps below the header but leaves
     * the back button usable.
     */
    private RelativeLayout loadingOverlay;
    private TipView loadingView;

    /**
     * Stays null until setDeviceInfo runs. refreshValueItems and both dialogs read it, and
     * accepted edits change it in place.
     */
    private DeviceInfo deviceInfo;

    public ThresholdSettingPage(Context context) {
        super(context);

        initViews(context);

    }

    private void initViews(Context context) {
        setBackgroundColor(0xffebebeb);

        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
        headerLayout = new RelativeLayout(context);
        // The generated id lets the scroll view and the overlay be placed BELOW the header.
        headerLayout.setId(ViewUtils.nextId());
        headerLayout.setBackgroundColor(0xff020a12);
        addView(headerLayout, headerLayoutParams);
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            TextView textView = new TextView(getContext());
            textView.setText(getResources().getString(R.string.zdykjgjs));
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
            // This row shows closerUnlockSensitivity as its message, filled in by
            // refreshValueItems.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
            firstValueItem = new ArrowSettingItem(context);
            firstValueItem.setTitle(getResources().getString(R.string.kjjs));
            firstValueItem.setOnClickListener(clickListener);
            contentLayout.addView(firstValueItem, layoutParams);
        }
        {
            // This row shows closerLockSensitivity as its message, filled in by refreshValueItems.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
            secondValueItem = new ArrowSettingItem(context);
            secondValueItem.setTitle(getResources().getString(R.string.lkgs));
            secondValueItem.setOnClickListener(clickListener);
            contentLayout.addView(secondValueItem, layoutParams);
        }
        {
            // The hint text is wrapped to its content, centred horizontally, with equal side
            // margins and a larger gap above it.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = ViewUtils.scaleToScreenWidth(60);
            layoutParams.leftMargin = layoutParams.rightMargin = ViewUtils.scaleToScreenWidth(30);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            hintLabel = new TextView(context);
            hintLabel.setText(getResources().getString(R.string.syxzqsr));
            hintLabel.setTextColor(0xff666666);
            hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            hintLabel.setGravity(Gravity.LEFT);
            contentLayout.addView(hintLabel, layoutParams);
        }

        // Added after the scroll view, so it is drawn over the rows while visible.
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

        loadingOverlay.setVisibility(GONE);

        // Sent straight through BleServiceClient rather than this class's sendCommand, so no
        // connection check, overlay or timeout applies. bleListener reacts only to 4101 and is
        // registered later in onStart, so it does nothing with the answer to 4117.
        BleServiceClient.getInstance(getContext()).sendCommand(4117, null);
    }

    /**
     * Removing timeoutTask keeps the timeout toast from appearing after the device has already
     * answered 4101.
     */
    private void hideLoading()
    {
        loadingOverlay.setVisibility(GONE);
        removeCallbacks(timeoutTask);
    }

    /**
     * When disconnected, this only shows a toast and leaves the dialog's changes to deviceInfo in
     * place. Otherwise it shows the overlay, sends the command, and arms the 5000 ms timeout.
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

    @Override
    public void onInit() {

    }

    /**
     * Writes both values into the row messages as decimal text, so 42 becomes "42". It runs after
     * setDeviceInfo and after each accepted edit, and needs deviceInfo to be set.
     */
    private void refreshValueItems() {
        firstValueItem.setMessage("" + deviceInfo.closerUnlockSensitivity);
        secondValueItem.setMessage("" + deviceInfo.closerLockSensitivity);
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
        // onStop removes this same listener instance, so 4101 answers are seen only between
        // onStart and onStop.
        BleServiceClient.getInstance(getContext()).addResponseListener(bleListener);
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending timeout so its toast and overlay change do not run after the page is
        // destroyed.
        removeCallbacks(timeoutTask);
    }

    @Override
    public void onStop() {
        BleServiceClient.getInstance(getContext()).removeResponseListener(bleListener);
        super.onStop();
    }

    /**
     * Stores the object and refreshes both rows at once.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;

        refreshValueItems();
    }

    /**
     * Runs 5000 ms after sendCommand unless hideLoading removed it. It shows a toast and hides the
     * overlay, but does not roll back the value already written to deviceInfo.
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
            // Only module 4353 is considered, and the status is never checked, so any answer to
            // 4101 closes the overlay.
            if(module != 4353) {
                return;
            }

            // Hide the overlay when the device answers the command sent from this page
            if(command == 4101) {
                hideLoading();
            }
        }
    };

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast requires an Activity context; any other context throws ClassCastException.
            if(v == backButton) {
                ((Activity)getContext()).onBackPressed();
            }
            else if(v == firstValueItem) {
                // The dialog holds one item, prefilled with the current unlock value as text and
                // set to numeric input.
                final InputPage page = new InputPage(getContext());
                page.setTitle(getResources().getString(R.string.qsrsz));
                page.setItemsFull(new String[]{deviceInfo.closerUnlockSensitivity+""}, null, null, new int[]{EditorInfo.TYPE_CLASS_NUMBER}, new int[]{3}, null);
                // The button set with setNegativeButton carries the ok label and applies the
                // value. The dialog stays open until the input passes the range check.
                page.setNegativeButton(getResources().getString(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int ret;
                        try {
                            ret = Integer.parseInt(page.getItemText(0));
                        } catch (NumberFormatException e) {
                            // Empty or non-numeric input is treated as out of range
                            ret = -1;
                        }
                        // Accepts 0 to 100 inclusive. For example, "150" gives 150 and "" gives
                        // -1; both are rejected with a toast and the dialog stays open, while "42"
                        // passes.
                        if(ret > 100 || ret < 0)
                            Toast.makeText(getContext(), getResources().getString(R.string.qsr0_100), Toast.LENGTH_SHORT).show();
                        else
                        {
                            // The payload always carries both values, unlock first and lock
                            // second, so editing one resends the other unchanged. With lock at 30,
                            // entering 42 sends {42, 30}. The 0..100 range fits in a signed byte
                            // without wrapping.
                            byte[] value = new byte[2];
                            value[0] = (byte) ret;
                            value[1] = (byte) deviceInfo.closerLockSensitivity;
                            // deviceInfo is updated and pushed before sending, so the stored and
                            // displayed value change even if the device never answers and the
                            // timeout fires.
                            deviceInfo.closerUnlockSensitivity = ret;
                            BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
                            sendCommand(4101, value);
                            refreshValueItems();
                            MainLayout.getInstance().removeOverlay(page);
                        }
                    }
                });
                // The button labelled cancel closes the dialog and leaves deviceInfo untouched.
                page.setPositiveButton(getResources().getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainLayout.getInstance().removeOverlay(page);
                    }
                });
                MainLayout.getInstance().showPage(page);
            }
            else if(v == secondValueItem) {
                // Same dialog as the first row, prefilled with the current lock value.
                final InputPage page = new InputPage(getContext());
                page.setTitle(getResources().getString(R.string.qsrsz));
                page.setItemsFull(new String[]{deviceInfo.closerLockSensitivity+""}, null, null, new int[]{EditorInfo.TYPE_CLASS_NUMBER}, new int[]{3}, null);
                page.setNegativeButton(getResources().getString(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int ret;
                        try {
                            ret = Integer.parseInt(page.getItemText(0));
                        } catch (NumberFormatException e) {
                            // Empty or non-numeric input is treated as out of range
                            ret = -1;
                        }
                        if(ret > 100 || ret < 0)
                            Toast.makeText(getContext(), getResources().getString(R.string.qsr0_100), Toast.LENGTH_SHORT).show();
                        else
                        {
                            // Same two-byte layout as the first dialog, with the new value in the
                            // second byte. With unlock at 42, entering 70 sends {42, 70}.
                            byte[] value = new byte[2];
                            value[0] = (byte) deviceInfo.closerUnlockSensitivity;
                            value[1] = (byte) ret;
                            deviceInfo.closerLockSensitivity = ret;
                            BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
                            sendCommand(4101, value);
                            refreshValueItems();
                            MainLayout.getInstance().removeOverlay(page);
                        }
                    }
                });
                // The button labelled cancel closes the dialog without sending anything.
                page.setPositiveButton(getResources().getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainLayout.getInstance().removeOverlay(page);
                    }
                });
                MainLayout.getInstance().showPage(page);
            }
        }
    };
}
