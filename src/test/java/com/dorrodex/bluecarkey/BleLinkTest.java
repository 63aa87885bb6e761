/*
 * Exercises, under Robolectric, how home links to a CarKeyDevice box through BLEService. The tests
 * cover the service's foreground notification, the Bluetooth and permission prompts,
 * authentication with the saved or a newly typed password, password reset and change, switching
 * boxes, and reconnecting from an alarm or after boot. Each test first declares the boxes in
 * range. It then starts the app through AppRunner and drives it by tapping visible texts,
 * advancing time with AppRunner.idle between steps. Assertions check the UI texts, what the box
 * recorded, and the device info kept in ConfigStore, which carries a connection over to later
 * launches.
 */
package com.dorrodex.bluecarkey;

import static com.dorrodex.bluecarkey.AppRunner.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dorrodex.utils.ViewUtils;

import java.util.Arrays;
import java.util.List;

import standin.CarKeyDevice;

/** J4, J7-J10: home's link to the car-key box (stand-in) through BLEService, passwords, device switch, background. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    @Before
    public void newProcess() {
        // Runs before every test, so each test starts from the state AppRunner.newProcess sets up
        // rather than from what the previous test left behind.
        AppRunner.newProcess();
    }

    private static List<String> texts(BlueCarKey activity) {
        // All texts under the activity's root view, in view order; most checks here only test
        // membership.
        return AppRunner.texts(root(activity));
    }

    private static int backgroundOf(String field) {
        // Reads a private view field of the home page by reflection, so renaming that field breaks
        // this lookup.
        View view = ReflectionHelpers.getField(MainLayout.getInstance().getHomePage(), field);
        // Returns the drawable resource id the background was created from, or 0 when the view is
        // not VISIBLE. For example, a visible lockedIcon built from R.drawable.unlocked yields
        // R.drawable.unlocked.
        return view.getVisibility() == View.VISIBLE ? shadowOf(view.getBackground()).getCreatedFromResId() : 0;
    }

    @Test
    public void homeBindsServiceAsksForBluetoothAndPermissionsThenConnectsAndShowsTheBox() throws Exception {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-5A01").voltage(1234).lockState(1).status(12, 120);
        BlueCarKey activity = AppRunner.start(true).get();
        AppRunner.tap(root(activity), activity.getString(R.string.tybjx));

        // home bound BLEService, which runs in the foreground on its notification channel
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The channel id must match the string the service registers, and notification id 1 is the
        // one it posts while running in the foreground.
        assertNotNull(notifications.getNotificationChannel("bluecarkeyUpdateChannel"));
        assertNotNull(shadowOf(notifications).getNotification(1));
        // Bluetooth is off: home asks the system to turn it on, then for the runtime permissions
        assertTrue(AppRunner.answerBluetoothRequest(activity, true));
        assertTrue(AppRunner.tapLink(root(activity), activity.getString(R.string.djsqqx)));
        // The exact three permissions in this order are expected, so adding, dropping or
        // reordering a requested permission fails this check.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        AppRunner.answerPermissions(activity, true);
        // Two idle steps after granting give the scan, connect and authentication time to complete
        // before the UI is read.
        AppRunner.idle(2);

        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.yljsb)));
        assertTrue(texts.contains("LYKEY-5A01"));
        assertTrue(texts.contains(activity.getString(R.string.dy) + ":12.34"));
        assertEquals(R.drawable.unlocked, backgroundOf("lockedIcon"));
        assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(MainLayout.getInstance().getHomePage(), "engineView")).getVisibility());
        assertTrue(box.isAuthenticated());
        // Checks the first command the box received after authentication.
        assertEquals(0x1006, box.commands().get(0).cmd);
        // the app keeps the box it connected to
        assertEquals(box.address(), ConfigStore.getDeviceInfo().serialNumber);
        assertEquals("LYKEY-5A01", ConfigStore.getDeviceInfo().model);
    }

    @Test
    public void wrongPasswordOpensTheDialogWhoseConnectUsesTheNewPassword() {
        // The box expects a password other than the app's, so the first link fails authentication
        // and home shows mmcwqsr.
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-5A01").password("654321");
        BlueCarKey activity = AppRunner.startToHome().get();
        assertTrue(texts(activity).contains(activity.getString(R.string.mmcwqsr)));
        assertFalse(box.isAuthenticated());

        AppRunner.tap(root(activity), activity.getString(R.string.lj));
        // Tapping lj with the field empty only shows the qsrljmm toast and does not try to
        // connect.
        assertEquals(activity.getString(R.string.qsrljmm), ShadowToast.getTextOfLatestToast());
        AppRunner.enterText(root(activity), 0, "654321");
        AppRunner.tap(root(activity), activity.getString(R.string.lj));
        AppRunner.idle(1);

        assertTrue(box.isAuthenticated());
        assertTrue(texts(activity).contains(activity.getString(R.string.yljsb)));
        assertFalse(texts(activity).contains(activity.getString(R.string.mmcwqsr)));
        // What is persisted is the MD5 hex of the accepted password, not the password itself.
        assertEquals(ViewUtils.md5Hex("654321"), ConfigStore.getDeviceInfo().md5Token);
    }

    @Test
    public void resetDevicePasswordFromTheDialogRestartsTheBoxAndReconnectsWithTheDefault() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-5A01").password("654321");
        BlueCarKey activity = AppRunner.startToHome().get();

        AppRunner.tap(root(activity), activity.getString(R.string.czsbmm));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(AppRunner.findText(dialog, activity.getString(R.string.yfsczmmzl)));
        AppRunner.tap(dialog, activity.getString(R.string.zdlms));
        // The box takes the default password at the moment of the zdlms tap. The six idle steps
        // then cover its restart and the reconnect with that default.
        assertEquals(ViewUtils.md5Hex(CarKeyDevice.DEFAULT_PASSWORD), box.passwordMd5());
        AppRunner.idle(6);

        assertTrue(box.isAuthenticated());
        assertTrue(texts(activity).contains(activity.getString(R.string.yljsb)));
    }

    @Test
    public void passwordSetupFromSettingsRefusesBadPasswordsThenChangesTheBoxPassword() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-5A01");
        BlueCarKey activity = AppRunner.startToHome().get();
        AppRunner.settingsBehindTheCheck(activity);
        AppRunner.tap(root(activity), activity.getString(R.string.sbfwmm));
        assertTrue(MainLayout.getInstance().getTopPage() instanceof PasswordSetupPage);

        // Each row holds the password, its confirmation and the toast expected. The rows cover a
        // mismatch, 123456 refused with yesswl, 17 characters refused and 5 characters refused.
        String[][] refused = {
                {"1234567", "7654321", activity.getString(R.string.lcsrdmm)},
                {"123456", "123456", activity.getString(R.string.yesswl)},
                {"12345678901234567", "12345678901234567", activity.getString(R.string.mmcdbncg16)},
                {"12345", "12345", activity.getString(R.string.mmcdbndy6)},
        };
        for (String[] entry : refused) {
            AppRunner.enterText(root(activity), 0, entry[0]);
            AppRunner.enterText(root(activity), 1, entry[1]);
            AppRunner.tap(root(activity), activity.getString(R.string.bc));
            assertEquals(entry[2], ShadowToast.getTextOfLatestToast());
            // A refused save keeps the user on PasswordSetupPage.
            assertTrue(MainLayout.getInstance().getTopPage() instanceof PasswordSetupPage);
        }
        // No 0x2203 frame reaches the box while every entry is refused.
        assertFalse(box.frameTypes().contains(0x2203));

        AppRunner.enterText(root(activity), 0, "24681357");
        AppRunner.enterText(root(activity), 1, "24681357");
        AppRunner.tap(root(activity), activity.getString(R.string.bc));
        assertEquals(activity.getString(R.string.mmxgcg), ShadowToast.getTextOfLatestToast());
        assertEquals(ViewUtils.md5Hex("24681357"), box.passwordMd5());
        // The box and ConfigStore must hold the same MD5, or the next link would fail
        // authentication.
        assertEquals(box.passwordMd5(), ConfigStore.getDeviceInfo().md5Token);
        // the next link authenticates with the new password
        box.outOfRange();
        AppRunner.idle(1);
        box.backInRange();
        // Going out of and back into range forces a fresh link, which must authenticate with the
        // stored new token.
        AppRunner.idle(6);
        assertTrue(box.isAuthenticated());
    }

    @Test
    public void switchDeviceListsTheBoxesInRangeAndConnectsToThePickedOne() {
        // The first box has a non-default password; the second does not.
        CarKeyDevice first = CarKeyDevice.inRange("LYKEY-5A01").password("654321");
        CarKeyDevice second = CarKeyDevice.inRange("LYKEY-7B02");
        BlueCarKey activity = AppRunner.startToHome().get();
        AppRunner.tap(root(activity), activity.getString(R.string.qhsb));
        assertTrue(MainLayout.getInstance().getTopPage() instanceof DeviceChangePage);
        AppRunner.idle(2);
        assertTrue(texts(activity).containsAll(Arrays.asList("LYKEY-5A01", "LYKEY-7B02")));
        // a button set with no text is not shown
        ((DeviceChangePage) MainLayout.getInstance().getTopPage()).setCancelButton(null, null);
        assertFalse(texts(activity).contains(activity.getString(R.string.cancel)));

        AppRunner.tap(root(activity), "LYKEY-7B02");
        AppRunner.tap(root(activity), activity.getString(R.string.lj));
        AppRunner.idle(1);

        assertTrue(second.isAuthenticated());
        // Connecting to the picked box leaves the previous one disconnected.
        assertFalse(first.isConnected());
        assertTrue(texts(activity).containsAll(Arrays.asList(activity.getString(R.string.yljsb), "LYKEY-7B02")));
        assertEquals(second.address(), ConfigStore.getDeviceInfo().serialNumber);
    }

    @Test
    public void inTheBackgroundTheAlarmReconnectsTheBoxThatWasOutOfRange() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-5A01");
        ActivityController<BlueCarKey> controller = AppRunner.startToHome();
        BlueCarKey activity = controller.get();
        // Pausing and stopping the activity puts the app in the background before the box drops
        // out.
        controller.pause().stop();
        AppRunner.idle(1);
        box.outOfRange();
        AppRunner.idle(1);

        // in background mode the core waits for the box; an alarm wakes AlarmReceiver
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The next scheduled alarm's PendingIntent must target AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        box.backInRange();
        // The box is back in range before the alarm fires, so the reconnect it triggers can
        // succeed.
        shadowOf(alarms).fireAlarm(alarm);
        AppRunner.idle(1);
        assertTrue(box.isAuthenticated());

        // Bringing the activity back to the foreground must show the link made while it was in the
        // background.
        controller.restart().start().resume();
        AppRunner.idle(1);
        assertTrue(texts(activity).contains(activity.getString(R.string.yljsb)));
    }

    @Test
    public void bootStartsTheServiceWhichConnectsTheSavedBoxInTheBackground() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-5A01");
        CarKeyDevice.bluetooth(true);
        ConfigStore.getDeviceInfo().model = box.name();
        ConfigStore.getDeviceInfo().serialNumber = box.address();
        ConfigStore.save(RuntimeEnvironment.getApplication());
        // The box is saved with ConfigStore.save before newProcess. The boot path therefore has to
        // find it in stored settings rather than in memory.
        AppRunner.newProcess();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRunner.idle(1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The boot broadcast must have asked for BLEService to start.
        assertEquals(BLEService.class.getName(), started.getComponent().getClassName());
        // the system starts the service the receiver asked for (Robolectric only records the start)
        BLEService service = Robolectric.buildService(BLEService.class, started).create().startCommand(0, 1).get();
        // The service goes foreground as soon as it handles the start command.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        AppRunner.idle(3);
        assertTrue(box.isAuthenticated());
    }
}
