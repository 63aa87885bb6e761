/*
 * Image view that shows a pressed bitmap while touched and its normal bitmap otherwise.
 * dispatchTouchEvent switches the bitmap, forwards the event to any listener stored by
 * setOnTouchListener, then runs this view's own onTouchEvent. The setters and the resource
 * constructor load both bitmaps and show the normal one.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageButton extends ImageView 
{
	protected Bitmap normalBitmap = null;
	protected Bitmap pressedBitmap = null;
    /**
     * Called for each dispatched event. Its return value is ignored, so it cannot stop
     * onTouchEvent from running.
     */
    OnTouchListener touchListener;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
	    // 处理用户按下、抬起的动作，分别切换到按下、没按下的按钮图片上
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN)
		{
			setImageBitmap(pressedBitmap);
		}
		// The normal image is restored on up, pointer-up, outside or cancel. Other actions leave
		// the current image.
		if (action == MotionEvent.ACTION_UP
			|| action == MotionEvent.ACTION_POINTER_UP
			|| action == MotionEvent.ACTION_OUTSIDE
			|| action == MotionEvent.ACTION_CANCEL)
		{
			setImageBitmap(normalBitmap);
		}

		// 将该消息同步给使用者的 TouchListener
		if (touchListener != null)
			touchListener.onTouch(this, ev);
		return super.onTouchEvent(ev);
	}

	// 记录按钮的图像
	public void setBitmapResources(int normalResId, int pressedResId)
	{
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		normalBitmap = BitmapFactory.decodeResource(getResources(), normalResId);
		pressedBitmap = BitmapFactory.decodeResource(getResources(), pressedResId);
		setImageBitmap(normalBitmap);
	}

    public void setBitmaps(Bitmap normalBitmap, Bitmap pressedBitmap)
    {
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.normalBitmap = normalBitmap;
        this.pressedBitmap = pressedBitmap;
        setImageBitmap(normalBitmap);
    }

    // 记录 ImageButton 使用者的 TouchListener
    @Override
    public void setOnTouchListener (OnTouchListener listener)
    {
        // Kept here rather than registered with the platform, so it is invoked only from
        // dispatchTouchEvent.
        touchListener = listener;
    }

	public ImageButton(Context context) 
	{
		super(context);
	}
	public ImageButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	public ImageButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	public ImageButton(Context context, int normalResId, int pressedResId) 
	{
		super(context);
		// Unlike the two setters, this constructor keeps the default scale type.
		normalBitmap = BitmapFactory.decodeResource(getResources(), normalResId);
		pressedBitmap = BitmapFactory.decodeResource(getResources(), pressedResId);
		setImageBitmap(normalBitmap);
	}
};
