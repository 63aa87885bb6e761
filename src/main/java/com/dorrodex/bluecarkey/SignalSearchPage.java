/*
 * Shows a car-finding screen that polls the Bluetooth client's averaged RSSI every 300 ms and
 * turns it into a number, a coloured message and a bar. initViews builds the header, number, bar
 * and status text, then starts refreshTask, which calls refreshSignal and reposts itself.
 * refreshSignal keeps the first nonzero reading as the bar's base and tracks the highest reading
 * as the peak. It compares each new reading with that peak to choose between the "closer" and
 * "farther" messages. SignalBarView maps the base, peak and current values onto its width.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.ViewUtils;

/**
 * 本类声明：蓝牙信号寻车页面
 */
public class SignalSearchPage extends BasePage {

    private RelativeLayout headerLayout;
    private ImageButton backButton;
    private LinearLayout contentLayout;
    private TextView strengthText, statusText;
    private FrameLayout barContainer;
    private SignalBarView signalBar;
    private TextView tipText;

    /**
     * Singleton client that each refresh asks for link state and the averaged RSSI.
     */
    private BleServiceClient bleManager;

    /**
     * Highest reading seen so far; each new reading is compared with it to choose the status
     * message.
     */
    private int maxSignal = 0;
    /**
     * Stays zero until the first nonzero reading arrives, then holds that reading; refreshSignal
     * uses it only to tell whether that first reading has been taken.
     */
    private int initialized = 0;
    /**
     * Holds the most recent reading, written at the moment it is shown in strengthText.
     */
    private int lastSignal = 0;

    public SignalSearchPage(Context context) {
        super(context);
        initViews(context);
    }

    @Override
    public void onInit() {
    }

