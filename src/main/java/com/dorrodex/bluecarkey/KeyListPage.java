/*
 * Shows the keys stored on a connected Bluetooth device as tappable rows, reading them from the
 * device one record at a time. Construction builds the views, shows a loading overlay, sends
 * command 4153 and arms an eight-second timeout. bleListener is registered in onStart and removed
 * in onStop; it parses each reply into deviceInfo.keys and asks for the next record with 4154
 * until a record says no more follows, then hides the overlay and rebuilds the rows. setDeviceInfo
 * must be called before replies arrive, since the listener writes into that object. Rows open a
 * detail page and the add buttons open a bind page, and both share the same DeviceInfo.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.netapi.DeviceKey;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;

import java.util.ArrayList;

public class KeyListPage extends BasePage {
    private RelativeLayout titleBar;
    private ImageButton backButton;
    private ImageButton addButton;
    private ScrollView scrollView;
    private LinearLayout listLayout;
    private LinearLayout emptyLayout;
    private TextView addKeyButton;
    private RelativeLayout loadingLayout;
    private TipView loadingView;

    private DeviceInfo deviceInfo;
    /**
     * Holds the rows from the latest refreshList; it is cleared and refilled each time, so it
     * matches listLayout.
     */
    private ArrayList<ArrowSettingItem> itemViews = new ArrayList<>();
    /**
     * Stays true until the first onStart, which then skips refreshList.
     */
    private boolean firstResume = true;
    /**
     * Runs if no final record arrives in time. It shows a toast and hides the overlay directly,
     * since this task is itself the pending callback. Keys read so far stay in deviceInfo.keys,
     * but the rows are not rebuilt.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.sbtxcsqcs));
            loadingLayout.setVisibility(View.GONE);
        }
    };

    public KeyListPage(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        setBackgroundColor(0xffebebeb);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
        titleBar = new RelativeLayout(context);
        // A generated id is needed because the scroll view and the loading overlay are placed
        // BELOW the title bar by id.
        titleBar.setId(ViewUtils.nextId());
        titleBar.setBackgroundColor(0xff0c1623);
        addView(titleBar, lp);

        lp = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView title = new TextView(getContext());
        title.setText(getResources().getString(R.string.wxaj));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setTextColor(0xffffffff);
        titleBar.addView(title, lp);

        lp = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.leftMargin = ViewUtils.scaleToScreenWidth(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal,
                R.drawable.framework_back_press);
        backButton.setOnClickListener(navClickListener);
        titleBar.addView(backButton, lp);

        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = ViewUtils.scaleToScreenWidth(30);
        addButton = new ImageButton(getContext());
        addButton.setBitmapResources(R.drawable.framework_add_btn_normal,
                R.drawable.framework_add_btn_press);
        addButton.setOnClickListener(navClickListener);
        titleBar.addView(addButton, lp);

        lp = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, titleBar.getId());
        scrollView = new ScrollView(context);
        addView(scrollView, lp);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView takes a single child, so listLayout holds every row.
        scrollView.addView(listLayout, flp);

        lp = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        emptyLayout = new LinearLayout(context);
        emptyLayout.setOrientation(LinearLayout.VERTICAL);
        addView(emptyLayout, lp);
        // Stays hidden until refreshList finds zero keys.
        emptyLayout.setVisibility(View.GONE);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = llp.rightMargin = ViewUtils.scaleToScreenWidth(50);
        TextView emptyMessage = new TextView(context);
        emptyMessage.setText(getResources().getString(R.string.qxtjykaj));
        emptyMessage.setTextColor(0xff333333);
        emptyMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        emptyMessage.setGravity(Gravity.CENTER_HORIZONTAL);
        emptyLayout.addView(emptyMessage, llp);

        llp = new LinearLayout.LayoutParams(
                ViewUtils.scaleToScreenWidth(300),
                ViewUtils.scaleToScreenWidth(80));
        llp.topMargin = ViewUtils.scaleToScreenWidth(60);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        addKeyButton = new TextView(context);
        addKeyButton.setText(getResources().getString(R.string.tjaj));
        addKeyButton.setGravity(Gravity.CENTER);
        addKeyButton.setTextColor(0xffffffff);
        addKeyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        GradientDrawable d0 = new GradientDrawable();
        d0.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
        d0.setColor(0xff333333);
        GradientDrawable d1 = new GradientDrawable();
        d1.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
        d1.setColor(0xff444444);
        addKeyButton.setBackground(ViewUtils.createSelector(context, d0, d1));
        addKeyButton.setOnClickListener(navClickListener);
        emptyLayout.addView(addKeyButton, llp);

        lp = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, titleBar.getId());
        loadingLayout = new RelativeLayout(context);
        loadingLayout.setBackgroundColor(0x60000000);
        // Added after the scroll view and the empty layout, so it draws on top of them and covers
        // everything under the title bar.
        addView(loadingLayout, lp);
        // Being clickable, it takes the taps that would otherwise reach rows or the add-key button
        // underneath while loading.
        loadingLayout.setClickable(true);
        lp = new RelativeLayout.LayoutParams(
                ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView = new TipView(context);
        loadingLayout.addView(loadingView, lp);

        // The first read starts at construction, but replies reach this page only once onStart has
        // registered bleListener.
        showLoading(getResources().getString(R.string.zzdqsj));
        BleServiceClient.getInstance(context).sendCommand(4153, null);
        // hideLoading cancels this when the last record arrives; otherwise timeoutTask fires after
        // 8000 ms.
        postDelayed(timeoutTask, 8000);
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
        // Cancelling here stops the timeout toast from appearing after a successful read.
        removeCallbacks(timeoutTask);
    }

    /**
     * Shows the overlay and arms a 5000 ms timeout only when connected; otherwise it shows a toast
     * and sends nothing.
     */
    private void sendCommand(int command, byte[] param) {
        if (BleServiceClient.getInstance(getContext()).isConnected()) {
            showLoading(getResources().getString(R.string.clz));
            BleServiceClient.getInstance(getContext()).sendCommand(command, param);
            postDelayed(timeoutTask, 5000);
        } else {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
        }
    }

    private void showLoading(String message) {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.setText(message);
    }

    /**
     * Needs setDeviceInfo to have been called. Rebuilds every row from deviceInfo.keys, so
     * calling it again never duplicates rows.
     */
    private void refreshList() {
        // With no keys only the visibility changes, so any old rows stay in listLayout, hidden.
        if (deviceInfo.keys.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            listLayout.removeAllViews();
            itemViews.clear();

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ViewUtils.scaleToScreenWidth(110));

            for (int i = 0; i < deviceInfo.keys.size(); i++) {
                DeviceKey key = deviceInfo.keys.get(i);

                // Each row gets its own params, 100 units tall, scaled to screen width.
                llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        ViewUtils.scaleToScreenWidth(100));
                ArrowSettingItem item = new ArrowSettingItem(getContext());
                item.setTitle(key.name);
                item.setTitleSize(17);
                item.setMessageTextSize(15);
                // The second line names the key's action, looked up from deviceInfo and key.index.
                item.setMessage(ViewUtils.getKeyActionName(getResources(), deviceInfo, key.index));
                item.setOnClickListener(itemClickListener);
                // The tag carries the DeviceKey that itemClickListener reads back on a tap.
                item.setTag(key);
                itemViews.add(item);
                listLayout.addView(item, llp);
            }
        }
    }

    @Override
    public void onInit() {
    }

    @Override
    public boolean handleBackPress() {
        // Returning false means this page does not handle the back press itself.
        return false;
    }

    @Override
    public void onStart() {
        // The first start skips this because the list is drawn once the initial response sequence
        // ends. Later starts redraw it, since pages opened from here can change
        // deviceInfo.keys.
        if (!firstResume) {
            refreshList();
        }
        firstResume = false;
        // Registering here and removing in onStop means records that arrive while the page is
        // stopped are not handled.
        BleServiceClient.getInstance(getContext()).addResponseListener(bleListener);
        super.onStart();
    }

    @Override
    public void onStop() {
        BleServiceClient.getInstance(getContext()).removeResponseListener(bleListener);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending timeout so no toast is shown after the page is gone.
        removeCallbacks(timeoutTask);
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
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    private BLECore.ResponseListener bleListener = new BLECore.ResponseListener() {
        @Override
        public void onCommandResult(int mainCmd, int subCmd, int resultCode, byte[] params) {
            // Only replies under main command 4353 with sub-command 4153 (first record) or 4154
            // (next record) are handled; all others are ignored.
            if (mainCmd == 4353 &&
                    (subCmd == 4153
                            || subCmd == 4154)) {
                // A reply shorter than two bytes has no flag and no index, so it is dropped
                // without requesting more or closing the overlay.
                if (params == null || params.length < 2) {
                    return;
                }

                // Byte 0 is the more-data flag, and only the value 1 means more. Byte 1 is the key
                // index, byte 2 gives key.code, and byte 3 gives both type and index.
                boolean moreData = params[0] == 1;
                byte index = params[1];

                // The first page of the key list starts a fresh list
                if (subCmd == 4153) {
                    // Clearing on 4153 keeps a repeated first request from duplicating keys
                    // already read.
                    deviceInfo.keys.clear();
                }
                // An index byte of -1 (0xFF), or a record shorter than 12 bytes, adds no key, but
                // its flag below still continues or ends the sequence.
                if (index != -1 && params.length >= 12) {
                    // Key name: up to 10 zero-terminated GB2312 bytes starting at offset 4
                    byte[] nameBuf = new byte[10];
                    int nameLength = 0;
                    // The loop stops at a zero byte, which is not counted, or at the end of
                    // params. For example, name bytes 'A','B',0 give a length of 2, and a 12-byte
                    // record with no zero yields 8 bytes, from offsets 4 to 11.
                    for (nameLength = 0; nameLength < 10 && nameLength + 4 < params.length; nameLength++) {
                        nameBuf[nameLength] = params[nameLength + 4];
                        if (nameBuf[nameLength] == 0) {
                            break;
                        }
                    }

                    DeviceKey key = new DeviceKey();
                    key.id = index;
                    key.code = params[2];
                    key.type = params[3];
                    key.index = params[3];
                    try {
                        key.name = new String(nameBuf, 0, nameLength, "gb2312");
                    } catch (Exception e) {

                    }
                    // An empty name becomes the default label plus index + 1, so index 0 shows as
                    // the label followed by 1.
                    if (key.name.length() == 0) {
                        key.name = getResources().getString(R.string.aj) +
                                (index + 1);
                    }
                    deviceInfo.keys.add(key);
                }
                // The last record ends the sequence: the overlay is closed, the timeout is
                // cancelled and the list is redrawn. Any other record asks for the next one.
                if (moreData == false) {
                    hideLoading();
                    refreshList();
                } else {
                    // The next record is requested only after this one is stored, so keys are
                    // appended in reply order.
                    BleServiceClient.getInstance(getContext()).
                            sendCommand(4154, null);
                }
            }
        }
    };

    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The back button goes through the activity's onBackPressed.
            if (v == backButton) {
                ((Activity)getContext()).onBackPressed();
            } else if (v == addKeyButton || v == addButton) {
                // Both add buttons open a bind page that shares this page's DeviceInfo object, so
                // the changes it makes to keys are seen by the next refreshList.
                BindKeyPage bindPage = new BindKeyPage(getContext());
                bindPage.setDeviceInfo(deviceInfo);
                MainLayout.getInstance().pushOverlay(bindPage, false);

            }
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the DeviceKey set in refreshList; a view without one does nothing.
            DeviceKey key = (DeviceKey)v.getTag();
            if (key != null) {
                KeyDetailPage detail = new KeyDetailPage(getContext());
                // The detail page works on the same DeviceInfo and key objects, not on copies made
                // here.
                detail.setKeyData(deviceInfo, key);
                MainLayout.getInstance().showPage(detail);
            }
        }
    };
}
