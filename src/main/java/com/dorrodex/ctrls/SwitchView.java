/*
 * The on/off state lives in one boolean that onDraw reads on every draw. setSwtich and a tap
 * differ only in that a tap goes through performClick, which also calls super.performClick and the
 * listener after the state has flipped.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a round thumb: green with the thumb on the right
 * when on, grey with the thumb on the left when off. A tap toggles it and then tells the
 * listener; setSwtich changes the state without telling anyone.
 */
public class SwitchView extends View {

    public interface OnSwitchListener {
        void onSwitch(SwitchView view, boolean on);
    }

    private static final int ON_COLOR = 0xff4cd964;
    private static final int OFF_COLOR = 0xffdddddd;
    private static final int THUMB_COLOR = 0xffffffff;

    private boolean isOn = false;
    private OnSwitchListener switchListener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF trackRect = new RectF();

    public SwitchView(Context context) {
        super(context);
        // Makes a tap reach performClick.
        setClickable(true);
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        switchListener = listener;
    }

    public boolean getSwitch() {
        return isOn;
    }

    public void setSwtich(boolean on) {
        isOn = on;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // Flips the state before anyone is told, so any OnClickListener and the switch listener
        // both see the new state.
        setSwtich(!isOn);
        boolean handled = super.performClick();
        if (switchListener != null) {
            switchListener.onSwitch(this, isOn);
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Serves both as the corner radius, which makes the track's ends fully round, and as the
        // thumb's centre y.
        float radius = height / 2f;
        paint.setColor(isOn ? ON_COLOR : OFF_COLOR);
        trackRect.set(0, 0, width, height);
        canvas.drawRoundRect(trackRect, radius, radius, paint);

        // The thumb sits inside the track with a small gap all round.
        float thumbRadius = radius - height / 16f;
        // Example: height 32 gives radius 16 and thumb radius 14, so there is a 2-pixel gap; the
        // thumb's centre sits 16 from whichever end the state picks.
        float centerX = isOn ? width - radius : radius;
        paint.setColor(THUMB_COLOR);
        canvas.drawCircle(centerX, radius, thumbRadius, paint);
    }
}
