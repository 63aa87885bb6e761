/*
 * Checks several widgets from com.dorrodex.ctrls inside a FrameLayout in a plain activity: the
 * swipe-menu list, the looping banner pager, the sliding menu with its content shade, the advert
 * bar, the status bar, and the package's own ScrollView and HScrollView listeners. Time moves only
 * when the main looper is idled. Scroll animations advance only when frames draws the host, and
 * touches are fed straight into onTouchEvent. Screen metrics are set up before any widget is
 * built, because the sliding menu sizes itself from them.
 */
package com.dorrodex.ctrls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrodex.bluecarkey.ConfigStore;
import com.dorrodex.utils.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J25: the other widgets, hosted in an activity the way a page would hold them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Activity activity;
    private FrameLayout host;

    @Before
    public void host() {
        // setup runs the activity to its resumed state, so views added to host are attached and
        // get laid out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This must come before any widget is built; SlidingMenu's sizes come from
        // ViewUtils.getShortSide and scaleToScreenWidth.
        ViewUtils.initScreenMetrics(activity);
        host = new FrameLayout(activity);
        activity.setContentView(host);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets time pass as the screen does: a frame drawn every 16 ms runs the scroll animations. */
    private void frames(int millis) {
        // The canvas only has to exist; drawing the host calls computeScroll on its views, which
        // steps their scrollers.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int t = 0; t < millis; t += 16) {
            idle(16);
            host.draw(canvas);
        }
    }

    /**
     * The event goes straight to the view's onTouchEvent, skipping dispatch and interception. Its
     * down time and event time are the same, and its meta state is 0.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void swipeMenuListOpensARowMenuAndReportsItsButton() {
        SwipeMenuListView list = new SwipeMenuListView(activity);
        // Every row gets a menu with one 100 px button, so a fully open row has a scrollX of 100.
        list.setMenuCreator(menu -> {
            SwipeMenuListView.SwipeMenuItem delete = new SwipeMenuListView.SwipeMenuItem(activity);
            delete.setTitle("删除");
            delete.setWidth(100);
            menu.addMenuItem(delete);
        });
        final List<String> events = new ArrayList<>();
        list.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override public void onSwipeStart(int position) { events.add("start " + position); }
            @Override public void onSwipeEnd(int position) { events.add("end " + position); }
        });
        list.setOnMenuItemClickListener((position, menu, index) -> {
            events.add("menu " + position + "/" + index + " " + menu.getMenuItem(index).getTitle());
            return false;
        });
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("钥匙1", "钥匙2", "钥匙3")));
        host.addView(list, new FrameLayout.LayoutParams(300, 400));
        // Idling lets the list lay out its three rows, so getChildAt(1) is row 1.
        idle(100);

        // A leftward drag on row 1 past half the menu's width leaves its menu open.
        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, 250, y);
        touch(list, MotionEvent.ACTION_MOVE, 240, y);
        touch(list, MotionEvent.ACTION_MOVE, 170, y);
        touch(list, MotionEvent.ACTION_UP, 170, y);
        // The drag from 250 to 170 is 80 px, which is more than half of the 100 px menu, so on
        // release the row settles fully open.
        frames(500);
        SwipeMenuAdapter.SwipeMenuLayout layout = (SwipeMenuAdapter.SwipeMenuLayout) row;
        assertTrue(layout.isOpen());
        assertEquals(100, layout.getScrollX());
        // Child 0 of a row layout is the adapter's own view, and here it shows the row's item.
        assertEquals("钥匙2", ((TextView) layout.getContentView()).getText().toString());

        // Its button reports row and index; the listener's false closes the menu.
        ViewGroup menuView = (ViewGroup) layout.getChildAt(1);
        menuView.getChildAt(0).performClick();
        frames(500);
        assertFalse(layout.isOpen());
        assertEquals(0, layout.getScrollX());
        // The swipe reports start and end for row 1, and the button reports row 1, index 0 and its
        // title.
        assertEquals(Arrays.asList("start 1", "end 1", "menu 1/0 删除"), events);

        // openMenu opens a shown row; a position with no row on screen is ignored.
        list.openMenu(0);
        // Position 7 is beyond the three rows, so openMenu does nothing for it and does not throw.
        list.openMenu(7);
        frames(500);
        assertTrue(((SwipeMenuAdapter.SwipeMenuLayout) list.getChildAt(0)).isOpen());
        assertEquals(100, list.getChildAt(0).getScrollX());
    }

    @Test
    public void bannerLoopsThroughItsItemsInBothDirections() {
        final CBLoopViewPager pager = new CBLoopViewPager(activity);
        // Each item view is one TextView, bound to show index:item, which makes the page's real
        // position readable on screen.
        BannerPagerAdapter<String> adapter = new BannerPagerAdapter<>(() -> new BannerPagerAdapter.ItemHolder<String>() {
            TextView text;
            @Override public View createView(Context context) { return text = new TextView(context); }
            @Override public void bindView(Context context, int index, String item) { text.setText(index + ":" + item); }
        }, Arrays.asList("a", "b", "c"));
        pager.setAdapter(adapter);
        // The adapter keeps a reference to the pager; it needs this to move the pager when the
        // looped range ends.
        adapter.setViewPager(pager);
        host.addView(pager, new FrameLayout.LayoutParams(300, 200));
        idle(100);

        // 3 items loop over 900 pages; the pager leaves page 0 for the same item one round in.
        assertEquals(900, adapter.getCount());
        assertEquals(3, pager.getCurrentItem());
        assertEquals(1, adapter.getRealPosition(4));
        pager.setCurrentItem(899, false);
        idle(100);
        // Page 899 is the last page. The pager steps back one round to page 896, which shows the
        // same item: 899 mod 3 and 896 mod 3 are both 2, which is item c.
        assertEquals(896, pager.getCurrentItem());
        assertEquals(2, adapter.getRealPosition(pager.getCurrentItem()));
        assertTrue(textsOf(pager).contains("2:c"));

        adapter.setLoop(false);
        adapter.notifyDataSetChanged();
        assertEquals(3, adapter.getCount());
        // Without looping the count is the plain item count, so the first page is 0 and the last
        // is 2.
        assertEquals(0, pager.getFristItem());
        assertEquals(2, pager.getLastItem());
    }

    /**
     * This looks only at direct children, which is enough because each banner page is a bare
     * TextView.
     */
    private static List<String> textsOf(ViewGroup group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                out.add(((TextView) group.getChildAt(i)).getText().toString());
            }
        }
        return out;
    }

    @Test
    public void slidingMenuOpensClosesAndTheContentShadeClosesIt() {
        SlidingMenu menu = new SlidingMenu(activity);
        LinearLayout menuView = new LinearLayout(activity);
        FrameLayout content = new FrameLayout(activity);
        menu.setContent(content);
        menu.setMenu(menuView);
        // The menu is as wide as the screen's short side, and the scaled 200 is what stays of the
        // content when the menu opens. A scrollX equal to that offset means the menu is scrolled
        // out of view.
        host.addView(menu, new FrameLayout.LayoutParams(ViewUtils.getShortSide(), 400));
        idle(100);
        int offset = ViewUtils.getShortSide() - ViewUtils.scaleToScreenWidth(200);
        assertEquals(offset, menuView.getWidth());
        assertEquals(offset, menu.getScrollX());
        // setContent adds the shade as the content's last child, and it stays hidden while the
        // menu is closed.
        View shade = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.GONE, shade.getVisibility());

        menu.toggleMenu();
        frames(1500);
        assertEquals(0, menu.getScrollX());
        assertEquals(View.VISIBLE, shade.getVisibility());
        // When open, the menu sits at a scrollX of 0, the shade covers the content, and the
        // content is scaled to 0.8.
        assertEquals(0.8f, content.getScaleX(), 0.001f);

        // Once settled, a stray scroll snaps back to the open position.
        menu.scrollTo(40, 0);
        // The stray 40 px scroll is undone at once, with no frames drawn.
        assertEquals(0, menu.getScrollX());

        // A tap on the shade starts the close animation, which returns the menu to the offset,
        // hides the shade and restores the scale to 1.
        shade.performClick();
        frames(1500);
        assertEquals(offset, menu.getScrollX());
        assertEquals(View.GONE, shade.getVisibility());
        assertEquals(1f, content.getScaleX(), 0.001f);

        // A second content takes the first one's place beside the menu, and the shade moves to it.
        FrameLayout other = new FrameLayout(activity);
        menu.setContent(other);
        ViewGroup row = (ViewGroup) menu.getChildAt(0);
        assertEquals(Arrays.asList(menuView, other), Arrays.asList(row.getChildAt(0), row.getChildAt(row.getChildCount() - 1)));
        // The old content is removed, so the row still holds exactly the menu and the new content.
        assertEquals(2, row.getChildCount());
        assertEquals(shade, other.getChildAt(0));
    }

    @Test
    public void advBarStatusBarAndScrollListeners() {
        // ConfigStore's shared state is static across tests, so its flags are emptied and the
        // checks below start with no stored flags.
        ConfigStore.getState().flags = "";
        AdvBar bar = new AdvBar(activity);
        host.addView(bar);
        // The arguments are the id, the message, the action text and the link.
        bar.setData("7", "新功能上线", "去看看", "http://www.vendor.example/news");
        assertEquals(View.VISIBLE, bar.getVisibility());
        TextView action = findText(bar, "去看看");
        // Tapping the action hides the bar and starts an intent whose data is the link.
        action.performClick();
        assertEquals(View.GONE, bar.getVisibility());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.vendor.example/news", opened.getDataString());
        // Once tapped, the same id stays hidden; another id shows, an empty link never does.
        bar.setData("7", "新功能上线", "去看看", "http://www.vendor.example/news");
        assertEquals(View.GONE, bar.getVisibility());
        bar.setData("8", "通知", "", "http://www.vendor.example/n");
        assertEquals(View.VISIBLE, bar.getVisibility());
        // With an empty action text, no visible action button is shown, although the bar itself
        // is.
        assertNull(findText(bar, "去看看"));
        bar.setData("9", "通知", "", "");
        assertEquals(View.GONE, bar.getVisibility());

        StatusBar status = new StatusBar(activity);
        final int[] retries = {0};
        status.setOnRetryListener(() -> retries[0]++);
        status.showRenew("即将到期");
        assertTrue(status.isRenewVisible());
        findText(status, "立即续费").performClick();
        status.showRetry("加载失败");
        assertFalse(status.isRenewVisible());
        findText(status, "重试").performClick();
        // The renew tap did not raise the count, so only the retry button reaches the retry
        // listener.
        assertEquals(1, retries[0]);

        final List<String> scrolls = new ArrayList<>();
        // These are the package's own ScrollView and HScrollView, which call a listener with the
        // new and old offsets.
        ScrollView vertical = new ScrollView(activity);
        View tall = new View(activity);
        tall.setMinimumHeight(2000);
        vertical.addView(tall);
        vertical.setOnScrollChangedListener((l, t, oldl, oldt) -> scrolls.add("v" + t + "<" + oldt));
        HScrollView horizontal = new HScrollView(activity);
        View wide = new View(activity);
        wide.setMinimumWidth(2000);
        horizontal.addView(wide);
        horizontal.setOnScrollChangedListener((l, t, oldl, oldt) -> scrolls.add("h" + l + "<" + oldl));
        // Each scroller is attached on its own at 100x100 and laid out before scrolling, so each
        // scroll is within its 2000 px child. Each listener fires exactly once.
        host.removeAllViews();
        host.addView(vertical, new FrameLayout.LayoutParams(100, 100));
        idle(100);
        vertical.scrollTo(0, 300);
        host.removeAllViews();
        host.addView(horizontal, new FrameLayout.LayoutParams(100, 100));
        idle(100);
        horizontal.scrollTo(250, 0);
        assertEquals(Arrays.asList("v300<0", "h250<0"), scrolls);
    }

    /**
     * This is a depth-first search for a TextView whose text equals the given text and that is
     * itself VISIBLE. The parents' visibility is not checked, and the first match in child order
     * wins.
     */
    private static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.getVisibility() == View.VISIBLE) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
