/*
 * Every ListAdapter method except getView passes straight to the wrapped adapter, so counts, ids,
 * view types and observers are all the wrapped adapter's. getView builds a new SwipeMenu and
 * SwipeMenuView for each bind and lets the subclass fill the menu through createMenu. It reuses
 * the recycled SwipeMenuLayout when one is passed in. SwipeMenuLayout keeps the row's scroll
 * offset and two Scrollers: onSwipe, smoothOpenMenu and smoothCloseMenu change the offset, and
 * computeScroll moves each animation on, one frame at a time. A tap on a menu button reaches
 * onItemClick with that button's index.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.dorrodex.ctrls.SwipeMenuListView.SwipeMenu;
import com.dorrodex.ctrls.SwipeMenuListView.SwipeMenuItem;

import java.util.List;

/**
 * Wraps a list adapter so that every row is a SwipeMenuLayout: the wrapped adapter's view, with
 * the row's menu hidden off its right edge. The menu is built through createMenu each time a row
 * is bound, and a tap on a menu button goes to onItemClick.
 */
public abstract class SwipeMenuAdapter implements WrapperListAdapter {

    private ListAdapter adapter;
    private Context context;

    public SwipeMenuAdapter(Context context, ListAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
    }

    public abstract void createMenu(SwipeMenu menu);

    public abstract void onItemClick(SwipeMenuView menuView, SwipeMenu menu, int index);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast expects convertView to be null or a row that this method returned earlier.
        SwipeMenuLayout layout = (SwipeMenuLayout) convertView;
        // The recycled row's inner content is offered to the wrapped adapter as its own
        // convertView, so that adapter's view recycling keeps working.
        View contentView = adapter.getView(position, layout == null ? null : layout.getContentView(), parent);
        // A new menu on every bind lets createMenu vary the items by position, which is set before
        // createMenu is called.
        SwipeMenu menu = new SwipeMenu(context);
        menu.setPosition(position);
        createMenu(menu);
        SwipeMenuView menuView = new SwipeMenuView(menu);
        if (layout == null) {
            // Both interpolators stay null unless the parent is a SwipeMenuListView; a Scroller
            // given null uses its default interpolator.
            Interpolator closeInterpolator = null;
            Interpolator openInterpolator = null;
            if (parent instanceof SwipeMenuListView) {
                closeInterpolator = ((SwipeMenuListView) parent).getCloseInterpolator();
                openInterpolator = ((SwipeMenuListView) parent).getOpenInterpolator();
            }
            // The interpolators are fixed when a row is created, and recycled rows keep theirs.
            layout = new SwipeMenuLayout(context, closeInterpolator, openInterpolator);
        }
        // setViews resets the row to closed, so a recycled row that was open shows closed at its
        // new position.
        layout.setViews(contentView, menuView);
        return layout;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    /**
     * The row's menu buttons side by side, each as wide as its item's width.
     */
    public class SwipeMenuView extends LinearLayout implements View.OnClickListener {

        /**
         * Kept so onClick can hand the menu, and through it the row position, to onItemClick.
         */
        private SwipeMenu menu;

        public SwipeMenuView(SwipeMenu menu) {
            super(menu.getContext());
            this.menu = menu;
            setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int index = 0; index < items.size(); index++) {
                addItem(items.get(index), index);
            }
        }

        private void addItem(SwipeMenuItem item, int index) {
            // The width comes from the item; the height fills the row, which
            // SwipeMenuLayout.onMeasure forces to the content's height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT);
            LinearLayout button = new LinearLayout(getContext());
            // onClick turns this id back into the item index; setting another id on the button
            // later would change the index onItemClick gets.
            button.setId(index);
            button.setGravity(Gravity.CENTER);
            button.setOrientation(LinearLayout.VERTICAL);
            button.setBackgroundDrawable(item.getBackground());
            button.setOnClickListener(this);
            addView(button, params);
            // The icon goes above the title in a vertical column centred in the button; either one
            // may be absent.
            if (item.getIcon() != null) {
                ImageView icon = new ImageView(getContext());
                icon.setImageDrawable(item.getIcon());
                button.addView(icon);
            }
            if (!TextUtils.isEmpty(item.getTitle())) {
                TextView title = new TextView(getContext());
                title.setText(item.getTitle());
                title.setGravity(Gravity.CENTER);
                // The one-argument setTextSize reads the value as scaled pixels (sp).
                title.setTextSize(item.getTitleSize());
                title.setTextColor(item.getTitleColor());
                button.addView(title);
            }
        }

        /**
         * The position of the row this menu was built for, as set in getView.
         */
        public int getPosition() {
            return menu.getPosition();
        }

