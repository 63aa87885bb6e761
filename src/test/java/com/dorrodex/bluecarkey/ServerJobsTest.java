/*
 * Robolectric tests that drive the app against a local AppServer and CarKeyDevice boxes. They
 * cover the device check's refusal; creating, changing, copying, sharing and deleting share keys;
 * the update check; the hidden log page; and what the app shows when the server is down or answers
 * with a page that is not its reply. Each test starts from a new process and a new server.
 * homeBehindTheCheck brings the app to home after the check has refused, and shareBehindTheCheck
 * opens the share-key list from there. call posts straight to the server as a second client, so
 * tests can change the server's state behind the app's back.
 */
package com.dorrodex.bluecarkey;

import static com.dorrodex.bluecarkey.AppRunner.s;
import static com.dorrodex.bluecarkey.AppRunner.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.dorrodex.ctrls.AlertPage;
import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.utils.HttpHelper;
import com.dorrodex.utils.ViewUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.AppServer;
import standin.CarKeyDevice;

/** J11-J14 against the stand-in server: device check, share keys, the update check, the hidden log page. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The server for the current test. Its setters (key limit, latest version, stop) change what
     * the app's later requests get back.
     */
    private AppServer server;
    /**
     * Set by homeBehindTheCheck or directly by a test. The helpers and the intent, clipboard and
     * back-press checks need it.
     */
    private BlueCarKey activity;

    @Before
    public void newServer() {
        // A new process and a new AppServer for every test, so keys, limits and versions set by
        // one test never reach the next.
        AppRunner.newProcess();
        server = AppRunner.newServer();
    }

    @After
    public void serverInItsFirstState() {
        // Builds yet another server and drops the result, so a stopped server, key limit or
        // version left by the test is replaced.
        AppRunner.newServer();
    }

    /** Home connected to a box, behind the device check: its refusal has landed. */
    private CarKeyDevice homeBehindTheCheck() {
        // The box must be in range before startToHome so the app connects to it while starting.
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-01");
        activity = AppRunner.startToHome().get();
        // The box still authenticates the app; the refusal blocks the keys, not the connection.
        assertTrue(box.isAuthenticated());
        return box;
    }

    /** Home's share button is refused; behind the check the list is shown as that button's handler shows it. */
    private void shareBehindTheCheck() {
        // Checks that the button for R.string.jc is refused, then builds the list page by hand
        // instead of relying on that button.
        AppRunner.refusedByTheCheck(activity, R.string.jc);
        ShareKeyListPage page = new ShareKeyListPage(activity);
        // The device info from config must be set before the page is shown, since the page's list
        // request is built from it.
        page.setDeviceInfo(ConfigStore.getDeviceInfo());
        MainLayout.getInstance().showPage(page);
    }

    private void tapAndWaitForToast(String tap, String toast) {
        // Cleared first so that an earlier toast with the same text cannot satisfy the wait.
        ShadowToast.reset();
        AppRunner.tap(top(), tap);
        AppRunner.waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A second phone (or the vendor) calling the share-key server for the same device. */
    private static String call(String page, String... params) {
        // params are read as name/value pairs in order. For example,
        // ("dn","LYKEY-01","da","665544332211") gives two pairs, and an odd count throws on
        // params[i + 1].
        ArrayList<Pair<String, String>> list = new ArrayList<>();
        for (int i = 0; i < params.length; i += 2) {
            list.add(new Pair<>(params[i], params[i + 1]));
        }
        // POSTs the pairs to the named page and returns the reply body as a string, which the
        // tests search for JSON fragments.
        return new HttpHelper().request("https://iot.vendor.example/car/" + page, "POST", list, null, null);
    }

    @Test
    public void deviceCheckRefusalBlocksTheKeysWithTheServersMessage() throws Exception {
        CarKeyDevice box = CarKeyDevice.inRange("LYKEY-5A01");
        activity = AppRunner.startToHome().get();
        String[] a = box.address().split(":");
        // The expected refusal embeds the device name and the address with its six octets in
        // reverse order and no colons. For example, 11:22:33:44:55:66 gives 665544332211, the same
        // form call passes as "da".
        String refusal = "设备未授权（LYKEY-5A01 " + a[5] + a[4] + a[3] + a[2] + a[1] + a[0] + "），请联系经销商";
        AppRunner.waitFor("the refusal", () -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(box.isAuthenticated());

        // Reset so the check after the press sees only a toast raised by the lock key.
        ShadowToast.reset();
        int sent = box.commands().size();
        // The label is a child of the key, so the loop climbs parents until it reaches the
        // KeyPressButton that handles touches.
        View lock = AppRunner.findText(top(), s(R.string.gs));
        while (!(lock instanceof KeyPressButton)) {
            lock = (View) lock.getParent();
        }
        // The key acts on raw touch events, so a down and then an up stand in for a press;
        // performClick would not reach it.
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        AppRunner.idle(1);
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        // No new command reached the box while the keys are refused.
        assertEquals(sent, box.commands().size());
        File config = new File(activity.getDir("config", 0), ConfigStore.CONFIG_FILE_NAME);
        // The refusal is also written to the config file as actived 0.
        assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("<actived>0</actived>"));
    }

    @Test
    public void shareKeyCreateChangeCopyListDelete() {
        homeBehindTheCheck();
        shareBehindTheCheck();
        // The add button's text appearing means the list request finished with no keys.
        AppRunner.waitFor("empty list", () -> AppRunner.findText(top(), s(R.string.xzsq)) != null);

        AppRunner.tap(top(), s(R.string.xzsq));
        assertTrue(top() instanceof ShareKeyPage);
        // The new key's link is the only text starting with the server's base.
        AppRunner.waitFor("a link", () -> AppRunner.texts(top()).stream().anyMatch(t -> t.startsWith(server.base())));
        String link = AppRunner.texts(top()).stream().filter(t -> t.startsWith(server.base())).findFirst().get();
        // A new key starts at 1 day.
        assertTrue(AppRunner.texts(top()).containsAll(List.of("1", s(R.string.day))));

        // A new duration changes the same key: 2 days.
        AppRunner.tap(top(), s(R.string.sqsj));
        assertTrue(top() instanceof ChoicePage);
        AppRunner.tap(top(), "2" + s(R.string.day));
        // The link is unchanged, so the new duration edited the same key instead of making a
        // second one.
        AppRunner.waitFor("same link", () -> AppRunner.findText(top(), link) != null);
        assertTrue(AppRunner.texts(top()).containsAll(List.of("2", s(R.string.day))));

        AppRunner.tap(top(), s(R.string.fzlj));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(s(R.string.yfzlj), ShadowToast.getTextOfLatestToast());

        // The share button, beside the copy button, hands the link to the system's share intent.
        assertEquals(AppRunner.findText(top(), s(R.string.fzlj)).getParent(), AppRunner.findText(top(), s(R.string.fxlj)).getParent());
        AppRunner.tap(top(), s(R.string.fxlj));
        // getNextStartedActivity returns the captured intent; nothing is actually launched.
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals(link, shared.getStringExtra(Intent.EXTRA_TEXT));

        activity.onBackPressed();
        // Back on the list, the row label is R.string.sqsj, the number and the unit string joined
        // with no spaces.
        AppRunner.waitFor("the key's row", () -> AppRunner.findText(top(), s(R.string.sqsj) + "2" + s(R.string.day)) != null);

        AppRunner.tap(top(), s(R.string.sc));
        // Deleting asks in a dialog, so the confirm button is searched in the dialog's decor view,
        // not in top().
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ShadowToast.reset();
        AppRunner.tap(dialog, s(R.string.jxsc));
        AppRunner.waitFor("deleted", () -> s(R.string.sccg).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppRunner.findText(top(), s(R.string.sqsj) + "2" + s(R.string.day)));
        // The server's own list for the device is now empty. The address uses the same reversed
        // form as the refusal text.
        assertTrue(call("sharekeylistv2.php", "dn", "LYKEY-01", "da", "665544332211").contains("\"data\":[]"));
    }

    @Test
    public void shareKeyListKeepsRowOnRefusedDeleteAndStopsAtLimit() {
        CarKeyDevice box = homeBehindTheCheck();
        // With a limit of 1, the single key created directly below fills it.
        server.setKeyLimit(1);
        String[] a = box.address().split(":");
        String reply = call("createsharekeyv2.php", "ei", "5", "dn", "LYKEY-01", "da", a[5] + a[4] + a[3] + a[2] + a[1] + a[0],
                "dt", ConfigStore.getDeviceInfo().md5Token);
        // Takes the key_id value out of the JSON reply. If the field is missing, replaceAll
        // returns the reply unchanged.
        String keyId = reply.replaceAll(".*\"key_id\":\"([^\"]+)\".*", "$1");
        shareBehindTheCheck();
        String row = s(R.string.sqsj) + "5" + s(R.string.xs);
        AppRunner.waitFor("the key's row", () -> AppRunner.findText(top(), row) != null);

        AppRunner.tap(top(), s(R.string.xzsq));
        // At the limit, the add button only toasts a message built around the limit (1) and stays
        // on the list.
        assertEquals(s(R.string.sqydsx) + 1 + s(R.string.gsq), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof ShareKeyListPage);

        // Deleted meanwhile from elsewhere: the server refuses the app's delete, the row stays.
        assertTrue(call("delsharekeyv2.php", "ki", keyId).contains("\"code\":0"));
        AppRunner.tap(top(), s(R.string.sc));
        ShadowToast.reset();
        AppRunner.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), s(R.string.jxsc));
        AppRunner.waitFor("refused", () -> s(R.string.scsbfwq).equals(ShadowToast.getTextOfLatestToast()));
        // After the refused delete the row is still shown.
        assertTrue(AppRunner.findText(top(), row) != null);
    }

    @Test
    public void updateCheckOffersNewerVersionElseToasts() {
        homeBehindTheCheck();
        AppRunner.settingsBehindTheCheck(activity);
        // The installed version code; the server is told current + 1 first and then current.
        int current = ViewUtils.getVersionCode(activity);

        server.setLatestVersion(current + 1, "9.9", "更快的连接");
        AppRunner.tap(top(), s(R.string.jcappgx));
        AppRunner.waitFor("update dialog", () -> top() instanceof AlertPage);
        // A newer version shows a dialog with "新版本 ", the version name, "：" and the notes.
        assertTrue(AppRunner.texts(top()).contains("新版本 9.9：更快的连接"));
        AppRunner.tap(top(), s(R.string.lkgx));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The download link is the server base plus /apk/BlueCarKey_ and the version name with
        // .apk.
        assertEquals(server.base() + "/apk/BlueCarKey_9.9.apk", open.getDataString());
        AppRunner.tap(top(), s(R.string.cancel));
        // Cancel closes the dialog and returns to the settings page.
        assertTrue(top() instanceof DeviceSettingsPage);

        // A version equal to the installed one is not newer, so a toast comes instead of the
        // dialog.
        server.setLatestVersion(current, "9.9", "");
        tapAndWaitForToast(s(R.string.jcappgx), s(R.string.wjcdkgx));
    }

    @Test
    public void hiddenLogEntryViewsUploadsAndSharesALog() throws Exception {
        homeBehindTheCheck();
        AppRunner.settingsBehindTheCheck(activity);
        // Six taps on the R.string.sbsz row open the hidden chooser of log files.
        for (int i = 0; i < 6; i++) {
            AppRunner.tap(top(), s(R.string.sbsz));
        }
        assertTrue(top() instanceof ChoicePage);
        // The first log file; the app has already written its start line there.
        File log = AppLogger.listLogFiles()[0];
        AppRunner.tap(top(), log.getName());
        assertTrue(top() instanceof LogPage);
        assertTrue(AppRunner.texts(top()).stream().anyMatch(t -> t.contains("APP启动...")));

        tapAndWaitForToast("上传", "上传完毕！");
        byte[] sent = Files.readAllBytes(log.toPath());
        // The uploaded copy on the server matches the local file byte for byte.
        assertArrayEquals(sent, Files.readAllBytes(new File(server.uploadDir(), log.getName()).toPath()));

        // A long click on the upload button shares the file through the file provider instead of
        // uploading it.
        AppRunner.findText(top(), "上传").performLongClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dorrodex.bluecarkey.fileprovider", uri.getAuthority());
        // Left open: closing the provider's stream needs java.io opened to Robolectric on Java 17.
        InputStream in = activity.getContentResolver().openInputStream(uri);
        assertArrayEquals(sent, in.readAllBytes());
    }

    /** What the jobs show when the server is down or answers with something that is not its reply. */
    @Test
    public void serverDownOrMalformedReply() throws Exception {
        homeBehindTheCheck();
        AppRunner.settingsBehindTheCheck(activity);
        // With the server stopped, the update check ends in its failure toast.
        server.stop();
        tapAndWaitForToast(s(R.string.jcappgx), s(R.string.jcgxsbqjc));
        for (int i = 0; i < 6; i++) {
            AppRunner.tap(top(), s(R.string.sbsz));
        }
        AppRunner.tap(top(), AppLogger.listLogFiles()[0].getName());
        tapAndWaitForToast("上传", "上传失败！");
        // Leaves the log page and its chooser.
        activity.onBackPressed();
        activity.onBackPressed();

        // A proxy in front of the server answers with its own error page.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", ex -> {
            byte[] page = "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
            // Answers every path with 502 and an HTML body, which is not a JSON reply.
            ex.sendResponseHeaders(502, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        proxy.start();
        try {
            // Points the app's server base at the proxy. It is restored in finally so @After and
            // later tests do not use a closed port.
            System.setProperty("bluecarkey.server", "http://127.0.0.1:" + proxy.getAddress().getPort());
            shareBehindTheCheck();
            // The share list shows its load-failed text instead of rows.
            AppRunner.waitFor("load failed", () -> AppRunner.texts(top()).contains(s(R.string.qcpmkcxjz)));
            activity.onBackPressed();
            AppRunner.settingsBehindTheCheck(activity);
            // A malformed update reply ends in the same toast as an equal version, not in the
            // failure toast seen while the server was down.
            tapAndWaitForToast(s(R.string.jcappgx), s(R.string.wjcdkgx));
        } finally {
            proxy.stop(0);
            System.setProperty("bluecarkey.server", server.base());
        }
    }
}
