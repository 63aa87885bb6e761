/*
 * Shows a page that gets a share link for a bound device. The user picks a duration, the page asks
 * a web service for a link, and the link can then be copied or sent to another app. bindDevice
 * either shows a link passed in or starts a request. requestShareKey runs createShareUrl on a
 * worker thread and posts the result back to the UI thread. keyRequest carries state between
 * requests: versionCode is the duration in hours, versionName the key id the server returned, and
 * url a link supplied through bindDevice. The content layout is hidden whenever StatusTips reports
 * itself visible.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.StatusTips;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.netapi.UpdateInfo;
import com.dorrodex.utils.HttpHelper;
import com.dorrodex.utils.JsonHelper;
import com.dorrodex.utils.ViewUtils;

import java.util.ArrayList;

public class ShareKeyPage extends BasePage {
    private RelativeLayout titleBar;
    private ImageButton backButton;

    private ScrollView scrollView;
    private LinearLayout contentLayout;

    private LinearLayout daysLayout;
    private TextView dayCountText;
    private TextView unitText;

    private TextView keyText;
    private TextView copyButton;

    private TextView shareButton;

    private StatusTips statusTips;

    /**
     * Set by bindDevice. Until then, or while its model, serial number or token is empty,
     * requestShareKey shows an error text instead of calling the server.
     */
    private DeviceInfo deviceInfo;

    /**
     * Used only as a holder: versionCode defaults to 24 (set in initViews), versionName keeps the
     * last key_id, and url is read in bindDevice. bindDevice may replace this object with the
     * caller's.
     */
    private UpdateInfo keyRequest = new UpdateInfo();

    /**
     * Runs on the worker thread started by requestShareKey, so it must not touch views. It returns
     * the url field of the JSON reply only when key_id is also present; a null reply or a null
     * key_id gives null, which the caller shows as a network failure.
     */
    private String createShareUrl(int expire){
        String serialNumber = deviceInfo.serialNumber;
        if (serialNumber != null && serialNumber.length() > 0){
            // reverse the order of the six colon-separated parts
            String[] serialNumbers = serialNumber.split(":");
            // For example "AA:BB:CC:DD:EE:FF" becomes "FFEEDDCCBBAA" with the colons dropped; a
            // value with any other number of parts is sent unchanged, colons included.
            if (serialNumbers.length == 6){
                serialNumber = serialNumbers[5] + serialNumbers[4] + serialNumbers[3] + serialNumbers[2] + serialNumbers[1] + serialNumbers[0];
            }
        }
        HttpHelper http = new HttpHelper();
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        // ei carries the duration in hours, for example 48 for two days.
        params.add(new Pair<String, String>("ei", expire + ""));
        params.add(new Pair<String, String>("dn", deviceInfo.model));
        params.add(new Pair<String, String>("da", serialNumber));
        params.add(new Pair<String, String>("dt", deviceInfo.md5Token));

        // After the first reply with a key_id, versionName holds it, so each later request from
        // this page, whether for a new duration or a retry, sends it back as ki.
        if (keyRequest.versionName != null) {
            params.add(new Pair<String, String>("ki", keyRequest.versionName));
        }

        String result = http.requestNoCookie("https://iot.sharehost.example/car/createsharekeyv2.php", "POST", params, null, true, null);
        if (result != null){
            String keyId = null;
            JsonHelper json = new JsonHelper(result);
            keyId = json.getString("key_id");
            // versionName is written here on the worker thread, and it is updated even if the
            // reply has no url.
            if (keyId != null)
                keyRequest.versionName = keyId;
            String url = json.getString("url");
            if (keyId != null){
                return url;
            }
        }

        return null;
    }

    /**
     * Values under 24 are shown as they are with the xs unit string. Larger values use integer
     * division by 24, so 72 shows "3" with the day unit and 18 shows "18" with xs.
     */
    private void updateDurationText(){
        if (keyRequest.versionCode < 24) {
            dayCountText.setText(keyRequest.versionCode + "");
            unitText.setText(getResources().getString(R.string.xs));
        }else{
            dayCountText.setText((keyRequest.versionCode/24) + "");
            unitText.setText(getResources().getString(R.string.day));
        }
    }

    /**
     * The device fields are checked before any thread starts, so a page with no usable device
     * never calls the server.
     */
    private void requestShareKey(){
        if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.model) || TextUtils.isEmpty(deviceInfo.serialNumber) || TextUtils.isEmpty(deviceInfo.md5Token)){
            statusTips.showText(getResources().getString(R.string.wljgsb));
            return;
        }
        statusTips.showRetry();
        // The network call runs off the UI thread, and post hands the result back to the UI
        // thread, where the views are changed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String url = createShareUrl(keyRequest.versionCode);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A null url leaves keyText holding whatever it showed before and switches
                        // the status view to its no-network state.
                        if (url != null){
                            statusTips.hide();
                            keyText.setText(url);
                        }else {
                            statusTips.showNoNetwork();
                        }
                    }
                });
            }
        }).start();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast needs the page to have been built with an Activity context.
            if (view == backButton){
                ((Activity)getContext()).onBackPressed();
            }else if (view == daysLayout){
                // The 21 entries are six hour values (1, 2, 4, 8, 12, 18) and then 1 to 15 days;
                // their order must match the option-to-hours mapping in the listener.
                ChoicePage choicePage = new ChoicePage(getContext());
                ArrayList<String> strList = new ArrayList<>();
                strList.add("1" + getResources().getString(R.string.xs));
                strList.add("2" + getResources().getString(R.string.xs));
                strList.add("4" + getResources().getString(R.string.xs));
                strList.add("8" + getResources().getString(R.string.xs));
                strList.add("12" + getResources().getString(R.string.xs));
                strList.add("18" + getResources().getString(R.string.xs));
                for (int i = 1; i <= 15; i++) {
                    strList.add(i + getResources().getString(R.string.day));
                }
                choicePage.setSingleChoiceItems(strList.toArray(new String[strList.size()]), -1, new ChoicePage.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int option) {
                        // the first six options are hours, the rest are days
                        if (option == 0)
                            keyRequest.versionCode = 1;
                        else if (option == 1)
                            keyRequest.versionCode = 2;
                        else if (option == 2)
                            keyRequest.versionCode = 4;
                        else if (option == 3)
                            keyRequest.versionCode = 8;
                        else if (option == 4)
                            keyRequest.versionCode = 12;
                        else if (option == 5)
                            keyRequest.versionCode = 18;
                        else
                            keyRequest.versionCode = (option - 5) * 24;
                        // Option 6 gives (6 - 5) * 24 = 24 hours and option 20 gives 360, the
                        // fifteenth day. The label is refreshed first so it matches the duration
                        // about to be sent.
                        updateDurationText();

                        // Every choice calls requestShareKey again with the new versionCode and
                        // any stored key id, even when the same entry is picked twice.
                        requestShareKey();
                        MainLayout.getInstance().removeOverlay(choicePage);
                    }
                });
                choicePage.setTitle(getResources().getString(R.string.xzsqts));
                choicePage.setCanceledOnTouchOutside(false);

                MainLayout.getInstance().pushOverlay(choicePage, false);
            }else if (view == copyButton){
                // Gets a handle to the clipboard service.
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
// Creates a new text clip to put on the clipboard
                ClipData clip = ClipData.newPlainText(null, keyText.getText());
// Set the clipboard's primary clip.
                clipboard.setPrimaryClip(clip);
                // Copies whatever keyText holds at the moment, which may still be empty if no link
                // has arrived yet.
                Toast.makeText(getContext(), getResources().getString(R.string.yfzlj), Toast.LENGTH_SHORT).show();
            }else if (view == shareButton){
                // Sends the link as plain text through ACTION_SEND; the + "" turns the
                // CharSequence into a String.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, keyText.getText() + "");
                sendIntent.setType("text/plain");
                getContext().startActivity(sendIntent);
            }
        }
    };

    /**
     * All views are built here, and nothing is requested until bindDevice is called.
     */
    public ShareKeyPage(Context context) {
        super(context);
        initViews(context);
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onInit() {

    }

    @Override
    public void onDestroy() {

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
     * Call after construction. With a keyRequest, its duration and url are shown as given and no
     * request is made; with null, a new key is requested using the default of 24 hours.
     */
    public void bindDevice(DeviceInfo deviceInfo, UpdateInfo keyRequest){
        this.deviceInfo = deviceInfo;
        if (keyRequest != null){
            this.keyRequest = keyRequest;
            updateDurationText();
            keyText.setText(this.keyRequest.url);
        }else{
            requestShareKey();
        }
    }


    private void initViews(Context context){
        setBackgroundColor(0xFFEBEBEB);
        // Set before updateDurationText runs further down, so the page first shows 1 with the day
        // unit.
        keyRequest.versionCode = 24;
        //title bar
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, ViewUtils.scaleToScreenHeight(100));
        titleBar = new RelativeLayout(context);
        titleBar.setId(ViewUtils.nextId());
        titleBar.setBackgroundColor(0xFF020A12);
        addView(titleBar, params);

        // -2 is WRAP_CONTENT, and the -1 used for the title bar is MATCH_PARENT.
        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView titleText = new TextView(getContext());
        titleText.setText(getResources().getString(R.string.lssqkc));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleText.setTextColor(0xFFFFFFFF);
        titleBar.addView(titleText, params);

        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = ViewUtils.scaleToScreenWidth(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        titleBar.addView(backButton, params);

        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Centred in the page, it stacks the duration row, the link box and the buttons;
        // statusTips is centred in the same place.
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, params);

        LinearLayout.LayoutParams daysParams = new LinearLayout.LayoutParams(-2, -2);
        daysParams.gravity = Gravity.CENTER_HORIZONTAL;
        daysLayout = new LinearLayout(getContext());
        daysLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The whole row, not only the arrow, opens the duration picker.
        daysLayout.setOnClickListener(clickListener);
        contentLayout.addView(daysLayout, daysParams);
        //Days Text
        daysParams = new LinearLayout.LayoutParams(-2, -2);
        daysParams.gravity = Gravity.CENTER_VERTICAL;
        TextView textView = new TextView(getContext());
        textView.setTextColor(0xFF000000);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getResources().getString(R.string.sqsj));
        daysLayout.addView(textView, daysParams);

        daysParams = new LinearLayout.LayoutParams(-2, -2);
        daysParams.gravity = Gravity.CENTER_VERTICAL;
        daysParams.leftMargin = ViewUtils.scaleToScreenWidth(10);
        dayCountText = new TextView(getContext());
        dayCountText.setTextColor(0xFFFF6600);
        dayCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        dayCountText.setGravity(Gravity.CENTER);
        daysLayout.addView(dayCountText, daysParams);

        daysParams = new LinearLayout.LayoutParams(-2, -2);
        daysParams.gravity = Gravity.CENTER_VERTICAL;
        daysParams.leftMargin = ViewUtils.scaleToScreenWidth(10);
        unitText = new TextView(getContext());
        unitText.setTextColor(0xFF000000);
        unitText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        unitText.setGravity(Gravity.CENTER);
        unitText.setText(getResources().getString(R.string.day));
        daysLayout.addView(unitText, daysParams);
        // This must come after dayCountText and unitText are created, or it would use null views.
        updateDurationText();

        daysParams = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(15), ViewUtils.scaleToScreenWidth(30));
        daysParams.leftMargin = ViewUtils.scaleToScreenWidth(20);
        daysParams.gravity = Gravity.CENTER_VERTICAL;
        View arrow = new View(getContext());
        arrow.setBackgroundResource(R.drawable.sharekey_arrow);
        daysLayout.addView(arrow, daysParams);

        daysParams = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(600), ViewUtils.scaleToScreenWidth(100));
        daysParams.gravity = Gravity.CENTER_HORIZONTAL;
        daysParams.topMargin = ViewUtils.scaleToScreenWidth(40);
        keyText = new TextView(getContext());
        keyText.setPadding(ViewUtils.scaleToScreenWidth(20), ViewUtils.scaleToScreenWidth(5), ViewUtils.scaleToScreenWidth(20), ViewUtils.scaleToScreenWidth(5));
        keyText.setTextColor(0xFF333333);
        keyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        keyText.setGravity(Gravity.CENTER_VERTICAL);
        // Long links are cut with an ellipsis on screen only, while copy and share read the full
        // text.
        keyText.setSingleLine();
        keyText.setEllipsize(TextUtils.TruncateAt.END);
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(0xFFFFFFFF);
        bgDrawable.setStroke(1, 0xFFCCCCCC);
        bgDrawable.setCornerRadius(ViewUtils.scaleToScreenWidth(5));
        keyText.setBackground(bgDrawable);
        contentLayout.addView(keyText, daysParams);

        daysParams = new LinearLayout.LayoutParams(-2, -2);
        daysParams.gravity = Gravity.CENTER_HORIZONTAL;
        daysParams.topMargin = ViewUtils.scaleToScreenWidth(60);
        LinearLayout buttonLayout = new LinearLayout(getContext());
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(buttonLayout, daysParams);
        daysParams = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(200), ViewUtils.scaleToScreenWidth(80));
        copyButton = new TextView(context);
        copyButton.setText(getResources().getString(R.string.fzlj));
        copyButton.setGravity(Gravity.CENTER);
        copyButton.setTextColor(0xFF000000);
        copyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        GradientDrawable gd1 = new GradientDrawable();
        gd1.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
        gd1.setColor(0xFFFFFFFF);
        GradientDrawable gd2 = new GradientDrawable();
        gd2.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
        gd2.setColor(0xFFF0F0F0);
        // Two rounded backgrounds that differ only in fill colour are combined by
        // ViewUtils.createSelector; the share button builds its own pair.
        copyButton.setBackground(ViewUtils.createSelector(context, gd1, gd2));
        copyButton.setOnClickListener(clickListener);
        buttonLayout.addView(copyButton, daysParams);
        shareButton = new TextView(context);
        shareButton.setText(getResources().getString(R.string.fxlj));
        shareButton.setGravity(Gravity.CENTER);
        shareButton.setTextColor(0xFF000000);
        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        gd1 = new GradientDrawable();
        gd1.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
        gd1.setColor(0xFFFFFFFF);
        gd2 = new GradientDrawable();
        gd2.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
        gd2.setColor(0xFFF0F0F0);
        shareButton.setBackground(ViewUtils.createSelector(context, gd1, gd2));
        shareButton.setOnClickListener(clickListener);
        // A new params object is needed here because the previous one is attached to copyButton,
        // and giving it this margin would shift the copy button too.
        daysParams = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(200), ViewUtils.scaleToScreenWidth(80));
        daysParams.leftMargin = ViewUtils.scaleToScreenWidth(40);
        buttonLayout.addView(shareButton, daysParams);

        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Added after contentLayout, so it is drawn on top of it in this RelativeLayout.
        statusTips = new StatusTips(getContext());
        addView(statusTips, params);
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean visible) {
                // While the status view is showing, GONE removes the link and buttons from the
                // layout entirely.
                contentLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        });
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                // A retry repeats the request with the current duration and the stored key id.
                requestShareKey();
            }
        });
        // Called after both listeners are set, so if hiding reports a visibility change, the
        // content layout is made visible too.
        statusTips.hide();


    }
}
