/*
 * Pages a list of items through a pager that can appear endless. With looping on, the adapter
 * reports the item count times 300, and instantiateItem folds each page position back onto an item
 * index with getRealPosition. getView then builds a view from a holder made by the HolderCreator
 * and binds the item to it. After each update, finishUpdate moves the attached CBLoopViewPager off
 * the first or last page without animation, so setViewPager must be called before the pager lays
 * out pages.
 */
package com.dorrodex.ctrls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BannerPagerAdapter<T> extends PagerAdapter {

    protected HolderCreator<?> holderCreator;
    protected List<T> items;
    private boolean isLoop = true;
    /**
     * With 4 items and looping on, getCount returns 4 * 300 = 1200 pages.
     */
    private final int loopMultiplier = 300;
    private CBLoopViewPager viewPager;

    public interface ItemHolder<T> {
        View createView(Context context);
        void bindView(Context context, int index, T t);
    }

    public interface HolderCreator<Holder> {
        Holder createHolder();
    }

    public BannerPagerAdapter(HolderCreator<?> holderCreator, List<T> items) {
        this.holderCreator = holderCreator;
        this.items = items;
    }

    public int getRealCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * holderCreator must return an ItemHolder or the cast throws ClassCastException. A new view
     * keeps its holder as its tag, so a view passed back in is rebound through that holder without
     * making a new one.
     */
    @SuppressLint("NewApi")
    public View getView(int position, View view, ViewGroup container) {
        ItemHolder holder;
        if (view == null) {
            holder = (ItemHolder) holderCreator.createHolder();
            view = holder.createView(container.getContext());
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }

        if (this.items != null && !this.items.isEmpty()) {
            holder.bindView(container.getContext(), position, this.items.get(position));
        }

        return view;
    }

    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }

    public void setViewPager(CBLoopViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    /**
     * Returning 0 for an empty list avoids a division by zero; for 5 items, page 712 maps to 712 %
     * 5 = 2.
     */
    public int getRealPosition(int position) {
        int realCount = getRealCount();
        if (realCount == 0) {
            return 0;
        }
        return position % realCount;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Move off the first and last pages so the pager can keep looping
        int position = viewPager.getCurrentItem();
        // Only the two edge pages cause a jump. With 3 items and looping on there are 900 pages,
        // so pages 0 and 899 are sent to the pager's getFristItem and getLastItem.
        if (position == 0) {
            position = viewPager.getFristItem();
        } else if (position == getCount() - 1) {
            position = viewPager.getLastItem();
        }
        // An IllegalStateException from setCurrentItem is caught and dropped, so finishUpdate
        // still returns normally.
        try {
            viewPager.setCurrentItem(position, false);
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public int getCount() {
        return isLoop?getRealCount() * loopMultiplier : getRealCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(getRealPosition(position), null, container);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
