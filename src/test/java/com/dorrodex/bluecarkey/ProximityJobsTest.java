package com.dorrodex.bluecarkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.dorrodex.ctrls.SwitchView;

import java.util.Arrays;
import java.util.List;

import standin.CarKeyDevice;

/** J17 proximity lock/unlock, J20 engineering settings, J21 shake and signal pages, against the stand-in box. */
@RunWith(RobolectricTestRunner.class)
public class ProximityJobsTest {
    private ActivityController<BlueCarKey> controller;
    private BlueCarKey activity;

    @Before
    public void newProcess() {
        AppRunner.newProcess();
    }

    private void startToSettings() {
        controller = AppRunner.start(true);
        activity = controller.get();
        AppRunner.toHome(activity);
        AppRunner.tap(MainLayout.getInstance().getHomePage(), s(R.string.setting));
        assertTrue("" + top() + texts(top()) + org.robolectric.shadows.ShadowDialog.getLatestDialog(), top() instanceof DeviceSettingsPage);
    }

    private String s(int id) {
        return activity.getString(id);
    }

    private static View top() {
        return (View) MainLayout.getInstance().getTopPage();
    }

    private static List<String> texts(View page) {
        return AppRunner.texts(page);
    }

    private static ViewGroup row(View root, String title) {
        return (ViewGroup) AppRunner.findText(root, title).getParent();
    }

    private static SwitchView switchIn(View root, String title) {
        ViewGroup row = row(root, title);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof SwitchView) {
                return (SwitchView) row.getChildAt(i);
            }
        }
        throw new AssertionError("no switch in " + title);
    }

    private static void flip(View root, String title) {
        switchIn(root, title).performClick();
        AppRunner.idle(1);
    }

    @Test
    public void j17ProximityLockUnlock() throws Exception {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-P1").status(7, 1);
        box.on(4168, (d, p) -> { d.status(8, p[0] != 0 ? d.status()[8] | 0x40 : d.status()[8] & ~0x40); return new byte[] {1}; });
        startToSettings();
        AppRunner.tap(top(), s(R.string.clkjkgssz));
        assertTrue(top() instanceof CarKeySettingsPage);
        System.out.println("TEXTS " + texts(top()));
        flip(top(), s(R.string.qykjgjs));
        System.out.println("TEXTS " + texts(top()) + " " + box.commands());
        AppRunner.tap(top(), s(R.string.kgsjl));
        AppRunner.tap(top(), s(R.string.z));
        System.out.println("TEXTS " + texts(top()) + " " + box.commands());
        flip(top(), s(R.string.qykjjs));
        flip(top(), s(R.string.qysskgs));
        System.out.println("TEXTS " + texts(top()) + " " + box.commands() + Arrays.toString(box.status()));
        AppRunner.tap(top(), s(R.string.fqpd));
        System.out.println("TEXTS " + texts(top()) + " " + box.commands() + ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 9; i++) {
            AppRunner.findText(top(), s(R.string.syxzcl)).performClick();
        }
        AppRunner.idle(1);
        System.out.println("TOP " + top() + texts(top()));
    }

    private static android.widget.ImageView icon(View root) {
        if (root.getClass() == android.widget.ImageView.class && root.hasOnClickListeners()) return (android.widget.ImageView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { android.widget.ImageView v = icon(((ViewGroup) root).getChildAt(i)); if (v != null) return v; }
        return null;
    }

    @Test
    public void j20Engineering() throws Exception {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-P2");
        byte[] eng = {1, 10, 5, 3, 2, 20, 1, 2, 1, 1, 120, 0, 1, 0x0a};
        box.on(0x1012, (d, p) -> eng.clone());
        box.on(0x1028, (d, p) -> { System.arraycopy(p, 1, eng, 1, p[0]); return new byte[] {1}; });
        startToSettings();
        AppRunner.tap(top(), s(R.string.about) + " " + s(R.string.app_name));
        System.out.println("ABOUT " + top() + texts(top())); dump(top(), "");
        for (int i = 0; i < 6; i++) { System.out.println("CLICK " + i + top()); icon(top()).performClick(); }
        AppRunner.idle(1);
        System.out.println("TOP " + top() + texts(top()) + box.commands());
        AppRunner.tap(top(), s(R.string.zdcasj));
        AppRunner.tap(top(), "8" + s(R.string.second));
        System.out.println("TOP " + top() + texts(top()) + box.commands());
    }

    @Test
    public void j21Pages() throws Exception {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-P3");
        startToSettings();
        MainLayout.getInstance().showPage(new UnlockSettingsPage(activity));
        AppRunner.idle(1);
        System.out.println("TOP " + top() + texts(top()));
        flip(top(), "开启摇一摇功能");
        AppRunner.tap(top(), "灵敏度");
        AppRunner.tap(top(), "高");
        System.out.println("TOP " + top() + texts(top()));
        MainLayout.getInstance().showPage(new SignalSearchPage(activity));
        AppRunner.idle(2);
        System.out.println("TOP " + top() + texts(top()));
    }

    static void dump(View v, String ind) { System.out.println("DUMP" + ind + v.getClass().getName() + " " + v.getVisibility() + " " + v.hasOnClickListeners()); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  "); }
}
