/*
 * Exercises the app's custom controls under Robolectric. Each test builds a control the way a page
 * would, shows it through the shared MainLayout and drives it with taps, clicks or synthetic touch
 * events. It then checks the listener calls and which page ends up on top. Every test starts from
 * the home page, so a check that HomePage is on top again shows that a page closed. Listeners
 * write into one-element arrays or lists because lambdas can only capture effectively final
 * locals. The recorded order is then asserted as a whole.
 */
package com.dorrodex.bluecarkey;

import static com.dorrodex.bluecarkey.AppRunner.find;
import static com.dorrodex.bluecarkey.AppRunner.root;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.AlertPage;
import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ColorChoicePage;
import com.dorrodex.ctrls.ColorPage;
import com.dorrodex.ctrls.HorizontalSeekBar;
import com.dorrodex.ctrls.IconButton;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.StatusTips;
import com.dorrodex.ctrls.SwitchView;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.setting.ButtonSettingItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J24: dialogs and controls, used the way the app's pages use them (shown through MainLayout). */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Both fields are set again before every test. main is the singleton that showPage,
     * removeOverlay and getTopPage act on.
     */
    private BlueCarKey activity;
    private MainLayout main;

    @Before
    public void startAtHome() {
        // Later checks that HomePage is back on top rely on this start leaving the home page as
        // the base under every overlay.
        activity = AppRunner.startAfterFirstRun();
        main = MainLayout.getInstance();
    }

    /**
     * Builds a one-pointer event at (x, 5) whose down time and event time are the same, then
     * dispatches it. Only x matters to the tests, so y stays fixed. The event is recycled
     * afterwards because MotionEvent.obtain takes it from a shared pool.
     */
    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void settingPagesAskWithChoiceAndInputPages() {
        // As DeviceSettingsPage does: a single choice that closes itself, then a name input.
        final int[] picked = {-1};
        final ChoicePage choice = new ChoicePage(activity);
        choice.setTitle("按键布局");
        // Item 1 starts selected. In single choice mode the listener has to close the page itself,
        // so it removes the overlay after recording the index.
        choice.setSingleChoiceItems(new String[] {"左手", "右手", "双手"}, 1, (sheet, which) -> {
            picked[0] = which;
            main.removeOverlay(choice);
        });
        main.showPage(choice);
        // getSelectedItems already reports the preselected index before any tap.
        assertArrayEquals(new int[] {1}, choice.getSelectedItems());
        AppRunner.tap(root(activity), "双手");
        assertEquals(2, picked[0]);
        // The listener's removeOverlay is what brings home back, since nothing else closes the
        // page.
        assertTrue(main.getTopPage() instanceof HomePage);

        final String[] saved = {null};
        final InputPage input = new InputPage(activity);
        input.setTitle("设备别名");
        // Item 0 starts as "车" with the hint "名称" and a length limit of 6. That limit is why the
        // saved name below is cut.
        input.setItemsFull(new String[] {"车"}, new String[] {"名称"}, null, null, new int[] {6}, null);
        input.setNegativeButton("取消", v -> main.removeOverlay(input));
        input.setPositiveButton("确定", v -> {
            saved[0] = input.getItemText(0);
            main.removeOverlay(input);
        });
        main.showPage(input);
        // The page's only EditText is the field for item 0.
        EditText field = find(input, EditText.class).get(0);
        assertEquals("车", field.getText().toString());
        field.setText("我的小车小车小车");
        AppRunner.tap(root(activity), "确定");
        // The 8 characters typed are cut to the first 6, so "我的小车小车小车" is saved as "我的小车小车".
        assertEquals("我的小车小车", saved[0]);
        assertTrue(main.getTopPage() instanceof HomePage);
    }

    @Test
    public void choicePageModesBackdropAndBack() {
        ChoicePage multi = new ChoicePage(activity);
        final List<String> checks = new ArrayList<>();
        // A and C start checked. Tapping B reports 1=true, and tapping A then reports 0=false.
        // That leaves B and C selected, which is indices {1, 2}.
        multi.setMultiChoiceItems(new String[] {"A", "B", "C"}, new boolean[] {true, false, true},
                (sheet, which, on) -> checks.add(which + "=" + on));
        final int[] cancels = {0};
        multi.setOnCancelListener(sheet -> cancels[0]++);
        main.showPage(multi);
        AppRunner.tap(root(activity), "B");
        AppRunner.tap(root(activity), "A");
        assertEquals(List.of("1=true", "0=false"), checks);
        assertArrayEquals(new int[] {1, 2}, multi.getSelectedItems());

        // A tap on the dimmed backdrop is a back press: told to the cancel listener, then closed.
        multi.setCanceledOnTouchOutside(false);
        // Clicking the page view itself stands for a tap on the dimmed backdrop. With
        // cancel-on-outside off, the page stays on top and the cancel listener is not called.
        multi.performClick();
        assertSame(multi, main.getTopPage());
        multi.setCanceledOnTouchOutside(true);
        multi.performClick();
        // One idle pass lets the posted close finish before the top page and the cancel count are
        // checked.
        AppRunner.idle(1);
        // The count is 1 and not 2 because the first backdrop click, made with cancel-on-outside
        // off, was not reported.
        assertEquals(1, cancels[0]);
        assertTrue(main.getTopPage() instanceof HomePage);

        // Normal mode only reports taps; buttons call their listeners and leave closing to them.
        ChoicePage plain = new ChoicePage(activity);
        // tapped[0] holds the last item index and tapped[1] counts positive button clicks.
        final int[] tapped = {-1, 0};
        plain.setItems(new String[] {"X", "Y"}, (sheet, which) -> tapped[0] = which);
        plain.setPositiveButton("好", v -> tapped[1]++);
        main.showPage(plain);
        AppRunner.tap(root(activity), "Y");
        AppRunner.tap(root(activity), "好");
        assertArrayEquals(new int[] {1, 1}, tapped);
        // Normal mode keeps no selection, so the result is an empty array rather than null.
        assertArrayEquals(new int[0], plain.getSelectedItems());
        // The positive button ran its listener but did not close the page.
        assertSame(plain, main.getTopPage());
        activity.onBackPressed();
        AppRunner.idle(1);
        assertTrue(main.getTopPage() instanceof HomePage);

        // An input page that may not be cancelled keeps itself on back, but tells its listener.
        InputPage input = new InputPage(activity);
        input.setItems(new String[] {""}, null, null);
        // With cancel turned off, a back press must leave the page on top.
        input.setCancelable(false);
        final int[] inputCancels = {0};
        input.setOnCancelListener(page -> inputCancels[0]++);
        main.showPage(input);
        activity.onBackPressed();
        assertSame(input, main.getTopPage());
        // The cancel listener is still called once even though the page stays.
        assertEquals(1, inputCancels[0]);
    }

    @Test
    public void alertDialogAndAlertPageCallTheirButtons() {
        // AlertDialog closes itself after a button unless auto-dismiss is off.
        final List<String> log = new ArrayList<>();
        AlertDialog dialog = new AlertDialog(activity);
        dialog.setText("提示", "确定删除?");
        dialog.setOnDismissListener(d -> log.add("dismissed"));
        dialog.setNegativeButton("取消", v -> log.add("cancel"));
        dialog.setPositiveButton("删除", v -> log.add("delete"));
        // With auto-dismiss off, the first tap runs the button's listener and the dialog stays
        // showing.
        dialog.setAutoDismiss(false);
        dialog.show();
        // The dialog Robolectric last saw shown is the one AlertDialog built. Taps go through its
        // decor view to reach the buttons.
        Dialog shown = ShadowDialog.getLatestDialog();
        AppRunner.tap(shown.getWindow().getDecorView(), "删除");
        assertTrue(shown.isShowing());
        dialog.setAutoDismiss(true);
        AppRunner.tap(shown.getWindow().getDecorView(), "取消");
        assertFalse(shown.isShowing());
        // "dismissed" comes after "cancel", so the button listener runs before the automatic
        // dismiss.
        assertEquals(List.of("delete", "cancel", "dismissed"), log);

        // AlertPage (BindKeyPage, DeviceSettingsPage): shown as a page, closed by its listener.
        final AlertPage page = new AlertPage(activity);
        page.setTitleAndMessage("恢复出厂设置", 18, android.view.Gravity.CENTER, "设备将重置", 14, android.view.Gravity.CENTER);
        page.setPositiveButton("确定", v -> main.removeOverlay(page));
        page.setNegativeButton("", null);
        main.showPage(page);
        // The title, the message and the positive button text are all shown as text inside the
        // page.
        assertTrue(AppRunner.texts(page).containsAll(List.of("恢复出厂设置", "设备将重置", "确定")));
        AppRunner.tap(root(activity), "确定");
        assertTrue(main.getTopPage() instanceof HomePage);
    }

    @Test
    public void colorPagesReportTheChosenColor() {
        // Index 0 is the colour 0, which the page shows as the "无" swatch. The other three are
        // opaque red, green and blue.
        int[] colors = {0, 0xffff0000, 0xff00ff00, 0xff0000ff};
        final int[] chosen = {1};
        ColorPage page = new ColorPage(activity);
        page.setTitle("颜色");
        // Swatch 2 starts selected, and the callback stores the colour value that was picked, not
        // its index.
        page.showColors(colors, 2, color -> chosen[0] = color);
        main.showPage(page);
        // 5 rows of 6 swatches; the colours repeat, and the "none" swatch shows its label.
        assertEquals(0xff00ff00, page.getColorAt(2));
        assertEquals(0xff0000ff, page.getColorAt(7));
        // 5 rows of 6 give indices 0..29, so index 30 is outside the grid and gives 0.
        assertEquals(0, page.getColorAt(30));
        page.setTagAt(9, "tag");
        assertEquals("tag", page.getTagAt(9));
        assertNotNull(AppRunner.findText(page, "无"));
        // Child 0 of the page is its content, and that content's child 1 holds the swatch rows.
        // Row 1, column 1 is index 6 + 1 = 7, which is blue.
        ViewGroup rows = (ViewGroup) ((ViewGroup) page.getChildAt(0)).getChildAt(1);
        ((ViewGroup) rows.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(0xff0000ff, chosen[0]);

        ColorChoicePage list = new ColorChoicePage(activity);
        final int[] row = {-1};
        // Row 1 starts selected, and the listener reports the row index, not the colour.
        list.setColors(colors, 1, (sheet, which) -> row[0] = which);
        main.showPage(list);
        // Nested layout path to the list of rows, one row per colour. The four rows match the four
        // colours given.
        ViewGroup items = (ViewGroup) ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getChildAt(0);
        assertEquals(4, items.getChildCount());
        assertTrue(items.getChildAt(1).isSelected());
        items.getChildAt(3).performClick();
        assertEquals(3, row[0]);
        assertEquals(0xff0000ff, list.getItemColor(3));
        // An index past the four rows gives 0.
        assertEquals(0, list.getItemColor(9));
    }

    @Test
    public void settingItemsSwitchesTipsAndStatus() {
        // ArrowSettingItem in switch mode hands a toggle to the row's click listener.
        ArrowSettingItem item = new ArrowSettingItem(activity);
        final List<View> clicks = new ArrayList<>();
        item.setOnClickListener(clicks::add);
        item.setTitle("自动升窗");
        item.setSwitchMode(true);
        item.setSwitch(true);
        // setSwitch sets the state without calling the click listener.
        assertTrue(clicks.isEmpty());
        SwitchView toggle = find(item, SwitchView.class).get(0);
        toggle.performClick();
        // The toggle flips the switch from on to off and passes the item itself, not the toggle,
        // to the row's listener.
        assertFalse(item.getSwitch());
        assertEquals(List.of(item), clicks);
        item.performClick();
        // In switch mode a click on the row does not reach the listener, so the count stays at 1.
        assertEquals(1, clicks.size());

        // ButtonSettingItem: its switch and its text button have their own listeners.
        ButtonSettingItem buttons = new ButtonSettingItem(activity);
        final List<String> events = new ArrayList<>();
        buttons.setSwitchMode(true);
        buttons.setSwitchListener((view, on) -> events.add("switch " + on));
        buttons.setButtonText("配对");
        buttons.setButtonVisible(true);
        buttons.setButtonClickListener(v -> events.add("button"));
        // The switch starts off, so one click reports true.
        find(buttons, SwitchView.class).get(0).performClick();
        AppRunner.tap(buttons, "配对");
        assertEquals(List.of("switch true", "button"), events);

        TipView tip = new TipView(activity);
        tip.setText("正在连接...");
        assertEquals(List.of("正在连接..."), AppRunner.texts(tip));

        // StatusTips retries only after a network error.
        StatusTips tips = new StatusTips(activity);
        final List<Boolean> visible = new ArrayList<>();
        final int[] retries = {0};
        tips.setOnRetryListener(() -> retries[0]++);
        tips.setOnVisibleChangeListener(visible::add);
        tips.showRetry();
        // After showRetry a click does not call the retry listener.
        tips.performClick();
        assertEquals(0, retries[0]);
        tips.showNoNetwork();
        assertTrue(AppRunner.texts(tips).contains(activity.getString(R.string.dqsjsb)));
        tips.performClick();
        assertEquals(1, retries[0]);
        tips.hide();
        // The visibility listener sees true for showRetry, true for showNoNetwork, then false for
        // hide.
        assertEquals(List.of(true, true, false), visible);
    }

    @Test
    public void buttonsSwapImagesAndTheSeekBarFollowsTheFinger() {
        // A blank page shown on top gives the buttons and the seek bar a window to lay out in and
        // receive touches.
        com.dorrodex.framework.BasePage host = new com.dorrodex.framework.BasePage(activity);
        main.showPage(host);
        ImageButton image = new ImageButton(activity);
        image.setBitmapResources(R.drawable.home_lock, R.drawable.home_lock_press);
        final int[] clicks = {0};
        image.setOnClickListener(v -> clicks[0]++);
        IconButton icon = new IconButton(activity);
        icon.setText("设置");
        icon.setBitmapResources(R.drawable.home_setting, R.drawable.home_setting_press);
        icon.setTextColors(0xff000000, 0xffff0000);
        HorizontalSeekBar bar = new HorizontalSeekBar(activity);
        host.addView(image, 100, 100);
        host.addView(icon, 100, 100);
        host.addView(bar, 200, 40);
        // One idle pass runs layout, so the seek bar has its 200 px width before it is touched.
        AppRunner.idle(1);

        Bitmap normal = ((BitmapDrawable) image.getDrawable()).getBitmap();
        touch(image, MotionEvent.ACTION_DOWN, 5);
        Bitmap pressed = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // sameAs compares pixels, so the pressed image is really a different bitmap.
        assertFalse(normal.sameAs(pressed));
        touch(image, MotionEvent.ACTION_UP, 5);
        AppRunner.idle(1);
        // After the up event the very same normal Bitmap object is back, and the down-and-up pair
        // counted as one click.
        assertSame(normal, ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(1, clicks[0]);
        // A scrolling parent that takes the gesture sends a cancel: the normal image comes back.
        touch(image, MotionEvent.ACTION_DOWN, 5);
        touch(image, MotionEvent.ACTION_CANCEL, 5);
        // A cancel restores the normal image just as an up event does.
        assertSame(normal, ((BitmapDrawable) image.getDrawable()).getBitmap());

        ImageView iconView = find(icon, ImageView.class).get(0);
        android.widget.TextView label = find(icon, android.widget.TextView.class).get(0);
        Bitmap iconNormal = ((BitmapDrawable) iconView.getDrawable()).getBitmap();
        touch(icon, MotionEvent.ACTION_DOWN, 5);
        // While pressed, the label takes the second text colour and the icon swaps to its pressed
        // bitmap.
        assertEquals(0xffff0000, label.getCurrentTextColor());
        assertFalse(iconNormal.sameAs(((BitmapDrawable) iconView.getDrawable()).getBitmap()));
        touch(icon, MotionEvent.ACTION_CANCEL, 5);
        assertEquals(0xff000000, label.getCurrentTextColor());
        // From a layout file, the orientation attribute sets the icon and text's arrangement.
        IconButton inflated = new IconButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "vertical").build());
        // The orientation attribute is applied to the inner LinearLayout at child 0, while the
        // IconButton itself stays horizontal.
        assertEquals(android.widget.LinearLayout.VERTICAL, ((android.widget.LinearLayout) inflated.getChildAt(0)).getOrientation());
        assertEquals(android.widget.LinearLayout.HORIZONTAL, inflated.getOrientation());

        // Seek bar: 200 px wide over 0..100; a touch at x=50 is 25, values are clamped.
        final List<String> seek = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new HorizontalSeekBar.SeekBarChangeListener() {
            @Override public void onProgressChanged(HorizontalSeekBar b, int progress, boolean fromUser) {
                seek.add(progress + (fromUser ? "u" : ""));
            }
            @Override public void onStartTracking(HorizontalSeekBar b) { seek.add("start"); }
            @Override public void onStopTracking(HorizontalSeekBar b) { seek.add("stop"); }
        });
        // Down at x=50 on a 200 px bar over 0..100 gives 50 * 100 / 200 = 25. onStartTracking is
        // reported before that first change.
        touch(bar, MotionEvent.ACTION_DOWN, 50);
        // x=500 lies past the end of the bar and is clamped to 100.
        touch(bar, MotionEvent.ACTION_MOVE, 500);
        touch(bar, MotionEvent.ACTION_UP, 500);
        // -5 is clamped to 0. The change is reported without "u" because it does not come from the
        // user.
        bar.setProgress(-5);
        assertEquals(List.of("start", "25u", "100u", "stop", "0"), seek);
        assertEquals(0, bar.getProgress());
    }
}
