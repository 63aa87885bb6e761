/*
 * Turns a ListView into one whose rows slide sideways to reveal a menu. setAdapter wraps the
 * caller's adapter in a SwipeMenuAdapter whose rows are SwipeMenuLayout views. onTouchEvent sorts
 * each gesture into a vertical scroll or a horizontal swipe and feeds swipe events to the touched
 * row. touchPosition and touchedView carry the open row from one gesture to the next, so touching
 * another row first closes it. The list registers itself as its own scroll listener, relays
 * callbacks to the listener given to setOnScrollListener and reports busy state; SwipeMenu and
 * SwipeMenuItem hold the menu contents a MenuCreator fills.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenuListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Per-gesture state: IDLE until movement passes a slop, then SWIPING or SCROLLING for the rest
     * of that gesture, since only IDLE is ever re-decided.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SWIPING = 1;
    private static final int STATE_SCROLLING = 2;

    /**
     * List position of the row the last gesture started on, or INVALID_POSITION after a swipe ends
     * with that row closed.
     */
    private int touchPosition;
    private SwipeMenuAdapter.SwipeMenuLayout touchedView;
    private int swipeState;
    private float downX;
    private float downY;
    /**
     * Both slops start in dp, and init converts them to pixels in place; at density 2.0, 5 and 3
     * become 10 and 6.
     */
    private int verticalSlop = 5;
    private int horizontalSlop = 3;
    private Interpolator closeInterpolator;
    private Interpolator openInterpolator;
    private AbsListView.OnScrollListener scrollListener;
    private OnSwipeListener swipeListener;
    private OnMenuItemClickListener menuClickListener;
    private MenuCreator menuCreator;
    /**
     * True from a touch scroll or fling until the list returns to idle.
     */
    private boolean isBusy;
    private OnBusyListener busyListener;

    public interface OnSwipeListener {
        void onSwipeStart(int position);
        void onSwipeEnd(int position);
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnBusyListener {
        void onBusyChanged(boolean isBusy);
    }

    public interface MenuCreator {
        void create(SwipeMenu menu);
    }

    public SwipeMenuListView(Context context) {
        super(context);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * Registers through super because the overridden setOnScrollListener only stores the caller's
     * listener. The list itself must stay registered so it sees every state change before relaying
     * it.
     */
    private void init() {
        horizontalSlop = dpToPx(horizontalSlop);
        verticalSlop = dpToPx(verticalSlop);
        swipeState = STATE_IDLE;
        super.setOnScrollListener(this);
    }

    /**
     * Only rows now on screen can be opened, because the row view is looked up among the child
     * views. Any other open menu is smoothly closed before the new one opens.
     */
    public void openMenu(int position) {
        if (position < getFirstVisiblePosition() || position > getLastVisiblePosition()) {
            return;
        }
        View view = getChildAt(position - getFirstVisiblePosition());
        if (view instanceof SwipeMenuAdapter.SwipeMenuLayout) {
            touchPosition = position;
            if (touchedView != null && touchedView.isOpen()) {
                touchedView.smoothCloseMenu();
            }
            touchedView = (SwipeMenuAdapter.SwipeMenuLayout) view;
            touchedView.smoothOpenMenu();
        }
    }

    public Interpolator getCloseInterpolator() {
        return closeInterpolator;
    }

    public Interpolator getOpenInterpolator() {
        return openInterpolator;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scroll and fling both count as busy, so going from one to the other calls
        // onBusyChanged(true) twice; idle reports false.
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                isBusy = false;
                if (busyListener != null) {
                    busyListener.onBusyChanged(false);
                }
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                isBusy = true;
                if (busyListener != null) {
                    busyListener.onBusyChanged(true);
                }
                break;
            case SCROLL_STATE_FLING:
                isBusy = true;
                if (busyListener != null) {
                    busyListener.onBusyChanged(true);
                }
                break;
        }

        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When no swipe row is in play, every event except a down goes straight to normal list
        // handling.
        if (ev.getAction() != MotionEvent.ACTION_DOWN && touchedView == null) {
            return super.onTouchEvent(ev);
        }
        int action = MotionEventCompat.getActionMasked(ev);
        action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The previous row is kept so the code can tell whether this touch lands on the
                // row whose menu is already open.
                int oldPos = touchPosition;
                downX = ev.getX();
                downY = ev.getY();
                swipeState = STATE_IDLE;
                touchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());

                // Touching the open row starts swiping at once, so the user can drag its menu
                // closed, and the ListView never sees the down.
                if (touchPosition == oldPos && touchedView != null
                        && touchedView.isOpen()) {
                    swipeState = STATE_SWIPING;
                    touchedView.onSwipe(ev);
                    return true;
                }

                View view = getChildAt(touchPosition - getFirstVisiblePosition());

                // A touch elsewhere while a menu is open closes that menu and ends the gesture.
                // The synthetic cancel re-enters onTouchEvent, and with touchedView now null it
                // reaches the ListView's own handling.
                if (touchedView != null && touchedView.isOpen()) {
                    // Close the open menu and cancel the current gesture
                    touchedView.smoothCloseMenu();
                    touchedView = null;
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    onTouchEvent(cancelEvent);
                    return true;
                }
                // Off the rows, pointToPosition returns INVALID_POSITION and getChildAt gets a
                // negative index, which yields null, so no new row is picked up.
                if (view instanceof SwipeMenuAdapter.SwipeMenuLayout) {
                    touchedView = (SwipeMenuAdapter.SwipeMenuLayout) view;
                }
                if (touchedView != null) {
                    touchedView.onSwipe(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = Math.abs((ev.getY() - downY));
                float dx = Math.abs((ev.getX() - downX));
                // While swiping, the row gets the move, the selector drops its pressed state and
                // the ListView sees only a cancel. So the list neither scrolls nor keeps an item
                // pressed.
                if (swipeState == STATE_SWIPING) {
                    if (touchedView != null)
                        touchedView.onSwipe(ev);
                    getSelector().setState(new int[]{0});
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(ev);
                    return true;
                } else if (swipeState == STATE_IDLE) {
                    // Vertical movement is tested first, so a move past both slops scrolls: at
                    // density 2, dy 12 and dx 20 give SCROLLING. The move that changes the state
                    // still falls through to the ListView.
                    if (Math.abs(dy) > verticalSlop) {
                        swipeState = STATE_SCROLLING;
                    } else if (dx > horizontalSlop) {
                        swipeState = STATE_SWIPING;
                        if (swipeListener != null) {
                            swipeListener.onSwipeStart(touchPosition);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Ending a swipe hands the up to the row so it can settle open or closed. If it
                // settles closed, the row is forgotten and onSwipeEnd receives INVALID_POSITION.
                if (swipeState == STATE_SWIPING) {
                    if (touchedView != null) {
                        touchedView.onSwipe(ev);
                        if (!touchedView.isOpen()) {
                            touchPosition = ListView.INVALID_POSITION;
                            touchedView = null;
                        }
                    }
                    if (swipeListener != null) {
                        swipeListener.onSwipeEnd(touchPosition);
                    }
                    // Passing a cancel instead of the up keeps the ListView from treating the
                    // swipe as an item click.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(ev);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // createMenu fills each menu through menuCreator, and leaves the menu unchanged when no
        // creator is set.
        super.setAdapter(new SwipeMenuAdapter(getContext(), adapter) {
            @Override
            public void createMenu(SwipeMenu menu) {
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }

            }

            @Override
            public void onItemClick(SwipeMenuAdapter.SwipeMenuView menuView, SwipeMenu menu, int index) {
                // A listener returning true keeps the menu open. Without a listener, or when it
                // returns false, touchedView is closed, whichever row that is.
                boolean keepOpen = false;
                if (menuClickListener != null) {
                    keepOpen = menuClickListener.onMenuItemClick(menuView.getPosition(), menu, index);
                }
                if (touchedView != null && !keepOpen) {
                    touchedView.smoothCloseMenu();
                }
            }
        });
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    public void setMenuCreator(MenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnBusyListener(OnBusyListener listener) {
        this.busyListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        menuClickListener = onMenuItemClickListener;
    }

    /**
     * Stores the listener instead of registering it, so the list stays registered as its own
     * scroll listener and onScroll and onScrollStateChanged relay to this one.
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        scrollListener = l;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        swipeListener = onSwipeListener;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        openInterpolator = interpolator;
    }

    /**
     * Ordered items for one row's menu. getMenuItems returns the live list, so changes made
     * through it change the menu.
     */
    public static class SwipeMenu {

        private Context context;
        private List<SwipeMenuItem> menuItems;
        private int position;

        public SwipeMenu(Context context) {
            this.context = context;
            menuItems = new ArrayList<SwipeMenuItem>();
        }

        public void addMenuItem(SwipeMenuItem item) {
            menuItems.add(item);
        }

        public Context getContext() {
            return context;
        }

        public SwipeMenuItem getMenuItem(int index) {
            return menuItems.get(index);
        }

        public List<SwipeMenuItem> getMenuItems() {
            return menuItems;
        }

        public int getPosition() {
            return position;
        }

        public void removeMenuItem(SwipeMenuItem item) {
            menuItems.remove(item);
        }

        public void setPosition(int position) {
            this.position = position;
        }

    }

    /**
     * Holds one menu button's content, colours and size; numeric fields stay 0 until set. The int
     * overloads of setIcon, setBackground and setTitle resolve the resource through the stored
     * context when called, so that context must not be null.
     */
    public static class SwipeMenuItem {

        private Context context;
        private int id;
        private Drawable icon;
        private String title;
        private int titleSize;
        private int titleColor;
        private Drawable background;
        private int weight;
        private int width;
        private int height;

        public SwipeMenuItem(Context context) {
            this.context = context;
        }

        public Drawable getIcon() {
            return icon;
        }

        public int getWeight() {
            return weight;
        }

        public Drawable getBackground() {
            return background;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getTitleColor() {
            return titleColor;
        }

        public int getTitleSize() {
            return titleSize;
        }

        public void setIcon(int resId) {
            this.icon = context.getResources().getDrawable(resId);
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public void setBackground(int resId) {
            this.background = context.getResources().getDrawable(resId);
        }

        public void setBackground(Drawable background) {
            this.background = background;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitle(int resId) {
            setTitle(context.getString(resId));
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setTitleColor(int titleColor) {
            this.titleColor = titleColor;
        }

        public void setTitleSize(int titleSize) {
            this.titleSize = titleSize;
        }
    }

}
