/*
 * Robolectric tests of the device settings hub and the function-key pages against CarKeyDevice
 * boxes. For each change they check three things: the command id and parameter bytes the box last
 * received, what config and the settings page keep across a restart, and what home shows. Each
 * test puts a named box in range, then startToSettings opens the settings page through home.
 * endApp followed by startToSettings acts as a restart. Helpers read home's private fields by
 * reflection and compare on-screen x positions to check icons and key order.
 */
package com.dorrodex.bluecarkey;

import static com.dorrodex.bluecarkey.AppRunner.back;
import static com.dorrodex.bluecarkey.AppRunner.config;
import static com.dorrodex.bluecarkey.AppRunner.flip;
import static com.dorrodex.bluecarkey.AppRunner.home;
import static com.dorrodex.bluecarkey.AppRunner.s;
import static com.dorrodex.bluecarkey.AppRunner.switchOf;
import static com.dorrodex.bluecarkey.AppRunner.tap;
import static com.dorrodex.bluecarkey.AppRunner.texts;
import static com.dorrodex.bluecarkey.AppRunner.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dorrodex.ctrls.AlertPage;
import com.dorrodex.setting.AboutPage;
import com.dorrodex.utils.ViewUtils;

import java.util.Arrays;

import standin.CarKeyDevice;

