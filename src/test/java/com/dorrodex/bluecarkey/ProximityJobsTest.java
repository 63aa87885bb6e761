/*
 * Walks the settings pages for proximity lock and unlock, engineering timings, shake unlock and
 * signal search by tapping texts and flipping switches on the top page. The tests check the
 * command codes and parameter bytes the box receives, the status bits those commands set, and what
 * a fresh start reads back. Each test shapes the box first (model, firmware, status, handlers that
 * never answer, range), then startToSettings opens the settings hub. back closes the top overlay
 * page. Timeouts are reached by idling the looper past 5 s, but the shake test spends real time
 * because BLECore reads the wall clock.
 */
package com.dorrodex.bluecarkey;

import static com.dorrodex.bluecarkey.AppRunner.config;
import static com.dorrodex.bluecarkey.AppRunner.flip;
import static com.dorrodex.bluecarkey.AppRunner.s;
import static com.dorrodex.bluecarkey.AppRunner.switchOf;
import static com.dorrodex.bluecarkey.AppRunner.tap;
import static com.dorrodex.bluecarkey.AppRunner.texts;
import static com.dorrodex.bluecarkey.AppRunner.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.dorrodex.setting.AboutPage;

import java.time.Duration;
import java.util.Arrays;

import standin.BoxSettings;
import standin.CarKeyDevice;

/**
 * J17 proximity lock/unlock, J20 engineering settings and J21 (shake, signal search) against the
 * stand-in box. Home's settings button is refused by the device check, so the settings hub is shown
 * as that button's handler shows it (AppRunner.settingsBehindTheCheck).
 */
@RunWith(RobolectricTestRunner.class)
public class ProximityJobsTest {
    /**
     * Kept so endApp can shut this activity down before a second start in the same test.
     */
    private ActivityController<BlueCarKey> controller;
    private BlueCarKey activity;

    @Before
    public void newProcess() {
        AppRunner.newProcess();
    }

    private void startToSettings() {
        // Starts the app and opens the settings hub as home's settings button would, behind the
        // check.
        controller = AppRunner.startToSettings();
        activity = controller.get();
    }

    private static void back() {
        // Removes the top overlay from MainLayout directly instead of sending a back press, then
        // idles so the removal settles.
        MainLayout.getInstance().removeOverlay(MainLayout.getInstance().getTopPage());
        AppRunner.idle(1);
    }

    /** Taps the text n times as a finger does, quickly. */
    private static void tapTimes(View view, int n) {
        // performClick does not move the clock, so all n clicks land in one counting window;
        // idling comes only after the last.
        for (int i = 0; i < n; i++) {
            view.performClick();
        }
        AppRunner.idle(1);
    }

    /** About's app icon (the one plain image there). */
    private static View aboutIcon(View root) {
        // Matches the exact ImageView class so subclasses are skipped; null when About has none.
        return AppRunner.find(root, ImageView.class).stream().filter(v -> v.getClass() == ImageView.class).findFirst().orElse(null);
    }

    private void openEngineering() {
        tap(s(R.string.about) + " " + s(R.string.app_name));
        assertTrue(top() instanceof AboutPage);
        // Five quick taps leave About open; one more, after the idle, opens the engineering page,
        // so the count survives the pause.
        tapTimes(aboutIcon(top()), 5);
        assertTrue(top() instanceof AboutPage);
        tapTimes(aboutIcon(top()), 1);
        assertTrue(top() instanceof CarKeySettingPage2);
    }