        @Override
        public void onClick(View v) {
            // A button's id is its index in the menu.
            onItemClick(this, menu, v.getId());
        }
    }

    /**
     * One row: the content fills the row and the menu is laid out just past its right edge.
     * Scrolling the row left by up to the menu's width reveals the menu.
     */
    public static class SwipeMenuLayout extends ViewGroup {

        private View contentView;
        private SwipeMenuView menuView;
        private Scroller openScroller;
        private Scroller closeScroller;
        /**
         * Set by smoothOpenMenu and cleared by smoothCloseMenu or setViews; it also decides which
         * Scroller computeScroll follows.
         */
        private boolean open = false;
        /**
         * The finger's x and the row's scroll offset at ACTION_DOWN; moves are measured from
         * these, so a drag can also start on a row that is already open.
         */
        private float downX;
        private int downScrollX;

        public SwipeMenuLayout(Context context, Interpolator closeInterpolator, Interpolator openInterpolator) {
            super(context);
            closeScroller = new Scroller(context, closeInterpolator);
            openScroller = new Scroller(context, openInterpolator);
        }

        /**
         * Binds the row to new content and a new menu, closed.
         */
        void setViews(View contentView, SwipeMenuView menuView) {
            // Stops any running animation first; otherwise computeScroll would keep scrolling the
            // rebound row.
            openScroller.forceFinished(true);
            closeScroller.forceFinished(true);
            removeAllViews();
            this.contentView = contentView;
            this.menuView = menuView;
            // The content may still be attached to another parent, and addView throws for a view
            // that already has one.
            if (contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            addView(contentView);
            // Added after the content, so the menu is child 1; onLayout places it past the right
            // edge.
            addView(menuView);
            open = false;
            // Offset 0 hides the menu completely.
            scrollTo(0, 0);
        }

        public View getContentView() {
            return contentView;
        }

        public boolean isOpen() {
            return open;
        }

        private int getMenuWidth() {
            // This is 0 until the row has been measured, so dragging or opening before the first
            // layout leaves the offset at 0.
            return menuView.getMeasuredWidth();
        }

        /**
         * Down remembers where the drag started, a move follows the finger within
         * [0, menu width], and up or cancel settles open when more than half the menu shows.
         */
        public boolean onSwipe(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a row in mid-animation, so the drag starts from where the row is now.
                    openScroller.forceFinished(true);
                    closeScroller.forceFinished(true);
                    downX = event.getX();
                    downScrollX = getScrollX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging left raises the offset. Example with a 200-pixel menu: down at x
                    // 300 with offset 0, then a move to x 150, gives 150; a move to x 50 gives
                    // 250, which is clamped to 200.
                    int scrollX = downScrollX + (int) (downX - event.getX());
                    scrollTo(Math.max(0, Math.min(getMenuWidth(), scrollX)), 0);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The halfway rule: with a 200-pixel menu, offset 150 opens the menu, and 100
                    // or less closes it.
                    if (getScrollX() > getMenuWidth() / 2) {
                        smoothOpenMenu();
                    } else {
                        smoothCloseMenu();
                    }
                    break;
            }
            // Returns true for every action, including ones the switch does not handle.
            return true;
        }

        public void smoothOpenMenu() {
            open = true;
            closeScroller.forceFinished(true);
            // Animates over 350 ms from the current offset to the full menu width; from offset 150
            // with a 200-pixel menu, dx is 50.
            openScroller.startScroll(getScrollX(), 0, getMenuWidth() - getScrollX(), 0, 350);
            invalidate();
        }

        public void smoothCloseMenu() {
            open = false;
            openScroller.forceFinished(true);
            // Animates back to offset 0 over 350 ms, from wherever the row is now.
            closeScroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 350);
            invalidate();
        }

        @Override
        public void computeScroll() {
            // Only the Scroller matching the open flag is followed; the other one was
            // force-finished when this animation began.
            Scroller scroller = open ? openScroller : closeScroller;
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                // Asks for another frame until computeScrollOffset reports that the animation is
                // done.
                postInvalidate();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            LayoutParams params = contentView.getLayoutParams();
            // Content without layout params is measured at wrap-content height; its width always
            // fills the row.
            int height = params == null ? LayoutParams.WRAP_CONTENT : params.height;
            contentView.measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.MATCH_PARENT),
                    getChildMeasureSpec(heightMeasureSpec, 0, height));
            int rowHeight = contentView.getMeasuredHeight();
            // An unspecified width lets the menu take the sum of its item widths, while its height
            // is forced to the content's.
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            // The row's own size leaves the menu out, since the menu lies past the right edge.
            setMeasuredDimension(contentView.getMeasuredWidth(), rowHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            contentView.layout(0, 0, width, height);
            // The menu starts at x = row width and stays out of sight until the scroll offset
            // moves the row left.
            menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
        }
    }
}
