package com.dorrodex.bluecarkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.AssetSoundPool;
import standin.CarKeyDevice;

/** J5 key buttons and J6 wash mode on home, pressed as a finger does, against the stand-in box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", shadows = AssetSoundPool.class)
public class HomeKeysTest {
    private BlueCarKey activity;

    @Before
    public void newProcess() {
        AppRunner.newProcess();
    }

    static CarKeyDevice teach(CarKeyDevice box) {
        box.on(1, (d, p) -> { int b = d.lockState(); d.lockState(2); return new byte[] {1, 0, p[0], (byte) (b != 2 ? 1 : 0), p[1]}; });
        box.on(2, (d, p) -> { int b = d.lockState(); d.lockState(1); return new byte[] {1, 0, p[0], (byte) (b != 1 ? 1 : 0), p[1]}; });
        box.on(3, (d, p) -> new byte[] {(byte) (d.status()[6] & 1), 0, p[0], p[1]});
        box.on(4, (d, p) -> new byte[] {(byte) (d.status()[6] >> 1 & 1), 0, p[0], p[1]});
        box.on(4112, (d, p) -> null);
        box.on(4147, (d, p) -> { d.status(8, p[0] != 0 ? d.status()[8] | 8 : d.status()[8] & ~8); return new byte[] {1, p[0]}; });
        return box;
    }

    /** A user who earlier chose these settings (lock/unlock sound, key layout) starts the app and reaches home. */
    private void startToHome(boolean sound, int layout) {
        ConfigStore.getState().unlockEnabled = sound;
        ConfigStore.getState().retryCount = layout;
        ConfigStore.save(RuntimeEnvironment.getApplication());
        AppRunner.newProcess();
        activity = AppRunner.start(true).get();
        AppRunner.toHome(activity);
        assertTrue(texts().contains(s(R.string.yljsb)));
    }

    private String s(int id) {
        return activity.getString(id);
    }

    private static View home() {
        return MainLayout.getInstance().getHomePage();
    }

    private static List<String> texts() {
        return AppRunner.texts(home());
    }

    private View key(String label) {
        View view = AppRunner.findText(home(), label);
        assertNotNull(label + " not in " + texts(), view);
        while (!(view instanceof KeyPressButton)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void idleMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger event at the middle of the key, through the activity's window. */
    private void touch(View key, int action, long downTime) {
        int[] at = new int[2];
        key.getLocationOnScreen(at);
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                at[0] + key.getWidth() / 2f, at[1] + key.getHeight() / 2f, 0));
    }

    /** Taps the key times times, 150 ms apart, then waits out the tap window and the box's reply. */
    private void tap(String label, int times) {
        View key = key(label);
        for (int i = 0; i < times; i++) {
            long down = SystemClock.uptimeMillis();
            touch(key, MotionEvent.ACTION_DOWN, down);
            idleMs(50);
            touch(key, MotionEvent.ACTION_UP, down);
            idleMs(100);
        }
        AppRunner.idle(1);
    }

    private static ShadowSoundPool sounds() {
        return shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(home(), "soundPool"));
    }

    private long vibrated() {
        return shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds();
    }

    private static int resId(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static int iconOf(View key) {
        ImageView icon = ReflectionHelpers.getField(key, "iconView");
        return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private static byte[] two(byte[] params) {
        return params == null ? null : Arrays.copyOf(params, 2);
    }

    private static long count(CarKeyDevice box, int cmd) {
        return box.commands().stream().filter(c -> c.cmd == cmd).count();
    }

    private void confirmWash() {
        AppRunner.tap(home(), s(R.string.xh));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(AppRunner.findText(dialog, s(R.string.qdykqxh)));
        AppRunner.tap(dialog, s(R.string.ok));
    }

    // ---- J5 ----

    @Test
    public void j5LockUnlockAndFunctionKeySendTheTapShowTheBoxResultPlayTheSoundAndVibrate() {
        CarKeyDevice box = teach(CarKeyDevice.inRange("LYKEY-5A01")).lockState(1).status(8, 2);   // unlocked, vibration on
        startToHome(true, 0);

        tap(s(R.string.gs), 1);
        assertArrayEquals(new byte[] {2, 1}, two(box.lastParams(1)));
        assertEquals(2, box.lockState());
        assertTrue(texts().contains(s(R.string.yax) + s(R.string.gsj) + "！"));
        assertEquals(R.drawable.locked, resId(ReflectionHelpers.getField(home(), "lockedIcon")));
        assertTrue(sounds().wasPathPlayed("locked.mp3"));
        assertFalse(sounds().wasPathPlayed("unlocked.mp3"));
        assertEquals(400, vibrated());

        tap(s(R.string.ks), 1);
        assertArrayEquals(new byte[] {2, 1}, two(box.lastParams(2)));
        assertEquals(1, box.lockState());
        assertTrue(texts().contains(s(R.string.yax) + s(R.string.jsj) + "！"));
        assertEquals(R.drawable.unlocked, resId(ReflectionHelpers.getField(home(), "lockedIcon")));
        assertTrue(sounds().wasPathPlayed("unlocked.mp3"));
        assertEquals(200, vibrated());

        tap(s(R.string.hbx), 1);
        assertArrayEquals(new byte[] {2, 1}, two(box.lastParams(3)));
        assertTrue(texts().contains(s(R.string.yax) + s(R.string.hbx) + s(R.string.key) + "！"));
        // the result text goes after 2 s
        AppRunner.idle(2);
        assertFalse(texts().contains(s(R.string.yax) + s(R.string.hbx) + s(R.string.key) + "！"));
    }

    @Test
    public void tapsWithinTheTapWindowAreCountedAndTheBoxKeyModesPickTheSingleTapAction() {
        // auto window-up on; key 1 (trunk) presses twice, key 2 (find car) on and long-presses
        CarKeyDevice box = teach(CarKeyDevice.inRange("LYKEY-5A01")).status(0, 0x48).status(6, 1 | 2 << 2 | 2 | 4 << 5);
        startToHome(false, 0);

        tap(s(R.string.ks), 3);
        assertEquals(1, count(box, 2));
        assertArrayEquals(new byte[] {2, 3}, two(box.lastParams(2)));
        assertTrue(texts().contains(s(R.string.yax) + s(R.string.jsj) + 3 + s(R.string.times) + "！"));
        // taps further apart than the window are single taps
        tap(s(R.string.ks), 1);
        tap(s(R.string.ks), 1);
        assertEquals(3, count(box, 2));
        assertArrayEquals(new byte[] {2, 1}, two(box.lastParams(2)));

        // with auto window-up a single lock tap is the long lock; two taps are two
        tap(s(R.string.gs), 1);
        assertArrayEquals(new byte[] {5, 1}, two(box.lastParams(1)));
        assertTrue(texts().contains(s(R.string.yca) + s(R.string.gsj)));
        tap(s(R.string.gs), 2);
        assertArrayEquals(new byte[] {2, 2}, two(box.lastParams(1)));

        tap(s(R.string.hbx), 1);
        assertArrayEquals(new byte[] {2, 2}, two(box.lastParams(3)));
        tap(s(R.string.hbx), 3);
        assertArrayEquals(new byte[] {2, 3}, two(box.lastParams(3)));
        tap(s(R.string.xc), 1);
        assertArrayEquals(new byte[] {5, 1}, two(box.lastParams(4)));
    }

    @Test
    public void longPressVibratesSendsThePressKeepsItAliveEvery3sAndTheReleaseEndsIt() {
        CarKeyDevice box = teach(CarKeyDevice.inRange("LYKEY-5A01")).status(6, 1 | 2).status(10, 0x10);
        startToHome(false, 0);
        View findCar = key(s(R.string.xc));
        long down = SystemClock.uptimeMillis();
        touch(findCar, MotionEvent.ACTION_DOWN, down);
        assertEquals(R.drawable.home_sound_press, iconOf(findCar));
        AppRunner.idle(1);
        assertEquals(100, vibrated());
        assertArrayEquals(new byte[] {3, 1}, two(box.lastParams(4)));
        assertTrue(texts().contains(s(R.string.xc) + s(R.string.key) + s(R.string.caz)));
        assertEquals(0, count(box, 4112));
        AppRunner.idle(6);
        assertEquals(2, count(box, 4112));

        touch(findCar, MotionEvent.ACTION_UP, down);
        AppRunner.idle(1);
        assertArrayEquals(new byte[] {4, 1}, two(box.lastParams(4)));
        assertEquals(R.drawable.home_sound, iconOf(findCar));
        assertTrue(texts().contains(s(R.string.czcg)));
        AppRunner.idle(6);
        assertEquals(2, count(box, 4112));
        assertEquals(2, count(box, 4));

        // a cancelled long press (the finger slid off) is a release too
        View lock = key(s(R.string.gs));
        down = SystemClock.uptimeMillis();
        touch(lock, MotionEvent.ACTION_DOWN, down);
        AppRunner.idle(1);
        touch(lock, MotionEvent.ACTION_CANCEL, down);
        AppRunner.idle(1);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(box.commands().get(box.commands().size() - 2).cmd, box.commands().get(box.commands().size() - 1).cmd));
        assertArrayEquals(new byte[] {4, 1}, two(box.lastParams(1)));
    }

    @Test
    public void aKeyTheBoxRefusesShowsOperationFailed() {
        CarKeyDevice box = teach(CarKeyDevice.inRange("LYKEY-5A01"));
        startToHome(false, 0);
        box.status(6, 0);   // another phone switched function key 1 off on the box
        tap(s(R.string.hbx), 1);
        assertArrayEquals(new byte[] {2, 1}, two(box.lastParams(3)));
        assertEquals(s(R.string.czsb), ShadowToast.getTextOfLatestToast());
        assertFalse(texts().contains(s(R.string.yax) + s(R.string.hbx) + s(R.string.key) + "！"));
    }

    @Test
    public void keysAndWashModeSayNotConnectedWhileTheBoxIsAway() {
        CarKeyDevice box = teach(CarKeyDevice.inRange("LYKEY-5A01"));
        startToHome(true, 0);
        box.outOfRange();
        AppRunner.idle(1);
        int sent = box.commands().size();

        tap(s(R.string.gs), 1);
        assertEquals(s(R.string.wljsb2), ShadowToast.getTextOfLatestToast());
        assertFalse(sounds().wasPathPlayed("locked.mp3"));
        confirmWash();
        assertEquals(s(R.string.czsbwljsb), ShadowToast.getTextOfLatestToast());
        assertFalse(texts().contains(s(R.string.clz)));
        assertEquals(sent, box.commands().size());
    }

    @Test
    public void functionKeysAreShownPlacedAndDrawnAsTheBoxAndTheLayoutSettingSay() {
        // fw 14: key 1 off, key 2 on as "left door"; the user keeps the main keys on the left
        CarKeyDevice box = teach(CarKeyDevice.inRange("LYKEY-5A01")).firmware(14).status(6, 2).status(10, 0x20);
        startToHome(false, 1);
        assertEquals(View.GONE, ReflectionHelpers.<View>getField(home(), "trunkButton").getVisibility());
        View leftDoor = key(slot(2));
        assertEquals(R.drawable.home_leftdoor, iconOf(leftDoor));
        assertTrue(x(key(s(R.string.gs))) < x(AppRunner.findText(home(), s(R.string.setting))));
        // wash mode needs fw 15
        assertNull(AppRunner.findText(home(), s(R.string.xh)));
    }

    private String slot(int slot) {
        return com.dorrodex.utils.ViewUtils.describeDeviceSlot(activity.getResources(), ConfigStore.getDeviceInfo(), slot);
    }

    private static int x(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0];
    }

    // ---- J6 ----

    @Test
    public void j6WashModeConfirmSends4147ShowsTheGuideUnlocksFromItAndExits() {
        CarKeyDevice box = teach(CarKeyDevice.inRange("LYKEY-5A01"));
        startToHome(false, 0);
        confirmWash();
        assertEquals(1, box.lastParams(4147)[0]);
        assertTrue(texts().contains(s(R.string.ykqxhms)));
        assertFalse(texts().contains(s(R.string.clz)));
        assertEquals(8, box.status()[8] & 8);

        AppRunner.tap(home(), s(R.string.aksj));
        assertArrayEquals(new byte[] {2, 1}, two(box.lastParams(2)));
        assertEquals(1, box.lockState());
        assertTrue(texts().contains(s(R.string.ykqxhms)));

        AppRunner.tap(home(), s(R.string.tcxhms));
        assertEquals(0, box.lastParams(4147)[0]);
        assertEquals(0, box.status()[8] & 8);
        assertFalse(texts().contains(s(R.string.ykqxhms)));
        AppRunner.idle(6);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWaitsForAnAnswerEndAfter5sAndTheGuideShowsWhileTheBoxReportsWashMode() {
        CarKeyDevice box = teach(CarKeyDevice.inRange("LYKEY-5A01")).on(4147, (d, p) -> null);   // a box that does not answer
        startToHome(false, 0);
        confirmWash();
        assertTrue(texts().contains(s(R.string.clz)));
        AppRunner.idle(5);
        assertEquals(s(R.string.sbtxcsqcs), ShadowToast.getTextOfLatestToast());
        assertFalse(texts().contains(s(R.string.clz)));
        assertFalse(texts().contains(s(R.string.ykqxhms)));

        // the box comes back in wash mode: home shows the guide
        box.outOfRange();
        AppRunner.idle(1);
        box.status(8, 8).backInRange();
        AppRunner.idle(6);
        assertTrue(texts().contains(s(R.string.ykqxhms)));
        ShadowToast.reset();
        AppRunner.tap(home(), s(R.string.tcxhms));
        assertTrue(texts().contains(s(R.string.zzzxcz)));
        AppRunner.idle(5);
        assertEquals(s(R.string.sbtxcsqcs), ShadowToast.getTextOfLatestToast());
        assertFalse(texts().contains(s(R.string.zzzxcz)));
        assertTrue(texts().contains(s(R.string.ykqxhms)));
    }
}
