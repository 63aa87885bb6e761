/*
 * Horizontal scroll view that passes every scroll-position change to one optional listener after
 * the platform has handled it. The listener receives the new and old left and top offsets.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

// 带滚动变化事件的横向滚动的ScrollView
public class HScrollView extends HorizontalScrollView
{
    public interface ScrollListener  {
        public void onScrollChanged2(int l, int t, int oldl, int oldt);
    };
    /**
     * Public, and also set through setOnScrollChangedListener; null means no notifications.
     */
    public ScrollListener scrollListener;

    public HScrollView(Context context) {
        super(context);
    }

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null)
            scrollListener.onScrollChanged2(l, t, oldl, oldt);
    }

    public void setOnScrollChangedListener(ScrollListener listener)
    {
        this.scrollListener = listener;
    }
};
