/*
 * Drives home's key buttons and wash mode with real touch events sent through the activity window,
 * and checks what reaches the simulated CarKeyDevice box along with the sounds, vibration, icons,
 * toasts and texts that home shows. Each test first shapes the box (in range, status bytes,
 * firmware, handlers). startToHome then saves the user's settings and restarts the process so home
 * loads them from storage. The touch, tap and hold helpers build MotionEvents at a view's centre
 * and advance the main looper's clock, so the button's tap window and long-press timing pass in
 * virtual time. Private fields of home and of the key buttons are read by reflection to see the
 * sound pool and the drawn icons.
 */
package com.dorrodex.bluecarkey;

import static com.dorrodex.bluecarkey.AppRunner.home;
import static com.dorrodex.bluecarkey.AppRunner.s;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dorrodex.utils.ViewUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AssetSoundPool;
import standin.CarKeyDevice;

/**
 * J5 key buttons and J6 wash mode on home, pressed as a finger does, against the stand-in box, with the
 * device check refusing (AppServer stand-in): home's taps and wash button answer with its message; a long
 * press, the box's own reports and the wash guide are not behind the check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", shadows = AssetSoundPool.class)
public class HomeKeysTest {
    /**
     * Set by startToHome or, in the button test, to a plain activity; touch dispatches through it
     * and vibrated asks its Vibrator, so it must be set before either helper is used.
     */
    private Activity activity;

    @Before
    public void newProcess() {
        // Every test starts from a reset process, so state saved by an earlier test cannot leak
        // into this one.
        AppRunner.newProcess();
    }

    /** A user who earlier chose these settings (lock/unlock sound, key layout) starts the app and reaches home. */
    private void startToHome(boolean sound, int layout) {
        // The settings go into ConfigStore and are saved before the restart below, so home reads
        // them back from storage rather than finding them still in memory.
        ConfigStore.getState().lockSoundEnabled = sound;
        ConfigStore.getState().uiLayout = layout;
        ConfigStore.save(RuntimeEnvironment.getApplication());
        AppRunner.newProcess();
        activity = AppRunner.startToHome().get();
        // Fails at once if start-up did not land on home, instead of failing later on a missing
        // key.
        assertTrue(texts().contains(s(R.string.yljsb)));
        // Toasts from start-up are dropped, so every later getTextOfLatestToast reads only what
        // the test itself caused.
        ShadowToast.reset();
    }

    private static List<String> texts() {
        return AppRunner.texts(home());
    }

    /**
     * Finds the label's text view, then climbs parents until it reaches the KeyPressButton that
     * handles touches; the climb assumes the label sits inside one and ends in an exception rather
     * than an assertion otherwise.
     */
    private static View key(String label) {
        View view = AppRunner.findText(home(), label);
        assertNotNull(label + " not in " + texts(), view);
        while (!(view instanceof KeyPressButton)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void idleMs(long ms) {
        // Advances the main looper's virtual clock by ms, running every task that falls due;
        // SystemClock.uptimeMillis moves with it, which the touch times below rely on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger event at the middle of the view, through the activity's window. */
    private void touch(View view, int action, long downTime) {
        // getLocationOnScreen gives the view's top-left corner; adding half its width and height
        // puts the event at the centre, inside the view's bounds.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Down, up and cancel for one gesture must all carry the same downTime, which is why the
        // callers keep the down time and pass it back.
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
    }

    /** Taps the view times times, gapMs apart, then waits out the tap window. */
    private void tap(View view, int times, long gapMs) {
        // Each tap holds the finger for 50 ms and then waits the rest of gapMs, so taps start
        // gapMs apart: with 3 taps at 150 ms the downs fall at 0, 150 and 300 ms.
        for (int i = 0; i < times; i++) {
            long down = SystemClock.uptimeMillis();
            touch(view, MotionEvent.ACTION_DOWN, down);
            idleMs(50);
            touch(view, MotionEvent.ACTION_UP, down);
            idleMs(gapMs - 50);
        }
        // The final 400 ms lets the button's tap window close so it reports the count it gathered.
        idleMs(400);
    }

    /** Holds a finger on the view for a second (a long press); returns the down time for the lift. */
    private long hold(View view) {
        long down = SystemClock.uptimeMillis();
        // No lift is sent here; the caller must end the gesture with ACTION_UP or ACTION_CANCEL
        // using the returned down time.
        touch(view, MotionEvent.ACTION_DOWN, down);
        AppRunner.idle(1);
        return down;
    }

    private static ShadowSoundPool sounds() {
        // Reads home's private soundPool field by reflection; the shadow records every played
        // path, so a test can check which sound played.
        return shadowOf(ReflectionHelpers.<SoundPool>getField(home(), "soundPool"));
    }

    private long vibrated() {
        // The duration Robolectric's vibrator shadow recorded for the latest vibration, so each
        // check sees the most recent request.
        return shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds();
    }

    private static int lockIcon() {
        // The shadow remembers which drawable resource the lockedIcon background was built from,
        // so it can be compared with R.drawable.locked or R.drawable.unlocked.
        return shadowOf(ReflectionHelpers.<View>getField(home(), "lockedIcon").getBackground()).getCreatedFromResId();
    }

    private static int iconOf(View key) {
        ImageView icon = ReflectionHelpers.getField(key, "iconView");
        // The key's iconView must hold a BitmapDrawable; the bitmap's shadow keeps the resource it
        // was decoded from, which tells the normal icon from the pressed one.
        return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private static byte[] two(byte[] params) {
        // Keeps only the first two parameter bytes, padding with zeros when shorter; null passes
        // through so a command never sent still compares as null.
        return params == null ? null : Arrays.copyOf(params, 2);
    }

    private static long count(CarKeyDevice box, int cmd) {
        // Counts over the box's whole command history, so a count that stays the same proves
        // nothing more of that code was sent.
        return box.commands().stream().filter(c -> c.cmd == cmd).count();
    }

    // ---- J5 ----

    @Test
    public void j5KeysOnHomeLongPressKeepAliveReleaseSoundVibrationAndTheBoxResult() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-5A01").status(8, 2);   // locked, vibration on
        // Lock/unlock sound on and layout 0, so the unlock sound and the default key placement
        // apply.
        startToHome(true, 0);

        // a tap is behind the device check: home answers with the server's message
        tap(key(s(R.string.ks)), 1, 150);
        // The toast equals extraInfo from ConfigStore, and no command 2 reached the box: the tap
        // stopped at the device check.
        assertEquals(ConfigStore.getState().extraInfo, ShadowToast.getTextOfLatestToast());
        assertNull(box.lastParams(2));

        // a long press: the unlock sound, "held", the box unlocks and asks the phone to vibrate
        View unlock = key(s(R.string.ks));
        // A long press does not wait on the check: within the second of holding, the box already
        // has command 2 with {3, 1} and is unlocked.
        long down = hold(unlock);
        assertArrayEquals(new byte[] {3, 1}, two(box.lastParams(2)));
        assertEquals(1, box.lockState());
        assertTrue(sounds().wasPathPlayed("unlocked.mp3"));
        assertFalse(sounds().wasPathPlayed("locked.mp3"));
        // The box status has vibration on, so the phone vibrates for 200 ms on the box's request.
        assertEquals(200, vibrated());
        assertEquals(R.drawable.unlocked, lockIcon());
        assertTrue(texts().contains(s(R.string.jsj) + s(R.string.caz)));
        // held: a keep-alive every 3 s until the release
        AppRunner.idle(6);
        // Six seconds of holding at one keep-alive every 3 s gives exactly two 4112 commands.
        assertEquals(2, count(box, 4112));
        // The lift reuses the down time so it ends the same gesture and makes the button report a
        // release.
        touch(unlock, MotionEvent.ACTION_UP, down);
        AppRunner.idle(1);
        // The release goes out as command 2 with {4, 1}, and the success text czcg appears.
        assertArrayEquals(new byte[] {4, 1}, two(box.lastParams(2)));
        assertTrue(texts().contains(s(R.string.czcg)));
        AppRunner.idle(6);
        // After the release no more keep-alives follow: the count is still 2 after another 6 s,
        // and the success text has been taken down.
        assertEquals(2, count(box, 4112));
        assertFalse(texts().contains(s(R.string.czcg)));

        // the box's own remote locks the car (action: pressed once, vibrate)
        box.lockState(2).report(1, new byte[] {1, 0, 2, 1, 1});
        AppRunner.idle(1);
        assertTrue(texts().contains(s(R.string.yax) + s(R.string.gsj) + "！"));
        assertEquals(R.drawable.locked, lockIcon());
        // This vibration lasts 400 ms, where the unlock asked for 200.
        assertEquals(400, vibrated());
    }

    @Test
    public void keyPressButtonCountsTapsInItsWindowAndTurnsALongPressIntoPressAndRelease() {
        // A bare activity hosts a lone KeyPressButton, so its tap and long-press timing is tested
        // apart from home.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // touch and vibrated work through this field, so the plain activity must be stored here.
        activity = plain;
        KeyPressButton button = new KeyPressButton(plain);
        plain.setContentView(button);
        List<String> events = new ArrayList<>();
        button.setOnKeyClickListener(new ViewEventListener() {
            @Override
            public void onTaps(int count) {
                events.add("taps " + count);
            }

            @Override
            public void onViewPressed(View v) {
                events.add("pressed");
            }

            @Override
            public void onViewReleased(View v) {
                events.add("released");
            }
        });
        // Lets the first layout run so the button has a size and a screen position before the
        // first touch.
        idleMs(100);

        tap(button, 3, 150);
        // Three taps 150 ms apart fall in one window and arrive as a single onTaps(3).
        assertEquals(Arrays.asList("taps 3"), events);
        tap(button, 2, 450);
        // With 450 ms gaps each tap's window closes before the next one, so each is reported as
        // one tap.
        assertEquals(Arrays.asList("taps 3", "taps 1", "taps 1"), events);
        events.clear();

        long down = hold(button);
        // Holding turns into onViewPressed alone, with no tap count, and the button itself
        // vibrates for 100 ms.
        assertEquals(Arrays.asList("pressed"), events);
        assertEquals(100, vibrated());
        touch(button, MotionEvent.ACTION_UP, down);
        idleMs(200);
        // a cancel (the finger slid off) after a long press is a release too; without one it is nothing
        down = hold(button);
        touch(button, MotionEvent.ACTION_CANCEL, down);
        idleMs(200);
        // A short press of 50 ms ended by a cancel: even after a second of idling it adds no
        // event, so the final list holds exactly two pressed/released pairs.
        down = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, down);
        idleMs(50);
        touch(button, MotionEvent.ACTION_CANCEL, down);
        AppRunner.idle(1);
        assertEquals(Arrays.asList("pressed", "released", "pressed", "released"), events);
    }

    @Test
    public void homeShowsTheTapCountTheBoxReportsAndAFailedResult() {
        // No status is given, so the box starts from its default status.
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-5A01");
        // Sound off: this test checks texts and icons only.
        startToHome(false, 0);
        box.lockState(1).report(2, new byte[] {1, 0, 2, 0, 3});   // the box's remote: unlock pressed 3 times
        AppRunner.idle(1);
        // The box's report of three unlock presses is shown with the count 3 and switches the icon
        // to unlocked.
        assertTrue(texts().contains(s(R.string.yax) + s(R.string.jsj) + 3 + s(R.string.times) + "！"));
        assertEquals(R.drawable.unlocked, lockIcon());

        box.status(6, 0);   // another phone switched function key 1 off on the box: it refuses the press
        long down = hold(key(s(R.string.hbx)));
        // The press still goes out as command 3 with {3, 1}; the refusal comes back from the box
        // as the czsb toast.
        assertArrayEquals(new byte[] {3, 1}, two(box.lastParams(3)));
        assertEquals(s(R.string.czsb), ShadowToast.getTextOfLatestToast());
        touch(key(s(R.string.hbx)), MotionEvent.ACTION_UP, down);
        AppRunner.idle(1);
        // After a refused press, the release does not show the success text.
        assertFalse(texts().contains(s(R.string.czcg)));
    }

    @Test
    public void functionKeysAreShownPlacedAndDrawnAsTheBoxAndTheLayoutSettingSay() {
        // fw 14: function key 1 off, key 2 on as "find car"; the user keeps the main keys on the left
        CarKeyDevice.inRange("LYKEY-5A01").firmware(14).status(6, 2);
        // Layout 1 places the main keys to the left of the settings text, which the x comparison
        // below checks.
        startToHome(false, 1);
        // Function key 1 is off in this status, so its button is hidden altogether.
        assertEquals(View.GONE, ReflectionHelpers.<View>getField(home(), "trunkButton").getVisibility());
        // The key is found by the label that describeDeviceSlot gives for slot 2 of the saved
        // device info.
        View findCar = key(ViewUtils.describeDeviceSlot(activity.getResources(), ConfigStore.getDeviceInfo(), 2));
        assertEquals(R.drawable.home_sound, iconOf(findCar));
        long down = SystemClock.uptimeMillis();
        touch(findCar, MotionEvent.ACTION_DOWN, down);
        // The pressed icon is in place right after the down event, with no idling, so the swap
        // happens while the touch is handled.
        assertEquals(R.drawable.home_sound_press, iconOf(findCar));
        touch(findCar, MotionEvent.ACTION_UP, down);
        assertEquals(R.drawable.home_sound, iconOf(findCar));
        // Compares the left edges of the gs key and the settings text on screen.
        assertTrue(x(key(s(R.string.gs))) < x(AppRunner.findText(home(), s(R.string.setting))));
        // wash mode needs fw 15
        assertNull(AppRunner.findText(home(), s(R.string.xh)));
    }

    private static int x(View view) {
        // Screen x of the view's left edge, used to compare where keys were placed.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0];
    }

    @Test
    public void keysAndTheWashGuideSayNotConnectedWhileTheBoxIsAway() {
        // Wash mode is on in this status, so home shows the wash guide at start.
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-5A01").status(8, 8);   // in wash mode: home shows the guide
        startToHome(true, 0);
        assertTrue(texts().contains(s(R.string.ykqxhms)));
        box.outOfRange();
        AppRunner.idle(1);
        // The command count is taken after the box is out of range, so anything later must add
        // nothing to it.
        int sent = box.commands().size();

        long down = hold(key(s(R.string.gs)));
        // While the box is away, a long press gives the wljsb2 toast instead of reaching the box.
        assertEquals(s(R.string.wljsb2), ShadowToast.getTextOfLatestToast());
        touch(key(s(R.string.gs)), MotionEvent.ACTION_UP, down);
        // Neither the lock sound nor the held text appears, so nothing went past the connection
        // check.
        assertFalse(sounds().wasPathPlayed("locked.mp3"));
        assertFalse(texts().contains(s(R.string.gsj) + s(R.string.caz)));
        // The guide's aksj button also answers with czsbwljsb and shows no zzzxcz processing text.
        AppRunner.tap(home(), s(R.string.aksj));
        assertEquals(s(R.string.czsbwljsb), ShadowToast.getTextOfLatestToast());
        assertFalse(texts().contains(s(R.string.zzzxcz)));
        // Nothing was sent to the box while it was away.
        assertEquals(sent, box.commands().size());
    }

    // ---- J6 ----

    @Test
    public void j6WashModeSends4147BehindTheProcessingPopupShowsTheGuideUnlocksFromItAndExits() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-5A01");
        startToHome(false, 0);
        // the wash button is behind the device check
        AppRunner.tap(home(), s(R.string.xh));
        assertEquals(ConfigStore.getState().extraInfo, ShadowToast.getTextOfLatestToast());
        // The wash button stops at the check too: its toast is the server message and no 4147
        // reached the box.
        assertNull(box.lastParams(4147));
        ShadowToast.reset();

        // behind the check, what the confirm dialog's OK does
        ReflectionHelpers.callInstanceMethod(home(), "sendKeepUnlock");
        // The clz processing popup is shown at once, before the box answers.
        assertTrue(texts().contains(s(R.string.clz)));
        AppRunner.idle(1);
        assertEquals(1, box.lastParams(4147)[0]);
        // The box takes 4147 with first byte 1 and sets bit 8 of status byte 8; the answer removes
        // the popup and shows the guide.
        assertEquals(8, box.status()[8] & 8);
        assertFalse(texts().contains(s(R.string.clz)));
        assertTrue(texts().containsAll(Arrays.asList(s(R.string.xhms), s(R.string.ykqxhms))));

        AppRunner.tap(home(), s(R.string.aksj));
        // The guide's aksj button sends command 2 with {2, 1}; the car unlocks and the guide stays
        // up.
        assertArrayEquals(new byte[] {2, 1}, two(box.lastParams(2)));
        assertEquals(1, box.lockState());
        assertFalse(texts().contains(s(R.string.zzzxcz)));
        assertTrue(texts().contains(s(R.string.ykqxhms)));

        AppRunner.tap(home(), s(R.string.tcxhms));
        // Leaving sends 4147 with first byte 0 and clears the wash bit, and the guide goes away.
        assertEquals(0, box.lastParams(4147)[0]);
        assertEquals(0, box.status()[8] & 8);
        assertFalse(texts().contains(s(R.string.ykqxhms)));
        AppRunner.idle(6);
        // Six more seconds pass without a late timeout toast, so the wait ended when the box
        // answered.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWaitsForAnAnswerEndAfter5sAndTheGuideShowsWhileTheBoxReportsWashMode() {
        // This handler returns null, so 4147 is taken but never answered.
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-5A01").on(4147, (d, p) -> null);   // a box that does not answer
        startToHome(false, 0);
        ReflectionHelpers.callInstanceMethod(home(), "sendKeepUnlock");
        AppRunner.idle(5);
        // After 5 s the wait ends with the sbtxcsqcs toast, the popup goes, and the guide is not
        // shown because wash mode was never confirmed.
        assertEquals(s(R.string.sbtxcsqcs), ShadowToast.getTextOfLatestToast());
        assertFalse(texts().contains(s(R.string.clz)));
        assertFalse(texts().contains(s(R.string.ykqxhms)));

        // the box comes back in wash mode: home shows the guide
        box.outOfRange();
        AppRunner.idle(1);
        // The wash bit is set before the box returns, so the status read on reconnect reports wash
        // mode; six seconds allow for the reconnect.
        box.status(8, 8).backInRange();
        AppRunner.idle(6);
        assertTrue(texts().contains(s(R.string.ykqxhms)));
        // Clears the earlier timeout toast, so the check below can only see the one from the exit.
        ShadowToast.reset();
        AppRunner.tap(home(), s(R.string.tcxhms));
        // The exit waits on 4147 too, behind the zzzxcz text; unanswered, it times out after 5 s
        // and the guide stays, since the box still reports wash mode.
        assertTrue(texts().contains(s(R.string.zzzxcz)));
        AppRunner.idle(5);
        assertEquals(s(R.string.sbtxcsqcs), ShadowToast.getTextOfLatestToast());
        assertFalse(texts().contains(s(R.string.zzzxcz)));
        assertTrue(texts().contains(s(R.string.ykqxhms)));
    }
}