/** J15 settings hub (DeviceSettingsPage) and J16 function keys, against the stand-in box. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The hex MD5 that both the box and config must hold after a factory reset.
     */
    private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";

    /**
     * Kept so endApp can end this activity before the restart.
     */
    private ActivityController<BlueCarKey> controller;
    private BlueCarKey activity;

    @Before
    public void newProcess() {
        AppRunner.newProcess();
    }

    private void startToSettings() {
        controller = AppRunner.startToSettings();
        activity = controller.get();
    }

    /** Whether home's function key 2 shows this icon. */
    private boolean soundKeyShows(int drawable) {
        // Reads home's private soundButton field and then its normalBitmap; sameAs compares pixels
        // with a freshly decoded drawable. Renaming either field breaks the check.
        Bitmap icon = ReflectionHelpers.getField(ReflectionHelpers.getField(home(), "soundButton"), "normalBitmap");
        return icon.sameAs(BitmapFactory.decodeResource(activity.getResources(), drawable));
    }

    private static float x(View root, String text) {
        // getLocationOnScreen fills [x, y]; only x is used, to compare left-to-right order.
        int[] at = new int[2];
        AppRunner.findText(root, text).getLocationOnScreen(at);
        return at[0];
    }

    @Test
    public void j15SettingsHubRowsWorkKeepTheirValuesAndHomeShowsThem() throws Exception {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-A1");
        startToSettings();   // behind home's settings button, which answers with the device check's refusal
        assertTrue(texts(top()).contains("21"));   // firmware version
        // Before the layout change, the R.string.gs key sits right of the settings key.
        assertTrue(x(home(), s(R.string.gs)) > x(home(), s(R.string.setting)));

        // auto window-up: switching it on asks first (AlertPage), then sends 4106 [1]
        flip(s(R.string.gshcascj));
        assertTrue(top() instanceof AlertPage);
        tap(s(R.string.zc));
        assertTrue(top() instanceof DeviceSettingsPage);
        // The box's last 4106 command has 1 as its first parameter.
        assertEquals(1, box.lastParams(4106)[0]);
        // The R.string.clz mask text is gone, so the box's reply arrived.
        assertFalse(texts(top()).contains(s(R.string.clz)));
        // lock/unlock sound, key layout, device alias
        flip(s(R.string.kgsyx));
        tap(s(R.string.ajbj));
        tap(s(R.string.zsxg));
        tap(s(R.string.sbmc));
        AppRunner.enterText(top(), 0, "我的车");
        tap(s(R.string.bc));
        assertTrue(texts(top()).containsAll(Arrays.asList(s(R.string.zsxg), "我的车")));

        // home shows them: the alias, the auto window-up key icon, the main keys moved to the left
        back();
        assertTrue(texts(home()).contains("我的车"));
        assertEquals(View.VISIBLE, ReflectionHelpers.<View>getField(home(), "keyIcon").getVisibility());
        // After the layout change, the R.string.gs key sits left of the settings key.
        assertTrue(x(home(), s(R.string.gs)) < x(home(), s(R.string.setting)));

        // After the restart, the switches, the alias and home's text must come back from what was
        // kept.
        AppRunner.endApp(controller);
        startToSettings();
        assertTrue(switchOf(top(), s(R.string.gshcascj)).getSwitch());
        assertTrue(switchOf(top(), s(R.string.kgsyx)).getSwitch());
        assertTrue(texts(top()).containsAll(Arrays.asList(s(R.string.zsxg), "我的车")));
        assertTrue(texts(home()).contains("我的车"));

        // factory reset (after a password change): the box forgets its settings and its password,
        // the app goes back to the default password
        tap(s(R.string.sbfwmm));
        AppRunner.enterText(top(), 0, "778899");
        AppRunner.enterText(top(), 1, "778899");
        tap(s(R.string.bc));
        assertEquals(ViewUtils.md5Hex("778899"), box.passwordMd5());
        tap(s(R.string.hfccsz));
        Dialog confirm = ShadowDialog.getLatestDialog();
        AppRunner.tap(confirm.getWindow().getDecorView(), s(R.string.jx));
        // Lets the reset exchange with the box finish before checking it.
        AppRunner.idle(1);
        assertNotNull(box.lastParams(4099));
        assertEquals(MD5_123456, box.passwordMd5());
        // The reset clears the bit with value 8 in the box's first status byte.
        assertEquals(0, box.status()[0] & 8);
        assertTrue(config().contains("<authPassword><![CDATA[" + MD5_123456 + "]]>"));
        assertTrue(config().contains("<autoCloseWindow>0</autoCloseWindow>"));
        // With autoCloseWindow back at 0, home hides its key icon again.
        assertEquals(View.GONE, ReflectionHelpers.<View>getField(home(), "keyIcon").getVisibility());

        // the manual and troubleshooting links, About
        shadowOf(activity).clearNextStartedActivities();
        tap(s(R.string.cpsms));
        assertEquals("https://www.vendor.example/teach.php", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(s(R.string.gzpc));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().contains("f=troubleshooting"));
        // The About row's label is two strings joined by a space.
        tap(s(R.string.about) + " " + s(R.string.app_name));
        assertTrue(top() instanceof AboutPage);
        assertTrue(texts(top()).contains(s(R.string.gywm)));
    }

    @Test
    public void j16FunctionKeysAndCustomKeyAreSentKeptAndShownOnHome() throws Exception {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-A2");   // fw 21: key 1 on (trunk), key 2 off (find car)
        startToSettings();
        tap(s(R.string.cysgnjpz));
        assertTrue(top() instanceof CarKeySettingPage);

        // key 1: definition "start", pressed twice -> 0x102D [on, mode, type, icon, name]
        tap(s(R.string.hbx));
        tap(s(R.string.qd));
        tap(s(R.string.da));
        tap(s(R.string.a2c));
        // Only the first four bytes are compared; the name bytes after them are not checked here.
        assertArrayEquals(new byte[] {1, 2, 4, 0}, Arrays.copyOf(box.lastParams(0x102D), 4));
        assertFalse(texts(top()).contains(s(R.string.clz)));   // the box's reply took the mask down
        // key 2: on (0x102E), then a custom key: name and icon (DeviceSettingPage, 4142)
        flip(s(R.string.gnj2));
        assertEquals(1, box.lastParams(0x102E)[0]);
        tap(s(R.string.xc));
        tap(s(R.string.zdy));
        assertTrue(top() instanceof DeviceSettingPage);
        AppRunner.enterText(top(), 0, "尾门灯");
        // Picks the icon whose tag is 3; home later shows BUTTON_ICONS[3] on key 2.
        top().findViewWithTag(3).performClick();
        tap(s(R.string.bc));
        assertTrue(top() instanceof CarKeySettingPage);
        byte[] sent = box.lastParams(4142);
        assertArrayEquals(new byte[] {1, 0, 15, 3}, Arrays.copyOf(sent, 4));
        // The name fills bytes 4 to 9 in gb2312: 3 characters at 2 bytes each make 6.
        assertEquals("尾门灯", new String(sent, 4, 6, "gb2312"));
        assertTrue(texts(top()).containsAll(Arrays.asList(s(R.string.qd), s(R.string.a2c), "尾门灯")));

        // Two backs lead from the key page through settings to home.
        back();
        back();
        assertTrue(texts(home()).containsAll(Arrays.asList(s(R.string.qd), "尾门灯")));
        assertTrue(soundKeyShows(AppConstants.BUTTON_ICONS[3]));

        AppRunner.endApp(controller);
        startToSettings();
        assertTrue(texts(home()).containsAll(Arrays.asList(s(R.string.qd), "尾门灯")));
        assertTrue(soundKeyShows(AppConstants.BUTTON_ICONS[3]));
        tap(s(R.string.cysgnjpz));
        assertTrue(texts(top()).containsAll(Arrays.asList(s(R.string.qd), s(R.string.a2c), "尾门灯")));
        assertTrue(switchOf(top(), s(R.string.gnj2)).getSwitch());
    }

    @Test
    public void rowsThatNeedTheBoxRefuseWhileItIsNotConnected() {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-A3");
        startToSettings();
        tap(s(R.string.cysgnjpz));
        // The box leaves range, and idle lets the app notice the disconnect before the next tap.
        box.outOfRange();
        AppRunner.idle(1);
        flip(s(R.string.gnj1));
        assertEquals(s(R.string.czsbwljsb), ShadowToast.getTextOfLatestToast());
        // No 0x102D command was sent.
        assertNull(box.lastParams(0x102D));
        back();

        tap(s(R.string.cysgnjpz));
        assertEquals(s(R.string.wljsb), ShadowToast.getTextOfLatestToast());
        // Opening the key page while disconnected is refused with a toast, and the app stays on
        // settings.
        assertTrue(top() instanceof DeviceSettingsPage);
        flip(s(R.string.gshcascj));
        tap(s(R.string.zc));
        // Confirming the alert while disconnected leaves the switch off.
        assertFalse(switchOf(top(), s(R.string.gshcascj)).getSwitch());
        ShadowToast.reset();
        tap(s(R.string.hfccsz));
        assertEquals(s(R.string.wljsb), ShadowToast.getTextOfLatestToast());
        // No 4106 command was sent.
        assertNull(box.lastParams(4106));
    }

    @Test
    public void tooLongAliasAndCustomKeyNameAreRefused() throws Exception {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-A4");
        startToSettings();
        tap(s(R.string.sbmc));
        // A 7-character alias is refused, and config does not keep it.
        AppRunner.enterText(top(), 0, "我的蓝牙车钥匙");
        tap(s(R.string.bc));
        assertEquals(s(R.string.cdbncg6), ShadowToast.getTextOfLatestToast());
        assertFalse(config().contains("我的蓝牙车钥匙"));
        back();

        tap(s(R.string.cysgnjpz));
        tap(s(R.string.hbx));
        tap(s(R.string.zdy));
        AppRunner.enterText(top(), 0, "我的车门");   // 8 gb2312 bytes, 6 fit
        tap(s(R.string.bc));
        assertEquals(s(R.string.mccgzdcdzd3), ShadowToast.getTextOfLatestToast());
        // A blank name is refused with a different toast.
        AppRunner.enterText(top(), 0, " ");
        tap(s(R.string.bc));
        assertEquals(s(R.string.qsrajmc), ShadowToast.getTextOfLatestToast());
        // No 4141 command was sent, and the page stays open.
        assertNull(box.lastParams(4141));
        assertTrue(top() instanceof DeviceSettingPage);
    }

    @Test
    public void firmwareBelow8GetsTheOldFunctionKeyPage() {
        // Firmware 7 is below 8, so the old SettingsPage opens instead of CarKeySettingPage.
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-A5").firmware(7);
        startToSettings();
        tap(s(R.string.cysgnjpz));
        assertTrue(top() instanceof SettingsPage);
        // region "left/right door", key 2 on -> 4108 [key1 on, key2 on, key1 mode, key2 mode, region]
        tap(AppConstants.BUTTON_LABELS[0][0] + "/" + AppConstants.BUTTON_LABELS[0][1]);
        tap(AppConstants.BUTTON_LABELS[1][0] + "/" + AppConstants.BUTTON_LABELS[1][1]);
        flip(AppConstants.BUTTON_LABELS[1][1]);
        assertArrayEquals(new byte[] {1, 1, 0, 0, 1}, Arrays.copyOf(box.lastParams(4108), 5));
        back();
        back();
        // Home shows both door labels after the region change.
        assertTrue(texts(home()).containsAll(Arrays.asList(s(R.string.zcm), s(R.string.ycm))));
    }
}