    @Test
    public void j17ProximityLockUnlockIsSentPairedAndKept() throws Exception {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-P1").status(7, 1);   // fw 21, keyless supported
        startToSettings();
        tap(s(R.string.clkjkgssz));
        assertTrue(top() instanceof CarKeySettingsPage);
        // The distance row stays hidden until the proximity switch is on.
        assertFalse(texts().contains(s(R.string.kgsjl)));

        // on (4098), distance "far" (4101 [65, 85]), proximity unlock (4104), keyless (4168)
        flip(s(R.string.qykjgjs));
        tap(s(R.string.kgsjl));
        tap(s(R.string.y));
        flip(s(R.string.qykjjs));
        flip(s(R.string.qysskgs));
        // Choosing y sends 4101 with {65, 85}, and the other switches each send 1 as their first
        // byte.
        assertArrayEquals(new byte[] {65, 85}, Arrays.copyOf(box.lastParams(4101), 2));
        assertEquals(1, box.lastParams(4104)[0]);
        assertEquals(1, box.lastParams(4168)[0]);
        byte[] st = box.status();
        // The box keeps the proximity settings as the two low bits of status byte 0 and the
        // keyless bit 0x40 of byte 8.
        assertEquals(3, st[0] & 3);
        assertEquals(0x40, st[8] & 0x40);
        assertTrue(texts().contains(s(R.string.y)));
        assertFalse(texts().contains(s(R.string.clz)));

        // pairing: 0x1026, then the phone's pairing request, which the user confirms
        tap(s(R.string.fqpd));
        // Pairing begins with 0x1026; confirmPairing then plays the user accepting the phone's
        // pairing request.
        assertTrue(box.lastParams(0x1026) != null);
        BoxSettings.of(box).confirmPairing();
        AppRunner.idle(1);
        assertTrue(ShadowToast.showedToast(s(R.string.sbpdcg)));
        assertTrue(texts().contains(s(R.string.ypd)));

        // the footer tapped 9 times: the thresholds, set by hand (4101 [40, 85])
        tapTimes(AppRunner.findText(top(), s(R.string.syxzcl)), 8);
        assertTrue(top() instanceof CarKeySettingsPage);
        tapTimes(AppRunner.findText(top(), s(R.string.syxzcl)), 1);
        assertTrue(top() instanceof ThresholdSettingPage);
        assertTrue(texts().containsAll(Arrays.asList("65", "85")));
        tap(s(R.string.kjjs));
        // Only the first field changes to 40; the second stays 85 in the 4101 sent.
        AppRunner.enterText(top(), 0, "40");
        tap(s(R.string.ok));
        assertArrayEquals(new byte[] {40, 85}, Arrays.copyOf(box.lastParams(4101), 2));
        assertTrue(texts().containsAll(Arrays.asList("40", "85")));
        back();

        // background running: the vendor's auto-start screen, battery optimisation, the lock-app tutorial
        tap(s(R.string.szhtyx));
        assertTrue(top() instanceof SettingPage);
        // The manufacturer reported by Build decides which auto-start screen is started, as the
        // assert that follows checks.
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName highPower = ComponentName.unflattenFromString("com.android.settings/.Settings$HighPowerApplicationsActivity");
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers the high-power settings activity with a launcher filter so the package manager
        // can resolve it and the app can start it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(highPower);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(highPower, launcher);
        // Clears earlier starts so each getNextStartedActivity below returns the activity started
        // by the tap just before it.
        shadowOf(activity).clearNextStartedActivities();
        tap(s(R.string.kjzdyx));
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(s(R.string.gbdlyh));
        assertEquals(highPower, shadowOf(activity).getNextStartedActivity().getComponent());
        tap(s(R.string.drwjmsd));
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        // The lock-app tutorial opens as an ACTION_VIEW intent whose data carries f=lockapp.
        assertEquals(Intent.ACTION_VIEW, tutorial.getAction());
        assertTrue(tutorial.getDataString().contains("f=lockapp"));

        // a new start: the box reports what it keeps (0x1006, 4117)
        AppRunner.endApp(controller);
        startToSettings();
        tap(s(R.string.clkjkgssz));
        assertTrue(switchOf(s(R.string.qykjgjs)).getSwitch());
        assertTrue(switchOf(s(R.string.qykjjs)).getSwitch());
        assertTrue(switchOf(s(R.string.qysskgs)).getSwitch());
        assertTrue(texts().containsAll(Arrays.asList(s(R.string.jj), s(R.string.ypd))));
        assertTrue(config().contains("<closerSWEnabled>1</closerSWEnabled>"));
    }

