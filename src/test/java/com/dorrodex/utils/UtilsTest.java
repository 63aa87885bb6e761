package com.dorrodex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.BackgroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrodex.bluecarkey.EventType;
import com.dorrodex.bluecarkey.R;
import com.dorrodex.permissions.PermissionRequest;
import com.dorrodex.webpage.WebViewPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J28: the utilities, called as the app's code and its pages call them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Activity activity;

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewUtils.initScreenMetrics(activity);
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the text as a finger would: the clickable view holding it takes the tap. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static <T> T span(Spanned text, int at, Class<T> type) {
        T[] spans = text.getSpans(at, at + 1, type);
        return spans.length == 0 ? null : spans[spans.length - 1];
    }

    @Test
    public void htmlWithFacesBecomesStyledTextWithEmojiImages() {
        String html = "<font color=\"#ff0000\" bold=\"1\" size=\"20\">红色</font>普通<br/>"
                + "<a href=\"http://x.example\">链接</a><img src=\"face-4096\" width=\"20\" height=\"20\"/>"
                + "<img src=\"http://x.example/p.png\" width=\"10\" height=\"10\"/>";
        Spanned text = (Spanned) ViewUtils.parseHtmlWithFaces(activity, html, 0, 0);
        assertEquals("红色普通\n链接[表情][图片]", text.toString());
        assertEquals(0xffff0000, span(text, 0, ForegroundColorSpan.class).getForegroundColor());
        assertEquals(Typeface.BOLD, span(text, 1, StyleSpan.class).getStyle());
        assertEquals(2f, span(text, 0, RelativeSizeSpan.class).getSizeChange(), 0f);
        assertEquals(0xff000000, span(text, 2, ForegroundColorSpan.class).getForegroundColor());
        assertNull(span(text, 2, StyleSpan.class));
        ImageSpan face = span(text, 7, ImageSpan.class);
        EmojiManager emojis = EmojiManager.getInstance(activity);
        assertSame(emojis.getBitmapByCode("face-4096"), ((BitmapDrawable) face.getDrawable()).getBitmap());
        assertEquals(ViewUtils.scaleToScreenWidth(50), face.getDrawable().getBounds().width());
        assertNull(span(text, 11, ImageSpan.class));

        // The plain-text variant keeps colours and styles but draws no images.
        Spanned plain = (Spanned) ViewUtils.parseHtmlText("<font style=\"background-color:#00ff00\">底色</font>尾");
        assertEquals("底色尾", plain.toString());
        assertEquals(0xff00ff00, span(plain, 0, BackgroundColorSpan.class).getBackgroundColor());
        assertNull(span(plain, 2, BackgroundColorSpan.class));
        assertEquals("没有标签", ViewUtils.parseHtmlText("没有标签").toString());
        SimpleHtmlParser parser = new SimpleHtmlParser();
        parser.parse(html);
        assertEquals("红色普通\n链接[图片][图片]", parser.toPlainText());
        parser.parse("1 < 2 <");
        assertEquals("1 < 2 <", parser.toPlainText());

        // 124 emojis, drawables emoji_001.. under codes face-4096..; decoded once.
        assertEquals(124, emojis.getCount());
        assertEquals(R.drawable.emoji_124, emojis.findEmoji("face-4219").resId);
        assertSame(emojis.getBitmapAt(0), emojis.getBitmapByCode("face-4096"));
        assertNull(emojis.getEmoji(124));
        assertNull(emojis.getBitmapByCode("face-1"));
    }

    @Test
    public void jsonHelperReadsDottedPathsWithDefaults() {
        JsonHelper json = new JsonHelper("{\"code\":0,\"data\":{\"name\":\"钥匙\",\"hours\":\"24\",\"ratio\":1.5,"
                + "\"big\":12345678901,\"on\":true,\"list\":[{\"id\":1},{\"id\":2}],\"mixed\":[{\"id\":1},3]}}");
        assertEquals(0, json.getIntOrDefault("code", -1));
        assertEquals("钥匙", json.getString("data.name"));
        assertEquals(24, json.getInt("data.hours"));
        assertEquals(1.5, json.getDouble("data.ratio"), 0);
        assertEquals(12345678901L, json.getLong("data.big"));
        assertEquals(0, json.getInt("data.big"));
        assertTrue(json.getBoolean("data.on"));
        assertEquals(2, json.getObjectArray("data.list")[1].getInt("id"));
        assertNull(json.getObjectArray("data.mixed"));
        // Reading the same object again (its path is cached by then) gives it again.
        assertEquals("钥匙", json.getJSONObject("data").getString("name"));
        assertEquals(1, json.getJSONObject("data").getObjectArray("list")[0].getInt("id"));
        assertEquals(-1, json.getIntOrDefault("data.none", -1));
        assertNull(new JsonHelper("not json").getString("code"));
        assertEquals(7, new JsonHelper((String) null).getLongOrDefault("code", 7));
    }

    @Test
    public void watchersReportNetworkChangesAndHomePresses() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        final List<Integer> types = new ArrayList<>();
        NetworkMonitor.NetworkListener listener = types::add;
        monitor.addListener(listener);
        monitor.addListener(listener);
        monitor.register(activity);
        assertEquals(ConnectivityManager.TYPE_WIFI, monitor.getNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        monitor.unregister();
        monitor.unregister();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        monitor.removeListener(listener);
        assertEquals(Arrays.asList(ConnectivityManager.TYPE_MOBILE, -1), types);
        assertEquals(-1, monitor.getNetworkType());

        HomeWatcher watcher = new HomeWatcher(activity);
        final List<String> presses = new ArrayList<>();
        watcher.setListener(new HomeWatcher.HomeListener() {
            @Override public void onHomePressed() { presses.add("home"); }
            @Override public void onRecentAppsPressed() { presses.add("recent"); }
        });
        watcher.startWatch();
        for (String reason : new String[] {"homekey", "globalactions", "recentapps"}) {
            activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        }
        shadowOf(Looper.getMainLooper()).idle();
        watcher.stopWatch();
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("home", "recent"), presses);
    }

    @Test
    public void permissionRequestsGrantedRefusedAndNeverAskAgain() {
        final List<String> results = new ArrayList<>();
        String[] camera = {Manifest.permission.CAMERA};
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};

        // Already granted: finishes at once, asking nothing.
        shadowOf(activity.getApplication()).grantPermissions(camera);
        new PermissionRequest(activity, camera, ok -> results.add("camera " + ok)).requestPermissions();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Refused but may be asked again: finishes refused, no dialog. Only its own code counts.
        shadowOf(activity.getApplication()).denyPermissions(location);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);
        new PermissionRequest(activity, location, ok -> results.add("location " + ok)).requestPermissions();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        int[] denied = {PackageManager.PERMISSION_DENIED};
        PermissionRequest.dispatchResult(code + 100, location, denied);
        assertEquals(List.of("camera true"), results);
        PermissionRequest.dispatchResult(code, location, denied);
        assertNull(ShadowDialog.getLatestDialog());

        // Refused for good: a dialog offers the app's settings page, and the request ends refused.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], false);
        new PermissionRequest(activity, location, ok -> results.add("again " + ok)).requestPermissions();
        PermissionRequest.dispatchResult(shadowOf(activity).getLastRequestedPermission().requestCode, location, denied);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.getWindow().getDecorView(), "立即开启");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertEquals(List.of("camera true", "location false", "again false"), results);
    }

    @Test
    public void formPostsSendTheirValuesUrlEncoded() throws Exception {
        final List<String> fields = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                fields.add(URLDecoder.decode(pair, StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        String setting = System.getProperty("bluecarkey.server");
        try {
            System.setProperty("bluecarkey.server", "http://127.0.0.1:" + server.getAddress().getPort());
            ArrayList<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("name", "我的车 A&B=1+2"));
            params.add(new Pair<>("n", "1"));
            assertEquals("ok", new HttpHelper().requestNoCookie("https://iot.vendor.example/car/form.php", "POST", params, null, false, null));
            assertEquals(List.of("name=我的车 A&B=1+2", "n=1"), fields);
        } finally {
            server.stop(0);
            System.setProperty("bluecarkey.server", setting);
        }
    }

    @Test
    public void contactsWithoutAContactsAppShowAMessage() {
        shadowOf(activity.getApplication()).checkActivities(true);
        ViewUtils.addOrEditContact(activity, "10086");
        ViewUtils.insertContact(activity, "10086");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("无法调用系统添加联系人功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compressingAnUndecodableImageGivesNull() throws Exception {
        // As on a phone, data that is no image decodes to null; then no output file is left.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File dir = activity.getCacheDir();
        File source = new File(dir, "note.jpg");
        Files.write(source.toPath(), "no image".getBytes(StandardCharsets.US_ASCII));
        assertNull(ViewUtils.saveCompressedImage(source.getPath(), dir.getPath() + "/out", "note.jpg"));
        assertFalse(new File(dir, "out/note.jpg").exists());
    }

    public static class Target {
        public String label = "old";

        public String pick(int value) { return "int " + value; }
        public String pick(String value) { return "string " + value; }
        public String fail() { throw new IllegalStateException("boom"); }
    }

    @Test
    public void reflectionPicksTheOverloadThatFitsAndWrapsFailures() {
        Target target = new Target();
        assertEquals("int 5", ReflectionUtils.invokeInstanceMethod(target, "pick", 5));
        assertEquals("string x", ReflectionUtils.invokeInstanceMethod(target, "pick", "x"));
        assertEquals("string null", ReflectionUtils.invokeInstanceMethod(target, "pick", (Object) null));
        assertThrows(RuntimeException.class, () -> ReflectionUtils.invokeInstanceMethod(target, "pick", 1L));
        RuntimeException failed = assertThrows(RuntimeException.class, () -> ReflectionUtils.invokeInstanceMethod(target, "fail"));
        assertTrue(failed.getCause().getCause() instanceof IllegalStateException);
        ClassLoader loader = getClass().getClassLoader();
        assertEquals(42, ReflectionUtils.invokeStaticMethod(loader, "java.lang.Integer", "parseInt", "42"));
        assertSame(EventType.LOGIN, ReflectionUtils.getEnumConstant(EventType.class, "LOGIN"));
        assertThrows(RuntimeException.class, () -> ReflectionUtils.loadEnumConstant(loader, "no.Such", "LOGIN"));
        ReflectionUtils.setField(target, "label", "new");
        assertEquals("new", ReflectionUtils.getField(target, "label"));

        // Pages are driven by name this way (PageModuleManager's pending page forwards invoke).
        WebViewPage page = new WebViewPage(activity);
        page.invoke("setTitle", "帮助");
        assertNotNull(find(page, "帮助"));
    }

    @Test
    public void ciphersRoundTrip() {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] plain = "车钥匙:open".getBytes(StandardCharsets.UTF_8);
        byte[] secret = XteaCipher.encrypt(plain, key);
        assertEquals(16, secret.length);
        assertNotEquals(new String(plain, StandardCharsets.ISO_8859_1), new String(secret, 0, plain.length, StandardCharsets.ISO_8859_1));
        assertArrayEquals(Arrays.copyOf(plain, 16), XteaCipher.decrypt(secret, key));
        byte[] words = {1, 2, 3, 4, 5, 6, 7, 8};
        assertArrayEquals(words, XteaCipher.decrypt(XteaCipher.encrypt(words.clone(), key), key));
        assertEquals(0, XteaCipher.encrypt(new byte[0], key).length);
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0, 0, 0}, XteaCipher.decrypt(XteaCipher.encrypt(new byte[] {1, 2, 3}, key), key));

        byte[] password = {7, 42, (byte) 200};
        byte[] data = "keys1234abcd".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(data, RotXorCipher.decrypt(rotXorEncrypt(data, password), password));
        assertNull(RotXorCipher.decrypt(new byte[5], password));
        assertNull(RotXorCipher.decrypt(data, new byte[0]));
        assertNull(RotXorCipher.decrypt(null, password));
    }

    /** The inverse of RotXorCipher.decrypt: xor with the key, then invert and rotate each word left. */
    private static byte[] rotXorEncrypt(byte[] plain, byte[] password) {
        byte[] out = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            out[i] = (byte) (plain[i] ^ password[i % password.length]);
        }
        for (int i = 0, m = 0; i < out.length; i += 4, m++) {
            int offset = (m + (password[m % password.length] & 0xff)) % 31 + 1;
            int word = (out[i] & 0xff) | (out[i + 1] & 0xff) << 8 | (out[i + 2] & 0xff) << 16 | (out[i + 3] & 0xff) << 24;
            int src = Integer.rotateLeft(~word, offset);
            for (int b = 0; b < 4; b++) {
                out[i + b] = (byte) (src >>> (8 * b));
            }
        }
        return out;
    }
}