    private void initViews(Context context) {
        setBackgroundColor(0xFFEBEBEB);
        bleManager = BleServiceClient.getInstance(getContext());

        RelativeLayout.LayoutParams headerParam = new RelativeLayout.LayoutParams(-1,
                ViewUtils.scaleToScreenHeight(100));
        headerLayout = new RelativeLayout(context);
        headerLayout.setId(ViewUtils.nextId());
        headerLayout.setBackgroundColor(0xFF020A12);
        addView(headerLayout, headerParam);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-2, -2);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView view = new TextView(getContext());
        view.setText("蓝牙信号寻车");
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        view.setTextColor(Color.WHITE);
        headerLayout.addView(view, titleParams);

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(-2, -2);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backParams.leftMargin = ViewUtils.scaleToScreenWidth(13);

        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal,
                R.drawable.framework_back_press);
        backButton.setOnClickListener(backClickListener);
        headerLayout.addView(backButton, backParams);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        layoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, layoutParams);

        LinearLayout.LayoutParams llpParams = new LinearLayout.LayoutParams(-2, -2);
        llpParams.gravity = Gravity.CENTER_HORIZONTAL;
        llpParams.topMargin = ViewUtils.scaleToScreenWidth(100);
        TextView access = new TextView(getContext());
        access.setTextColor(0xFF333333);
        access.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        access.setGravity(Gravity.CENTER);
        access.setText("当前信号强度");
        contentLayout.addView(access, llpParams);

        LinearLayout.LayoutParams strengthParams = new LinearLayout.LayoutParams(-2, -2);
        strengthParams.gravity = Gravity.CENTER_HORIZONTAL;
        strengthParams.topMargin = ViewUtils.scaleToScreenWidth(50);
        strengthText = new TextView(getContext());
        strengthText.setTextColor(0xFF00CC00);
        strengthText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        strengthText.setGravity(Gravity.CENTER);
        contentLayout.addView(strengthText, strengthParams);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams2.topMargin = ViewUtils.scaleToScreenWidth(100);
        layoutParams2.gravity = Gravity.CENTER_VERTICAL;

        barContainer = new FrameLayout(getContext());
        contentLayout.addView(barContainer, layoutParams2);

        // Takes the full container width minus 50 scaled units on each side, and is 40 scaled
        // units tall.
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(40));
        barParams.leftMargin = barParams.rightMargin = ViewUtils.scaleToScreenWidth(50);
        signalBar = new SignalBarView(getContext());
        barContainer.addView(signalBar, barParams);

        RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(-2, -2);
        tipParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusText = new TextView(getContext());
        statusText.setTextColor(0xFF333333);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        statusText.setGravity(Gravity.CENTER_VERTICAL);
        statusText.setSingleLine(false);
        statusText.setMaxLines(3);
        // Added to the page itself and centred in it, not appended to contentLayout's column like
        // the other texts.
        addView(statusText, tipParams);

        // One immediate read fills the screen before the first 300 ms tick.
        refreshSignal();
        postDelayed(refreshTask, 300);
    }


    /**
     * Repeats refreshSignal every 300 ms by reposting itself through the view's queue, so it runs
     * on the UI thread and can update views directly.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshSignal();
            postDelayed(refreshTask, 300);
        }
    };

    private void refreshSignal() {
        if (bleManager.isConnected()) {
            int sig = bleManager.getRssiAvg();
            // A zero average is treated as no data yet, and the screen is left as it was.
            if (sig == 0) {
                return;
            }
            // On the first reading, base, peak and current value are all set to the same value, so
            // the bar shows no peak or green part until the signal rises. strengthText stays empty
            // until the next reading.
            if (initialized == 0) {
                maxSignal = sig;
                lastSignal = sig;
                initialized = sig;
                signalBar.setCurrentValue(sig);
                signalBar.setLevelValue(sig);
                signalBar.setPeakValue(sig);
                return;
            }
            // A drop of more than 1 below the peak counts as moving away. With a peak of -60, a
            // reading of -62 gives -2 and shows red; a reading of -61 gives -1 and still counts as
            // approaching.
            if (sig - maxSignal < -1) {
                strengthText.setTextColor(0xFFFF0000);
                statusText.setText("离车辆越来越远了...");
            } else {
                strengthText.setTextColor(0xFF00CC00);
                statusText.setText("正在靠近车辆...");
            }
            // The peak only ever rises. After the user gets closer and then farther, the message
            // stays red until a reading comes within 1 of the old peak.
            if (sig > maxSignal) {
                maxSignal = sig;
                signalBar.setPeakValue(sig);
            }
            signalBar.setCurrentValue(sig);
            // Stores and displays the reading in one step.
            strengthText.setText("" + (lastSignal = sig));
        } else {
            // Out of range only the message changes; the number and the bar keep their last
            // values, and the stored base and peak are kept for when the link returns.
            statusText.setText("车辆未在可探测范围内，\n正在探测中...");
        }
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
    public boolean handleBackPress() {
        return false;
    }

    /**
     * 信号条：在 minRange~maxRange 范围内按比例绘制基准值、峰值和当前值
     */
    private class SignalBarView extends View {
        private int peakValue;
        private int currentValue;
        private int levelValue;
        /**
         * RSSI range mapped onto the bar's width: -100 sits at the left edge and -5 at the right,
         * a span of 95.
         */
        private int minRange = -100;
        private int maxRange = -5;

        public SignalBarView(Context context) {
            super(context);
        }

        public void setCurrentValue(int value) {
            // Each setter calls invalidate, so the bar redraws after any of the three values
            // changes.
            this.currentValue = value;
            invalidate();
        }

        public void setPeakValue(int value) {
            this.peakValue = value;
            invalidate();
        }

        public void setLevelValue(int value) {
            this.levelValue = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Paint p = new Paint();
            p.setAntiAlias(true);
            Rect rect = new Rect();
            getDrawingRect(rect);
            p.setColor(0xFFFFFF99);
            canvas.drawRect(rect, p);
            // Each value is turned into its distance above minRange and scaled by width/offset.
            // Example with a width of 950: a base of -70 is 30 above the minimum, so levelLeft is
            // 950*30/95 = 300. A peak of -50 lies 20 above the base and draws 200 px of dark grey
            // from 300 to 500. A current value of -60 draws 100 px of green from 300 to 400.
            int offset = maxRange - minRange;
            int levelOffset = levelValue - minRange;
            int offsetValue = currentValue - minRange;
            int peakOffsetValue = peakValue - minRange;
            int levelDrawWidth = rect.width() * (offset - levelOffset) / offset;
            int levelLeft = rect.width() * levelOffset / offset;
            p.setColor(0xFFDDDDDD);
            // Light grey fills from the base position to the right edge; everything left of the
            // base stays yellow.
            canvas.drawRect(levelLeft, 0.0f, rect.right, rect.height(), p);
            int peakDrawWidth = peakOffsetValue - levelOffset;
            // Peak and current bars start at the base and grow to the right; a value at or below
            // the base draws nothing.
            if (peakDrawWidth > 0) {
                int peakViewDrawWidth = rect.width() * peakDrawWidth / offset;
                int peakViewDrawLeft = rect.width() * levelOffset / offset;
                p.setColor(0xFF999999);
                canvas.drawRect(peakViewDrawLeft, 0.0f, peakViewDrawLeft + peakViewDrawWidth, rect.height(), p);
            }
            int currentDrawWidth = offsetValue - levelOffset;
            if (currentDrawWidth > 0) {
                int currentViewDrawWidth = rect.width() * currentDrawWidth / offset;
                int currentViewDrawLeft = rect.width() * levelOffset / offset;
                // Green is drawn last, so the current value lies on top of the peak bar.
                p.setColor(0xFF00CC00);
                canvas.drawRect(currentViewDrawLeft, 0.0f, currentViewDrawLeft + currentViewDrawWidth, rect.height(), p);
            }
            super.onDraw(canvas);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast requires this page's context to be an Activity; the tap is then handled
            // like the Activity's own back press.
            if (view == backButton) {
                ((Activity) getContext()).onBackPressed();
            }
        }
    };

}