    @Test
    public void j20EngineeringValuesAreReadWrittenAndKept() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-P2");
        startToSettings();
        // The engineering page reads the box's values with 0x1012 when it opens.
        openEngineering();
        // the box's values (0x1012): open 0.6 s, close 0.5 s, long press 3 s, 0.3 s, 2 s, press once
        assertTrue(texts().containsAll(Arrays.asList("0.6" + s(R.string.second), "0.5" + s(R.string.second),
                "3" + s(R.string.second), "2.0" + s(R.string.second), s(R.string.press) + 1 + s(R.string.times))));

        tap(s(R.string.zdcasj));
        tap("8" + s(R.string.second));
        tap(s(R.string.clqdjc));
        // Voltage is typed as text; 12.5 is sent as 125, in tenths, at index 10 of the 0x1028
        // payload.
        AppRunner.enterText(top(), 0, "12.5");
        tap(s(R.string.ok));
        flip(s(R.string.cyscx));
        tap(s(R.string.ssgyms));
        tap(s(R.string.jgs));
        // One 0x1028 carries every engineering value, and the xrz writing text is gone once the
        // box has answered.
        assertArrayEquals(new byte[] {13, 6, 5, 8, 3, 20, 1, 1, 0, 0, 125, 1, 0, 2}, box.lastParams(0x1028));
        assertFalse(texts().contains(s(R.string.xrz)));

