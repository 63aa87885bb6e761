/*
 * Builds, in code, a settings screen for wireless keys: a title bar with a back button, a
 * scrolling column with an on/off switch, a pairing block, a distance-threshold picker and a
 * key-list entry, and a translucent loading overlay on top. setDeviceInfo must be called after
 * construction. It stores the DeviceInfo and syncs the switch, the visibility of the dependent
 * rows, the threshold label and the pair button from it. User actions go through one click
 * listener, which edits deviceInfo, saves it through BleServiceClient and sends a BLE command via
 * sendCommand. sendCommand shows the overlay and arms a 5-second timeout. A matching reply in
 * bleListener, registered in onStart and removed in onStop, hides the overlay and cancels the
 * timeout; otherwise the timeout hides it with a toast.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;
import com.dorrodex.ctrls.TipView;

public class CarKeySettingsPage2 extends BasePage {
    private RelativeLayout titleBar;
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private ImageButton backButton;
    private ArrowSettingItem keySwitchItem;
    /**
     * Holds the alert icon, the tip text and the pair and settings buttons. It starts hidden and
     * is shown only through setRKeyEnabled.
     */
    private LinearLayout pairingLayout;
    private TextView tipText;
    private TextView pairButton;
    private TextView settingsButton;
    private ArrowSettingItem choiceItem;
    private ArrowSettingItem manageItem;
    /**
     * Covers everything below the title bar while a command is pending. It is clickable, so taps
     * do not reach the rows beneath it, while the back button in the title bar stays usable.
     */
    private RelativeLayout loadingOverlay;
    private TipView loadingView;

    /**
     * Null until setDeviceInfo is called. The click handlers, updateChoiceText and
     * updatePairButton all dereference it, so setDeviceInfo must run before the user interacts.
     * The same object is edited in place, saved through BleServiceClient.setDeviceInfo and handed
     * to KeyListPage.
     */
    private DeviceInfo deviceInfo;

    /**
     * The back, key-down, key-up and activity-result hooks all return false, so this page consumes
     * none of those events.
     */
    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onInit() {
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
     * Runs 5000 ms after sendCommand unless hideLoading removed it first. It then hides the
     * overlay directly and shows a toast, so the page never stays blocked when no matching reply
     * comes.
     */
    private Runnable timeoutTask=new Runnable() {
        @Override
        public void run() {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.sbtxcsqcs));
            loadingOverlay.setVisibility(View.GONE);
        }
    };

    @Override
    public boolean onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onStart() {
        // The listener lives only between onStart and onStop, so replies are handled only while
        // the page is started.
        BleServiceClient.getInstance(getContext()).addResponseListener(bleListener);
        super.onStart();
    }

    private BLECore.ResponseListener bleListener=new BLECore.ResponseListener() {

        @Override
        public void onCommandResult(int category, int command, int result, byte[] payload) {
            // Only replies in category 4353 concern this page; every other category is ignored.
            if(category!=4353)
                return;

            // Command responses that end the loading state
            if (command == 4160
                    || command == 4159
                    || command == 4117
                    || command == 4115) {
                // hideLoading also removes the pending timeoutTask, so the timeout toast does not
                // appear after a reply has arrived.
                hideLoading();

                // 4117 is the request sent with a null parameter at the end of initViews. Its
                // reply refreshes deviceInfo and the pair button label. deviceInfo must already be
                // set by setDeviceInfo by then, because updatePairButton reads
                // deviceInfo.paired.
                if(command== 4117) {
                    BleServiceClient.getInstance(getContext()).loadDeviceInfo(deviceInfo);
                    updatePairButton();
                }

                // Handled like the 4117 reply, plus a short toast.
                if(command== 4115) {
                    BleServiceClient.getInstance(getContext()).loadDeviceInfo(deviceInfo);
                    updatePairButton();
                    Toast.makeText(getContext(),getResources().getString(R.string.sbpdcg),Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Drops any pending timeoutTask, so it cannot touch the overlay after the page is
        // destroyed.
        removeCallbacks(timeoutTask);
    }

    @Override
    public void onStop() {
        BleServiceClient.getInstance(getContext()).removeResponseListener(bleListener);
        super.onStop();
    }

    /**
     * removeCallbacks drops every pending post of timeoutTask, including several queued by
     * repeated sendCommand calls.
     */
    private void hideLoading() {
        loadingOverlay.setVisibility(GONE);
        removeCallbacks(timeoutTask);
    }

    /**
     * Sends only when connected: the overlay is shown first, then the command goes out, then the
     * 5000 ms timeout is armed. When not connected, nothing is sent and no overlay appears, only a
     * toast, and the calling code still updates deviceInfo on its own.
     */
    private void sendCommand(int command, byte[] parameter) {
        if (BleServiceClient.getInstance(getContext()).isConnected()) {
            showLoading(getResources().getString(R.string.clz));
            BleServiceClient.getInstance(getContext()).sendCommand(command, parameter);
            postDelayed(timeoutTask, 5000);
        } else {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
        }
    }

    private void showLoading(String str) {
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingView.setText(str);
    }

    /**
     * The field is assigned first because updateChoiceText and updatePairButton read the field,
     * not the parameter. A null argument throws NullPointerException at the first field read.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo=deviceInfo;
        setRKeyEnabled(deviceInfo.wirelessKeysEnabled);
        keySwitchItem.setSwitch(deviceInfo.wirelessKeysEnabled);
        updateChoiceText();
        updatePairButton();
    }

    /**
     * One listener serves every clickable view and dispatches by identity. A view that matches no
     * branch does nothing.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast assumes the page's context is an Activity; any other context throws
            // ClassCastException here.
            if (v == backButton) {
                ((Activity) getContext()).onBackPressed();
            } else if (v == keySwitchItem) {
                // The command carries the switch's current state: 0 for off, 1 for on. wirelessKeysEnabled
                // mirrors it and is saved locally right away, without waiting for a reply.
                if (!keySwitchItem.getSwitch()) {
                    sendCommand(4159,
                            new byte[]{(byte) 0});
                    deviceInfo.wirelessKeysEnabled = false;
                } else {
                    sendCommand(4159,
                            new byte[]{(byte) 1});
                    deviceInfo.wirelessKeysEnabled = true;
                }
                // This runs whether or not sendCommand actually sent, since sendCommand only shows
                // a toast when disconnected. The local state and the dependent rows therefore
                // follow the switch either way.
                BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
                setRKeyEnabled(deviceInfo.wirelessKeysEnabled);
            } else if (v == choiceItem) {
                // A new choice page is built on each click and removed after a pick. Its five
                // items are in the same order as the distance values assigned below.
                final ChoicePage choicePage = new ChoicePage(getContext());
                choicePage.setSingleChoiceItems(new String[]{getResources().getString(R.string.jj),
                                getResources().getString(R.string.j),
                                getResources().getString(R.string.z),
                                getResources().getString(R.string.y),
                                getResources().getString(R.string.jy)},
                        -1, new ChoicePage.OnItemClickListener() {
                            @Override
                            public void onItemClick(View v, int position) {
                                byte[] parameter=new byte[1];
                                // Positions 0 to 4 map to 60, 70, 80, 90 and 100, each the lower
                                // bound of a range in updateChoiceText, so the label matches the
                                // pick. For example, position 2 stores 80, and 80 falls in [80,
                                // 90), giving R.string.z, the third item. Any other position
                                // stores 0, which updateChoiceText shows as the first item.
                                switch (position) {
                                    case 0:
                                        parameter[0]=60;
                                        break;
                                    case 1:
                                        parameter[0]=70;
                                        break;
                                    case 2:
                                        parameter[0]=80;
                                        break;
                                    case 3:
                                        parameter[0]=90;
                                        break;
                                    case 4:
                                        parameter[0]=100;
                                        break;
                                    default:
                                        parameter[0]=0;
                                        break;
                                }
                                // The field is set before updateChoiceText runs, because that
                                // method reads it. Like the switch, the value is saved locally
                                // before any reply arrives.
                                deviceInfo.wirelessKeyDistance = parameter[0];
                                BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);

                                sendCommand(4160,parameter);
                                updateChoiceText();
                                MainLayout.getInstance().removeOverlay(choicePage);
                            }
                        });
                choicePage.setTitle(getResources().getString(R.string.kjqyjl));
                choicePage.setCanceledOnTouchOutside(false);
                MainLayout.getInstance().pushOverlay(choicePage, false);
            } else if(v==pairButton) {
                // On this page the button label changes only through setDeviceInfo or a 4117 or
                // 4115 reply, never directly from this click.
                BleServiceClient.getInstance(getContext()).createBond();
            } else if(v==settingsButton) {
                BasePage p2=new SettingPage(getContext());
                MainLayout.getInstance().showPage(p2);
            } else if(v==manageItem) {
                // The key list page receives this page's deviceInfo object rather than reloading
                // it.
                KeyListPage p2=new KeyListPage(getContext());
                p2.setDeviceInfo(deviceInfo);
                MainLayout.getInstance().showPage(p2);
            }
        }
    };

    /**
     * While paired, both selector states use the same grey, so the button shows no pressed
     * feedback. Otherwise the pressed state is slightly lighter than the normal state.
     */
    private void updatePairButton() {
        if (deviceInfo.paired) {
            pairButton.setText(getResources().getString(R.string.ypd));
            pairButton.setTextColor(Color.WHITE);

            // The 45-unit corner radius and these colours match the pair button as first built in
            // initViews.
            GradientDrawable shape=new GradientDrawable();
            shape.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
            shape.setColor(0xff999999);

            GradientDrawable shape2=new GradientDrawable();
            shape2.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
            shape2.setColor(0xff999999);

            pairButton.setBackground(ViewUtils.createSelector(getContext(), shape, shape2));
        }
        else{
            pairButton.setText(getResources().getString(R.string.fqpd));
            pairButton.setTextColor(Color.WHITE);

            GradientDrawable shape=new GradientDrawable();
            shape.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
            shape.setColor(0xff333333);

            GradientDrawable shape2=new GradientDrawable();
            shape2.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
            shape2.setColor(0xff444444);

            pairButton.setBackground(ViewUtils.createSelector(getContext(), shape, shape2));
        }
    }

    /**
     * Picks a label by range: below 70, [70, 80), [80, 90), [90, 100), and 100 or more. Every int
     * falls in exactly one range, so str is always replaced; for example, 95 gives R.string.y, and
     * 0 or any negative value gives R.string.jj.
     */
    private void updateChoiceText() {
        String str="";
        int c=deviceInfo.wirelessKeyDistance;
        if(c<70) {
            str=getResources().getString(R.string.jj);
        }
        else if(c>=70&&c<80) {
            str=getResources().getString(R.string.j);
        }
        else if(c>=80&&c<90) {
            str=getResources().getString(R.string.z);
        }
        else if(c>=90&&c<100) {
            str=getResources().getString(R.string.y);
        }
        else if(c>=100) {
            str=getResources().getString(R.string.jy);
        }

        choiceItem.setMessage(str);
    }

    /**
     * The threshold item, the key list item and the pairing block are shown or hidden together,
     * driven by wirelessKeysEnabled.
     */
    private void setRKeyEnabled(boolean enabled) {
        choiceItem.setVisibility(enabled?VISIBLE:GONE);
        manageItem.setVisibility(enabled?VISIBLE:GONE);

        pairingLayout.setVisibility(enabled?VISIBLE:GONE);
    }

    /**
     * All views are built at once here, while deviceInfo stays null until setDeviceInfo.
     */
    public CarKeySettingsPage2(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Direct children are added in drawing order: title bar, scroll view, then the loading overlay
     * last, so the overlay sits above the scrolled content.
     */
    private void initViews(Context context) {
        setBackgroundColor(0xffebebeb);

        LayoutParams relativeLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
        titleBar=new RelativeLayout(context);
        // The generated id lets the scroll view and the overlay be placed BELOW the title bar.
        titleBar.setId(ViewUtils.nextId());
        titleBar.setBackgroundColor(0xff020a12);
        addView(titleBar, relativeLayoutParams);

        relativeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView title=new TextView(getContext());
        title.setText(getResources().getString(R.string.wxajsz));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setTextColor(Color.WHITE);
        titleBar.addView(title, relativeLayoutParams);

        relativeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams.leftMargin = ViewUtils.scaleToScreenWidth(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal,R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        titleBar.addView(backButton, relativeLayoutParams);


        relativeLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        relativeLayoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        scrollView=new ScrollView(context);
        addView(scrollView, relativeLayoutParams);

        FrameLayout.LayoutParams scrollLayoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        contentLayout=new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout,scrollLayoutParams);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        keySwitchItem=new ArrowSettingItem(context);
        keySwitchItem.setTitle(getResources().getString(R.string.qywxaj));
        keySwitchItem.setOnClickListener(clickListener);
        keySwitchItem.setSwitchMode(true);
        contentLayout.addView(keySwitchItem, linearLayoutParams);


        linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.topMargin=ViewUtils.scaleToScreenWidth(30);
        linearLayoutParams.gravity=Gravity.CENTER_HORIZONTAL;
        pairingLayout=new LinearLayout(getContext());
        pairingLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(pairingLayout, linearLayoutParams);
        // Hidden until setRKeyEnabled(true) runs.
        pairingLayout.setVisibility(View.GONE);

        linearLayoutParams = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(30), ViewUtils.scaleToScreenWidth(30));
        linearLayoutParams.gravity=Gravity.CENTER_HORIZONTAL;
        View icon=new View(context);
        icon.setBackgroundResource(R.drawable.alert);
        pairingLayout.addView(icon, linearLayoutParams);

        linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.topMargin=ViewUtils.scaleToScreenWidth(5);
        linearLayoutParams.leftMargin=ViewUtils.scaleToScreenWidth(50);
        linearLayoutParams.rightMargin=ViewUtils.scaleToScreenWidth(50);
        linearLayoutParams.gravity=Gravity.CENTER_HORIZONTAL;
        tipText=new TextView(context);
        tipText.setText(getResources().getString(R.string.kqwxaj));
        tipText.setTextColor(0xff999999);
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tipText.setGravity(Gravity.LEFT);
        pairingLayout.addView(tipText, linearLayoutParams);

        // The pair and settings buttons sit side by side in a horizontal row centred in the
        // pairing block, both 70 scaled units tall.
        LinearLayout.LayoutParams twoButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.scaleToScreenWidth(70));
        twoButtonParams.topMargin=ViewUtils.scaleToScreenWidth(30);
        twoButtonParams.gravity=Gravity.CENTER_HORIZONTAL;

        LinearLayout twoButtonLayout=new LinearLayout(getContext());
        twoButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        pairingLayout.addView(twoButtonLayout,twoButtonParams);

        LinearLayout.LayoutParams oneButtonParams=new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(200),ViewUtils.scaleToScreenWidth(70));
        pairButton=new TextView(context);
        // Starts with the unpaired label and colours; updatePairButton later replaces both from
        // deviceInfo.paired.
        pairButton.setText(getResources().getString(R.string.fqpd));
        pairButton.setGravity(Gravity.CENTER);
        pairButton.setTextColor(Color.WHITE);
        pairButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
        shape.setColor(0xff333333);
        GradientDrawable shape2 = new GradientDrawable();
        shape2.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
        shape2.setColor(0xff444444);
        pairButton.setBackground(ViewUtils.createSelector(context, shape, shape2));
        pairButton.setOnClickListener(clickListener);
        twoButtonLayout.addView(pairButton,oneButtonParams);

        oneButtonParams=new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240),ViewUtils.scaleToScreenWidth(70));
        oneButtonParams.leftMargin=ViewUtils.scaleToScreenWidth(30);
        // In English the second button is widened from 240 to 340 scaled units.
        if(ViewUtils.isEnglishLocale(context)) {
            oneButtonParams.width=ViewUtils.scaleToScreenWidth(340);
        }
        settingsButton=new TextView(context);
        settingsButton.setText(getResources().getString(R.string.szhtyx));
        settingsButton.setGravity(Gravity.CENTER);
        settingsButton.setTextColor(Color.WHITE);
        settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        shape = new GradientDrawable();
        shape.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
        shape.setColor(0xff333333);
        shape2 = new GradientDrawable();
        shape2.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
        shape2.setColor(0xff444444);
        settingsButton.setBackground(ViewUtils.createSelector(context, shape, shape2));
        settingsButton.setOnClickListener(clickListener);
        twoButtonLayout.addView(settingsButton,oneButtonParams);

        // The threshold and key list rows start visible here. setDeviceInfo then sets their
        // visibility, and that of the pairing block, from wirelessKeysEnabled.
        linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        linearLayoutParams.topMargin=ViewUtils.scaleToScreenWidth(50);
        choiceItem=new ArrowSettingItem(context);
        choiceItem.setTitle(getResources().getString(R.string.kjqyjl));
        choiceItem.setOnClickListener(clickListener);
        contentLayout.addView(choiceItem, linearLayoutParams);

        linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
        manageItem=new ArrowSettingItem(context);
        manageItem.setTitle(getResources().getString(R.string.wxajgl));
        manageItem.setOnClickListener(clickListener);
        contentLayout.addView(manageItem, linearLayoutParams);


        relativeLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        relativeLayoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        loadingOverlay = new RelativeLayout(context);
        // 0x60000000 is black with alpha 0x60, that is 96 of 255, so the rows show through dimmed.
        loadingOverlay.setBackgroundColor(0x60000000);
        addView(loadingOverlay, relativeLayoutParams);
        loadingOverlay.setClickable(true);

        relativeLayoutParams = new LayoutParams(ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        loadingView=new TipView(context);
        loadingOverlay.addView(loadingView,relativeLayoutParams);
        // Starts hidden; showLoading and hideLoading toggle it.
        loadingOverlay.setVisibility(View.GONE);

        // Sent directly rather than through sendCommand, so there is no isConnected check, no
        // overlay and no timeout for this request.
        BleServiceClient.getInstance(getContext()).sendCommand(4117,null);
    }
}
