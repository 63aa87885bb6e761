/*
 * Draws a horizontal slider from plain views. A track, inset by thumbInset on both sides, stacks a
 * full-width background, a secondary bar and a primary bar, and a round thumb sits above the track
 * in this frame. Progress is an int clamped to min..max. Touch and setProgress reach updateThumb
 * through setProgressInternal, and size changes call it directly; it resizes the primary bar,
 * moves the thumb and calls the listener. Sizes depend on the measured width, so values set before
 * layout are drawn once onSizeChanged runs. updateSecondary sizes the secondary bar on its own.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dorrodex.utils.ViewUtils;

public class HorizontalSeekBar extends FrameLayout
{
    // 进度拖动的侦听函数
    public interface SeekBarChangeListener
    {
        void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean fromUser);
        void onStartTracking(HorizontalSeekBar seekBar);
        void onStopTracking(HorizontalSeekBar seekBar);
    }

    /**
     * Its side margins equal thumbInset, which is read once in initViews; the two-argument
     * constructor therefore sets the field before calling initViews.
     */
    private FrameLayout track;                   // 进度条的轨迹背景

    private View progressBackgroundView;         // 滑动条底层
    private View secondaryProgressView;          // 滑动条次级进度
    /**
     * Added after the secondary bar, so it draws over it; both start at width 0.
     */
    private View progressView;                   // 滑动条主进度
    /**
     * Child of this frame rather than of the track, so its leftMargin is measured from the frame's
     * left edge, not from the inset track.
     */
    private View thumbView;                      // 指示器

    private int progress = 0;                 // 滑动条的进度信息
    private int secondaryProgress = 0;        // 滑动条的次级进度信息
    private int min = 0;                      // 滑动条最小范围
    private int max = 100;                    // 滑动条最大范围
    private int thumbInset = 0;               // 按钮边缘与进度条边缘的距离
    /**
     * Set by the first touch that changes progress and cleared on up or cancel, so onStartTracking
     * fires at most once per gesture.
     */
    private boolean tracking = false;         // 正在拖动

    private SeekBarChangeListener changeListener;


    // 初始化视图
    private void initViews(Context context)
    {
        // 进度条背景轨道
        LayoutParams trackLayout = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(6));
        trackLayout.gravity = Gravity.CENTER_VERTICAL;
        trackLayout.leftMargin = trackLayout.rightMargin = thumbInset;
        track = new FrameLayout(context);
        addView(track, trackLayout);

        // 滑动条底层
        LayoutParams backProgressLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backProgressLayout.gravity = Gravity.CENTER_VERTICAL;
        progressBackgroundView = new View(context);
        track.addView(progressBackgroundView, backProgressLayout);
        GradientDrawable gdBackground = new GradientDrawable();
        progressBackgroundView.setBackgroundDrawable(gdBackground);
        gdBackground.setColor(0xffBCBAB8);
        gdBackground.setCornerRadius(ViewUtils.scaleToScreenWidth(10));

        // 滑动条次级进度
        LayoutParams secondaryProgressLayout = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        secondaryProgressLayout.gravity = Gravity.CENTER_VERTICAL;
        secondaryProgressView = new View(context);
        track.addView(secondaryProgressView, secondaryProgressLayout);
        GradientDrawable gdSecondaryProgress = new GradientDrawable();
        secondaryProgressView.setBackground(gdSecondaryProgress);
        gdSecondaryProgress.setColor(0xffFF5959);
        gdSecondaryProgress.setCornerRadius(ViewUtils.scaleToScreenWidth(10));

        // 滑动条主进度
        LayoutParams foreProgressLayout = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        foreProgressLayout.gravity = Gravity.CENTER_VERTICAL;
        progressView = new View(context);
        track.addView(progressView, foreProgressLayout);
        GradientDrawable gdProgress = new GradientDrawable();
        progressView.setBackground(gdProgress);
        gdProgress.setColor(0xffFF5959);
        gdProgress.setCornerRadius(ViewUtils.scaleToScreenWidth(10));

        // 指示器
        LayoutParams thumbLayout = new LayoutParams(ViewUtils.scaleToScreenWidth(28), ViewUtils.scaleToScreenWidth(28));
        thumbLayout.gravity = Gravity.CENTER_VERTICAL;
        thumbView = new View(context);
        addView(thumbView, thumbLayout);
        GradientDrawable gdThumb = new GradientDrawable();
        thumbView.setBackground(gdThumb);
        gdThumb.setColor(0xffffffff);
        gdThumb.setShape(GradientDrawable.OVAL);

        setClickable(true);
    }

    // 设置进度
    private void setProgressInternal(int value, boolean fromUser)     // fromUser:是否来自用户的拖动
    {
        // With range 0..100, 150 becomes 100 and -5 becomes 0. An unchanged value returns early,
        // so neither the views nor the listener are touched.
        if (value < min)  value = min;
        if (value > max)  value = max;
        if (progress != value)
        {
            progress = value;
            updateThumb(fromUser);
        }
    }

    // 更新指示器信息
    private void updateThumb(boolean fromUser)
    {
        int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        // Before layout the width is 0 and sizing is skipped, but the listener below still fires.
        // The formulas divide by (max - min), so sizing is skipped unless max is above min.
        if (width > 0 && max > min)
        {
            // 主进度的宽度
            LayoutParams lp = (LayoutParams)progressView.getLayoutParams();
            // Integer arithmetic, relative to the track. Width 400, thumb 28, inset 0, range
            // 0..100, progress 50 gives (400 - 14) * 50 / 100 + 14 = 207. The thumb's width is
            // taken from its layout params, as it may not be laid out yet.
            int thumbWidth = thumbView.getLayoutParams().width;
            lp.width = (width - thumbWidth/2 - thumbInset * 2) * (progress - min) / (max - min) + thumbWidth/2;
            progressView.setLayoutParams(lp);

            // 指示器的位置
            LayoutParams lp2 = (LayoutParams)thumbView.getLayoutParams();
            // The thumb's left edge runs from 0 at min to width minus thumb width at max. Width
            // 400, thumb 28, progress 50 of 0..100 gives 372 * 50 / 100 = 186.
            lp2.leftMargin = (width - lp2.width) * (progress - min) / (max - min);
            thumbView.setLayoutParams(lp2);
        }

        // 回调
        if (changeListener != null)
            changeListener.onProgressChanged(this, progress, fromUser);
    }

    // 更新次级进度
    private void updateSecondary()
    {
        int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        // Scaled against max alone over the frame's content width. Width 400, max 100, secondary
        // 30 gives 120. A max of 0 or below skips sizing.
        if (width > 0 && max > 0)
        {
            // 次级进度的宽度
            LayoutParams lp = (LayoutParams) secondaryProgressView.getLayoutParams();
            lp.width = width * secondaryProgress / max;
            secondaryProgressView.setLayoutParams(lp);
        }
    }

    // 设置指示器的大小
    public void setThumbSize(int width, int height)
    {
        // updateThumb reads the thumb width from these params, so later updates use the new size;
        // nothing is repositioned here.
        LayoutParams lp = (LayoutParams) thumbView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        thumbView.setLayoutParams(lp);
    }

    // 拦截触摸事件，处理进度拖动
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        int action = ev.getAction();
        // x is clamped to the content area and made relative to its left edge, so drags past
        // either end pin progress at min or max.
        int x = (int)ev.getX();
        // The pixel bounds of the content area.
        int left = getPaddingLeft();
        int right = left + getWidth() - getPaddingLeft() - getPaddingRight();
        if (x < left) x = left;
        if (x > right) x = right;
        x -= left;

        if (action == MotionEvent.ACTION_DOWN)
        {
            // Maps x linearly onto the range. Content width 400, x 100, range 0..100 gives 0 + 100
            // * 100 / 400 = 25. Integer division truncates, so max is reached only at the right
            // edge.
            int p = min + (max - min) *  x / (right - left);
            if (p != progress)
            {
                if (!tracking)
                {
                    // Tracking starts only when a touch first changes the value; a tap on the
                    // current value sends no start event.
                    tracking = true;
                    if (changeListener != null)
                        changeListener.onStartTracking(this);
                }
                setProgressInternal(p, true);
            }
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // Stop is reported on every up or cancel, even when no start was sent for the gesture.
            tracking = false;
            if (changeListener != null)
                changeListener.onStopTracking(this);
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            // Same mapping as on down, so dragging and tapping give the same value for a given x.
            int p = min + (max - min) *  x / (right - left);
            if (p != progress)
            {
                if (!tracking)
                {
                    tracking = true;
                    if (changeListener != null)
                        changeListener.onStartTracking(this);
                }
                setProgressInternal(p, true);
            }
        }

        // The event still goes through normal dispatch to this clickable frame.
        return super.dispatchTouchEvent(ev);
    }

    public HorizontalSeekBar(Context context)
    {
        super(context);

        initViews(context);
    }

    public HorizontalSeekBar(Context context, int thumbInset)
    {
        super(context);
        // Must be set before initViews, which copies it into the track margins.
        this.thumbInset = thumbInset;

        initViews(context);
    }
    public HorizontalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews(context);
    }
    public HorizontalSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initViews(context);
    }

    // 得到滑动条当前值
    public int getProgress()
    {
        return progress;
    }
    // 得到滑动条的最大值
    public int getMax()
    {
        return max;
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // 更新滑动条进度
        updateThumb(false);
        updateSecondary();
        super.onSizeChanged(w, h, oldw, oldh);
    }
    // 设置滑动条的最大值
    public void setMax(int value)
    {
        // Stores the bound only. Progress is not clamped and nothing is redrawn until the next
        // progress or size change.
        max = value;
    }
    // 设置滑动条的最小值
    public void setMin(int value)
    {
        min = value;
        // Progress is raised to the new minimum without a redraw or a listener call.
        if (progress < value)  progress = value;
    }
    // 设置进度条的拖动的的响应函数
    public void setOnSeekBarChangeListener(SeekBarChangeListener listener)
    {
        changeListener = listener;
    }
    // 设置滑动条当前进度的值
    public void setProgress(int value)
    {
        // Changes from code report fromUser as false to the listener.
        setProgressInternal(value, false);
    }
    // 设置滑动条底层背景图像
    public void setProgressBackground(Drawable drawable)
    {
        progressBackgroundView.setBackgroundDrawable(drawable);
    }
    // 设置滑动条进度图像
    public void setProgressDrawable(Drawable drawable)
    {
        progressView.setBackgroundDrawable(drawable);
    }
    // 设置进度条轨迹的高
    public void setProgressSize(int value)
    {
        LayoutParams lp = (LayoutParams) track.getLayoutParams();
        // Changes the track height, which starts at 6 scaled units.
        lp.height = value;
        track.setLayoutParams(lp);
    }
    // 设置第二层进度图像
    public void setSecondaryProgress(int value)
    {
        // Clamped to 0..max, not min..max.
        if (value < 0)  value = 0;
        if (value > max)  value = max;
        secondaryProgress = value;
        updateSecondary();
    }
    // 设置次级进度图像
    public void setSecondaryProgressDrawable(Drawable drawable)
    {
        secondaryProgressView.setBackgroundDrawable(drawable);
    }
    // 设置滑动条指示器图像
    public void setThumb(Drawable drawable)
    {
        thumbView.setBackgroundDrawable(drawable);
    }
};