        // kept by the box: read again when the page opens again; the long-press time is in its status too
        back();
        back();
        openEngineering();
        assertTrue(texts().containsAll(Arrays.asList("8" + s(R.string.second), "12.5V", s(R.string.jgs))));
        assertTrue(switchOf(s(R.string.cyscx)).getSwitch());
        // Status byte 9 holds the 8 chosen for zdcasj.
        assertEquals(8, box.status()[9]);
    }

    @Test
    public void j21ShakeUnlocksThroughTheServiceAndSignalSearchFollowsTheBox() throws Exception {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer must exist before the page turns shaking on, or there is no sensor to
        // listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-P3");   // locked
        activity = AppRunner.startToHome().get();

        // The page is shown straight on top, without going through the settings hub.
        MainLayout.getInstance().showPage(new UnlockSettingsPage(activity));
        AppRunner.idle(1);
        flip("开启摇一摇功能");
        tap("灵敏度");
        tap("低");
        // At low sensitivity 800 ms of this shake sends nothing, so no command 2 reaches the box.
        shake(sensors, 800, () -> false);
        assertNull(box.lastParams(2));
        tap("灵敏度");
        tap("高");
        // At high sensitivity the same shake unlocks within 3 s; the loop stops as soon as the box
        // reports unlocked.
        shake(sensors, 3000, () -> box.lockState() == 1);
        assertEquals(1, box.lockState());
        assertTrue(config().contains("<shakeEnabled>1</shakeEnabled>"));
        // The config keeps shaking on and sensitivity type 2 after high is chosen.
        assertTrue(config().contains("<shakeType>2</shakeType>"));
        flip("开启摇一摇功能");
        int sent = box.commands().size();
        shake(sensors, 800, () -> false);
        // With shaking switched off, the same shake adds no command.
        assertEquals(sent, box.commands().size());
        back();

        // signal search: RSSI read from the box every 300 ms
        box.rssi(-70);
        MainLayout.getInstance().showPage(new SignalSearchPage(activity));
        AppRunner.idle(1);
        box.rssi(-55);
        AppRunner.idle(1);
        // A stronger -55 shows the approaching text, a weaker -80 the moving-away text, and a box
        // out of range shows the searching text.
        assertTrue(texts().containsAll(Arrays.asList("-55", "正在靠近车辆...")));
        box.rssi(-80);
        AppRunner.idle(1);
        assertTrue(texts().containsAll(Arrays.asList("-80", "离车辆越来越远了...")));
        box.outOfRange();
        AppRunner.idle(1);
        assertTrue(texts().contains("车辆未在可探测范围内，\n正在探测中..."));
    }

    /**
     * Shakes the phone moderately (the acceleration swings back and forth by 0.5 m/s^2 per ms, a
     * reading every 20 ms) for up to ms milliseconds or until done holds. BLECore times the readings
     * with the wall clock (System.currentTimeMillis), which idling the looper does not move, so the
     * shake takes real time (bounded).
     */
    private static void shake(SensorManager sensors, long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float x = 0;
        long last = System.currentTimeMillis();
        long end = last + ms;
        // Stops at the deadline or as soon as done holds, so a passing check ends early.
        for (int i = 0; System.currentTimeMillis() < end && !done.getAsBoolean(); i++) {
            long now = System.currentTimeMillis();
            // Steps alternate in sign and scale with elapsed wall time, and Math.max keeps each
            // step at least 0.5. With about 20 ms per round, x goes 0.5, about -9.5, about 0.5 and
            // so on: a swing of roughly 10 m/s^2 around 0 while z stays at gravity.
            x += (i % 2 == 0 ? 0.5f : -0.5f) * Math.max(1, now - last);
            last = now;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {x, 0f, 9.8f}).build());
            // Idling runs whatever the listeners posted to the main looper; the sleep that follows
            // is what actually moves the wall clock BLECore reads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A last idle lets an unlock started by the final reading reach the box before the caller
        // checks.
        AppRunner.idle(1);
    }

    @Test
    public void pairingNobodyConfirmsAndCommandsWithoutAnswerTimeOutThresholdsKeepTheirBounds() {
        // Firmware 4 still gets CarKeySettingsPage, unlike the firmware 3 boxes below.
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-P4").firmware(4);
        startToSettings();
        tap(s(R.string.clkjkgssz));
        assertTrue(top() instanceof CarKeySettingsPage);
        flip(s(R.string.qykjgjs));

        // the user never confirms the phone's pairing request: it ends with the box's window
        tap(s(R.string.fqpd));
        // The request stays open for the box's PAIR_SECONDS window; one second more ends it with
        // no pairing and no success toast, and the fqpd button is shown again.
        assertTrue(BoxSettings.of(box).pairingRequested());
        AppRunner.idle(BoxSettings.PAIR_SECONDS + 1);
        assertFalse(BoxSettings.of(box).pairingRequested());
        assertFalse(BoxSettings.of(box).paired());
        assertFalse(ShadowToast.showedToast(s(R.string.sbpdcg)));
        assertTrue(texts().contains(s(R.string.fqpd)));

        // a command the box does not answer: the wait ends after 5 s with the timeout message
        box.on(4104, (d, p) -> null);
        // 4104 is never answered, so the clz popup stays until the 5 s wait ends with the
        // sbtxcsqcs toast.
        flip(s(R.string.qykjjs));
        assertTrue(texts().contains(s(R.string.clz)));
        AppRunner.idle(6);
        assertEquals(s(R.string.sbtxcsqcs), ShadowToast.getTextOfLatestToast());
        assertFalse(texts().contains(s(R.string.clz)));

        // thresholds: 0..100 only
        tapTimes(AppRunner.findText(top(), s(R.string.syxzcl)), 9);
        int sent = box.commands().size();
        // Both 101 and an empty entry are refused with the qsr0_100 toast; back closes the page
        // before the next try.
        for (String refused : new String[] {"101", ""}) {
            tap(s(R.string.lkgs));
            AppRunner.enterText(top(), 0, refused);
            tap(s(R.string.ok));
            assertEquals(s(R.string.qsr0_100), ShadowToast.getTextOfLatestToast());
            back();
        }
        // No refused entry sent anything.
        assertEquals(sent, box.commands().size());
        tap(s(R.string.lkgs));
        AppRunner.enterText(top(), 0, "100");
        tap(s(R.string.ok));
        // 100, the upper bound, is accepted and sent as the second byte of 4101.
        assertArrayEquals(new byte[] {50, 100}, Arrays.copyOf(box.lastParams(4101), 2));
    }

    @Test
    public void oldBoxesGetTheCloserPageAndTheShortEngineeringWrite() {
        // Firmware 3 gets the older CloserKeySettingsPage.
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-P5").firmware(3);
        startToSettings();
        tap(s(R.string.clkjkgssz));
        assertTrue(top() instanceof CloserKeySettingsPage);
        flip("启用靠近关解锁");
        flip("启用离开关锁");
        // The closer switches set bit 4 of status byte 0.
        assertEquals(4, box.status()[0] & 4);
        tap("蓝牙配对密码设置");
        AppRunner.enterText(top(), 0, "12345");
        tap("确定");
        // Five digits are refused with the length toast and no 4100 is sent; six digits are stored
        // on the box and the page stays open.
        assertEquals("密码长度必须是6位！", ShadowToast.getTextOfLatestToast());
        assertNull(box.lastParams(4100));
        AppRunner.enterText(top(), 0, "654321");
        tap("确定");
        assertEquals("654321", BoxSettings.of(box).closerPassword());
        assertTrue(top() instanceof CloserKeySettingsPage);
        back();

        // below fw 6 the engineering page shows the first four values and writes them with 0x1011
        openEngineering();
        assertFalse(texts().contains(s(R.string.sksjjg)));
        tap(s(R.string.dasj));
        tap("0.3" + s(R.string.second));
        // The short write 0x1011 carries four values, and 0x1028 is never used.
        assertArrayEquals(new byte[] {6, 5, 3, 3}, Arrays.copyOf(box.lastParams(0x1011), 4));
        assertNull(box.lastParams(0x1028));
    }

    @Test
    public void writesWhileTheBoxIsOutOfRangeLeaveThePageFree() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-P7").firmware(3);
        startToSettings();
        tap(s(R.string.clkjkgssz));
        flip("启用靠近关解锁");
        // The box goes out of range after the first switch, so the password write finds it away.
        box.outOfRange();
        AppRunner.idle(1);
        tap("蓝牙配对密码设置");
        AppRunner.enterText(top(), 0, "654321");
        tap("确定");
        assertEquals("操作失败，未连接设备！", ShadowToast.getTextOfLatestToast());
        // The failure toast appears and no processing text is left blocking the page.
        assertFalse(texts().contains("处理中..."));
        back();

        box.backInRange();
        // Six seconds let the box reconnect, so the engineering page can read its values on
        // opening.
        AppRunner.idle(6);
        openEngineering();
        box.outOfRange();
        AppRunner.idle(1);
        tap(s(R.string.dasj));
        tap("0.3" + s(R.string.second));
        assertEquals(s(R.string.czsbwljsb), ShadowToast.getTextOfLatestToast());
        // The engineering write while away fails with czsbwljsb and leaves no xrz writing text.
        assertFalse(texts().contains(s(R.string.xrz)));
    }

    @Test
    public void engineeringRowsKeepTheirBounds() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-P6");
        startToSettings();
        openEngineering();
        // 4.9, 30.5 and 28 are out of the accepted range and give srzqdsz; 12,5 uses a comma and
        // fails parsing with srgscw.
        String[][] refused = {{"4.9", s(R.string.srzqdsz)}, {"30.5", s(R.string.srzqdsz)}, {"28", s(R.string.srzqdsz)}, {"12,5", s(R.string.srgscw)}};
        for (String[] entry : refused) {
            tap(s(R.string.clqdjc));
            AppRunner.enterText(top(), 0, entry[0]);
            tap(s(R.string.ok));
            assertEquals(entry[1], ShadowToast.getTextOfLatestToast());
            back();
        }
        // No refused entry reached the box.
        assertNull(box.lastParams(0x1028));
        tap(s(R.string.clqdjc));
        AppRunner.enterText(top(), 0, "5");
        tap(s(R.string.ok));
        tap(s(R.string.yssdcsh));
        tap("4" + s(R.string.second));
        tap(s(R.string.schysdd));
        tap("8" + s(R.string.second));
        tap(s(R.string.sksjjg));
        tap("4" + s(R.string.second));
        // The last 0x1028 holds each value in tenths: 4 s as 40 at index 1, 8 s as 80 at index 2,
        // 4 s as 40 at index 5, and 5 V as 50 at index 10.
        byte[] sent = box.lastParams(0x1028);
        assertEquals(40, sent[1]);
        assertEquals(80, sent[2]);
        assertEquals(40, sent[5]);
        assertEquals(50, sent[10]);
    }
}
