/*
 * Finds the two pages the loop jumps to at either end, using the adapter's total page count and
 * its count of real items; looping counts as on whenever the total is larger than the real count.
 * Example with 3 real items and 12 pages: getFristItem gives 3 and getLastItem gives 12 - 1 - 3 =
 * 8, one round before page 11.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager for a BannerPagerAdapter. With looping on, the adapter repeats its real items many
 * times; BannerPagerAdapter.finishUpdate moves the pager off the outermost pages to
 * getFristItem / getLastItem, which show the same real item one full round inside, so scrolling
 * can go on in both directions.
 */
public class CBLoopViewPager extends ViewPager {

    public CBLoopViewPager(Context context) {
        super(context);
    }

    public CBLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isLooping(BannerPagerAdapter<?> adapter) {
        return adapter.getCount() > adapter.getRealCount();
    }

    /**
     * Page 0 shows real item 0, and so does page realCount. Without looping page 0 stays.
     */
    public int getFristItem() {
        // Both getters cast the adapter, so the pager must hold a BannerPagerAdapter whenever they
        // are called.
        BannerPagerAdapter<?> adapter = (BannerPagerAdapter<?>) getAdapter();
        return isLooping(adapter) ? adapter.getRealCount() : 0;
    }

    /**
     * The last page shows the last real item, and so does the page one round before it. Without
     * looping the last page stays.
     */
    public int getLastItem() {
        BannerPagerAdapter<?> adapter = (BannerPagerAdapter<?>) getAdapter();
        return isLooping(adapter) ? adapter.getCount() - 1 - adapter.getRealCount() : adapter.getCount() - 1;
    }
}
