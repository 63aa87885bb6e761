/*
 * Checks the app's first-start flow. Each test starts from a reset process, launches the activity
 * and asks MainLayout which page is on top. Accepting the privacy page writes first_run 0 to the
 * config file, and a later fresh process reads it and goes straight to home. Declining shows a
 * dialog whose OK kills the process. Refused permissions lead, after the settings offer is
 * cancelled, to a dialog whose button finishes the activity. Taps name their target by its shown
 * text, so resource strings and the literal dialog texts must match the screen.
 */
package com.dorrodex.bluecarkey;

import static com.dorrodex.bluecarkey.AppRunner.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J1-J3: start, first-run privacy consent, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Each test needs a fresh process and an empty killed-process record, so a kill seen by
     * wasKilled comes only from the current test.
     */
    @Before
    public void newProcess() {
        AppRunner.newProcess();
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void firstStartAcceptSavesAndOpensHomeThenBackTwiceMovesTaskBack() throws Exception {
        // In the last test, start(false) leads to the refused-permission path, so start(true) here
        // is the path where the app gets past permissions and shows the privacy page.
        ActivityController<BlueCarKey> controller = AppRunner.start(true);
        BlueCarKey activity = controller.get();
        assertTrue(MainLayout.getInstance().getTopPage() instanceof ProvacyPage);

        AppRunner.tap(root(activity), activity.getString(R.string.tybjx));
        assertTrue(MainLayout.getInstance().getTopPage() instanceof HomePage);
        // getDir with mode 0 (private) points at the same config directory that ConfigStore writes
        // to; the check reads the raw XML text.
        File config = new File(activity.getDir("config", 0), ConfigStore.CONFIG_FILE_NAME);
        assertTrue(new String(Files.readAllBytes(config.toPath()), "UTF-8").contains("<first_run>0</first_run>"));

        // The first back press only warns with a toast and leaves the activity running; the second
        // press moves the task back instead of finishing it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.zayc), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // A new process after that goes straight to home.
        controller.pause().stop().destroy();
        // Idling after destroy lets posted work run; the next assertion shows that this work kills
        // the process.
        AppRunner.idle(1);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The new process reads the saved first_run 0, so no privacy page appears and its accept
        // button text is absent.
        AppRunner.newProcess();
        BlueCarKey again = AppRunner.start(true).get();
        assertTrue(MainLayout.getInstance().getTopPage() instanceof HomePage);
        assertNull(AppRunner.findText(root(again), again.getString(R.string.tybjx)));
    }

    @Test
    public void declineShowsDialogThatEndsTheApp() {
        BlueCarKey activity = AppRunner.start(true).get();
        AppRunner.tap(root(activity), activity.getString(R.string.bty));
        // Declining never reaches home; the dialog that appears instead carries the btyjwf text.
        assertFalse(MainLayout.getInstance().getTopPage() instanceof HomePage);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(AppRunner.findText(dialog.getWindow().getDecorView(), activity.getString(R.string.btyjwf)));
        AppRunner.tap(dialog.getWindow().getDecorView(), activity.getString(R.string.ok));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void refusedPermissionsShowDialogWhoseButtonFinishes() {
        // start(false) makes the permission request fail, so the helper's dialogs come up at once.
        BlueCarKey activity = AppRunner.start(false).get();
        // The permission helper first offers the system settings; the user cancels that too.
        AppRunner.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(AppRunner.findText(dialog.getWindow().getDecorView(), "权限申请"));
        AppRunner.tap(dialog.getWindow().getDecorView(), "确定");
        // This button ends the activity through finish, unlike the decline path, which kills the
        // process.
        assertTrue(activity.isFinishing());
    }
}
