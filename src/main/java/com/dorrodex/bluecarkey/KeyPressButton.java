/*
 * Turns raw touches into three events for a ViewEventListener: a press when a long click is
 * recognised, a release when that long press ends, and a tap count for short taps. The long-click
 * listener sets longPressed, vibrates for 100 ms and reports the press. dispatchTouchEvent then
 * sees the following UP or CANCEL and reports the release. Short taps are counted and reported
 * together by clickTask.
 */
package com.dorrodex.bluecarkey;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.dorrodex.ctrls.IconButton;

public class KeyPressButton extends IconButton {
	private ViewEventListener keyListener = null;
	private boolean longPressed = false;
	private int clickCount = 0;

	public KeyPressButton(Context context) {
		super(context);
		super.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				longPressed = true;
				Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					vibrator.vibrate(100);
				}
				if (keyListener != null) {
					keyListener.onViewPressed(KeyPressButton.this);
				}
				return false;
			}
		});
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
    		if (longPressed) {
    			clickCount = 0;
    			if (keyListener != null) keyListener.onViewReleased(KeyPressButton.this);
    		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
    			++clickCount;
    			removeCallbacks(clickTask);
    			// Each tap restarts the 300 ms window, so three taps each within 300 ms of the
    			// last report one onTaps(3).
    			postDelayed(clickTask, 300);
    		}
    		// Clearing the flag on every UP or CANCEL means the next gesture starts as a plain tap
    		// unless another long click is recognised.
    		longPressed = false;
    	}
        return super.dispatchTouchEvent(ev);
    }
    
    private Runnable clickTask = new Runnable() {
		@Override
		public void run() {
			if (keyListener != null) {
				keyListener.onTaps(clickCount);
			}
			clickCount = 0;
		}
	};
	
	public void setOnKeyClickListener(ViewEventListener keyListener) {
		this.keyListener = keyListener;
	}
}
