/*
 * Tests the page framework through the app's MainLayout and a small PageActivity subclass. It
 * covers navigation by page id, overlay stacking with its lifecycle calls, back and key handling,
 * and reloading the main page. It also covers plugin pages downloaded from a local AppServer and
 * loaded from their own jar, and ServiceClient's link to a BaseService. Recorder pages log every
 * lifecycle callback into a shared list, so whole call orders can be asserted. The plugin test
 * points the bluecarkey.server system property at its own server, and @After stops that server and
 * restores the property.
 */
package com.dorrodex.bluecarkey;

import static com.dorrodex.bluecarkey.AppRunner.root;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dorrodex.framework.BasePage;
import com.dorrodex.framework.Page;
import com.dorrodex.framework.PageActivity;
import com.dorrodex.framework.module.PageModuleManager;
import com.dorrodex.framework.service.BaseService;
import com.dorrodex.framework.service.ServiceClient;
import com.dorrodex.setting.AboutPage;
import com.dorrodex.setting.SettingPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import standin.AppServer;

/** J22: the page framework - PageLayout (as MainLayout), PageActivity, PageModuleManager's pages, ServiceClient's link. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    private BlueCarKey activity;
    private MainLayout main;

    @Before
    public void startAtHome() {
        // PageModuleManager keeps a static instance. Clearing it before the app starts means each
        // test builds its manager afresh and no pages carry over from an earlier test.
        ReflectionHelpers.setStaticField(PageModuleManager.class, "instance", null);
        activity = AppRunner.startAfterFirstRun();
        main = MainLayout.getInstance();
    }

    private AppServer server;
    private String serverSetting;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
            System.setProperty("bluecarkey.server", serverSetting);
        }
    }

    /** Lets time pass as the screen does: a frame drawn every 16 ms runs the page slide animations. */
    private void frames(int millis) {
        // A 1x1 canvas is enough because drawing only serves to drive the page animations. Nothing
        // is read from the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Each step advances the main looper by 16 ms and then draws the root view. frames(400)
        // runs 25 steps, for t = 0, 16, …, 384.
        for (int t = 0; t < millis; t += 16) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            root(activity).draw(canvas);
        }
    }

    /** A page that records its lifecycle calls. */
    static class Recorder extends BasePage {
        /**
         * Prefix for every log entry, so pages sharing one log can be told apart.
         */
        final String name;
        final List<String> log;

        Recorder(Context context, String name, List<String> log) {
            super(context);
            this.name = name;
            this.log = log;
        }

        @Override public void onStart() { log.add(name + ".start"); }
        @Override public void onResume() { log.add(name + ".resume"); }
        @Override public void onPause() { log.add(name + ".pause"); }
        @Override public void onStop() { log.add(name + ".stop"); }
        @Override public void onDestroy() { log.add(name + ".destroy"); }
        @Override public void onInit() { log.add(name + ".init"); }
    }

    @Test
    public void pageEightIsTheSettingPageWhoseItemOpensAbout() {
        // The navigated page reports id 8 both as the layout's current page and through
        // PageModuleManager.getPageId.
        Page settings = main.navigate(PageModuleManager.PAGE_8, null);
        assertTrue(settings instanceof SettingPage);
        assertEquals(8, main.getCurrentPageId());
        assertEquals(8, PageModuleManager.getPageId(settings));
        assertSame(settings, main.getTopPage());

        // The settings row is found by its full text, "关于" followed by the app name.
        AppRunner.tap(root(activity), "关于" + activity.getString(R.string.app_name));
        assertTrue(main.getTopPage() instanceof AboutPage);
        // The frames let About's slide-in run so that its text is actually drawn.
        frames(400);
        assertTrue(AppRunner.texts(root(activity)).contains(activity.getString(R.string.gywm)));

        // Back slides About out, then the page's back button pops page 8 back to home (page 3).
        activity.onBackPressed();
        frames(400);
        assertSame(settings, main.getTopPage());
        assertFalse(AppRunner.texts(root(activity)).contains(activity.getString(R.string.gywm)));
        // Child 0 of the settings page is its title bar, and child 1 of the title bar is the
        // button that returns to page 3.
        View titleBar = ((android.view.ViewGroup) settings).getChildAt(0);
        ((android.view.ViewGroup) titleBar).getChildAt(1).performClick();
        assertEquals(3, main.getCurrentPageId());
        assertTrue(main.getTopPage() instanceof HomePage);
    }

    @Test
    public void overlaysStackWithLifecycleAndAtMostFive() {
        List<String> log = new ArrayList<>();
        Recorder[] pages = new Recorder[6];
        // Six overlays are pushed, one more than the five allowed. Each push pauses and stops the
        // page below, and the sixth push also destroys o0.
        for (int i = 0; i < 6; i++) {
            pages[i] = new Recorder(activity, "o" + i, log);
            main.showPage(pages[i]);
        }
        // Pushing pauses and stops the page below; the sixth push destroys the oldest.
        assertTrue(log.containsAll(List.of("o0.start", "o0.resume", "o0.pause", "o0.stop", "o0.destroy")));
        assertSame(pages[5], main.getTopPage());
        // findPage finds no HomePage among these pages. It returns pages[1] for Recorder because
        // pages[0] was dropped.
        assertNull(main.findPage(HomePage.class));
        assertSame(pages[1], main.findPage(Recorder.class));

        // Removing the top restarts the one below; removing one underneath leaves the top alone.
        log.clear();
        main.removeOverlay(pages[5]);
        // The top page is paused, stopped and destroyed before the page below is started and
        // resumed again.
        assertEquals(List.of("o5.pause", "o5.stop", "o5.destroy", "o4.start", "o4.resume"), log);
        log.clear();
        main.removeOverlay(pages[2]);
        // An already stopped page underneath only gets destroy, and the top page gets no calls.
        assertEquals(List.of("o2.destroy"), log);
        assertSame(pages[4], main.getTopPage());
        main.showPage(pages[4]);
        // log still holds only "o2.destroy", so showing the current top page again added no
        // lifecycle calls.
        assertEquals("showing the top page again does nothing", 1, log.size());

        // Back dismisses the modal; clearing the rest brings home back on top.
        activity.onBackPressed();
        assertSame(pages[3], main.getTopPage());
        log.clear();
        main.clearOverlays();
        // Only the top page, o3, is paused and stopped. Then o1 and o3 are destroyed in stack
        // order from the bottom.
        assertEquals(List.of("o3.pause", "o3.stop", "o1.destroy", "o3.destroy"), log);
        assertTrue(main.getTopPage() instanceof HomePage);
    }

    /** An activity hosting pages by id, as a PageActivity subclass does. */
    public static class Host extends PageActivity {
        final List<String> log = new ArrayList<>();

        @Override
        protected Page createPage(int pageId, Object[] args) {
            return navigate(pageId, args);
        }

        @Override
        protected Page createPageView(int pageId) {
            // Only positive ids get a page. The null for other ids lets navigate(-1) below leave
            // the current page unchanged.
            return pageId > 0 ? new Recorder(this, "p" + pageId, log) : null;
        }
    }

    @Test
    public void pageActivityHostsPagesAndHandsBackAndKeys() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        // Moving from page 1 to page 2 destroys page 1. The arguments are kept by page id and can
        // be read back with getPageArgs.
        host.navigate(1, null);
        host.navigate(2, new Object[] {"arg"});
        assertEquals(2, host.getCurrentPageId());
        assertEquals(1, host.getPreviousPageId());
        assertArrayEquals(new Object[] {"arg"}, host.getPageArgs(2));
        assertTrue(host.log.containsAll(List.of("p1.start", "p1.resume", "p1.pause", "p1.stop", "p1.destroy", "p2.start", "p2.resume")));

        // Lifecycle reaches the top page; an overlay takes the keys and back first.
        host.log.clear();
        // The activity's pause and resume reach only the top page, p2.
        controller.pause().resume();
        assertEquals(List.of("p2.pause", "p2.resume"), host.log);
        Recorder overlay = new Recorder(host, "ov", host.log);
        host.showPage(overlay);
        // While the overlay is on top, onKeyUp reports the key as handled.
        assertTrue(host.onKeyUp(168, new KeyEvent(KeyEvent.ACTION_UP, 168)));
        // This first back closes only the overlay, and page 2 survives.
        host.onBackPressed();
        assertFalse(host.log.contains("p2.destroy"));
        assertTrue(host.log.contains("ov.destroy"));

        // Back pops to page 1 (re-created, onInit called), then leaves the activity.
        host.log.clear();
        // The second back goes to the previous page. Page 1 is built again, and this time onInit
        // is called as well.
        host.onBackPressed();
        assertEquals(1, host.getCurrentPageId());
        assertTrue(host.log.containsAll(List.of("p2.destroy", "p1.start", "p1.resume", "p1.init")));
        assertFalse(host.isFinishing());
        // createPageView gives null for -1, so the current page stays 1.
        host.navigate(-1, null);
        assertEquals(1, host.getCurrentPageId());
        // Back on the first page finishes the activity.
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void reloadMainPageStartsTheNewPageOnTop() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        host.navigate(1, null);
        host.log.clear();
        // Reloading tears down the current page and starts a new one for the same id, which is why
        // both halves of the log carry the name p1.
        host.reloadMainPage();
        assertEquals(List.of("p1.pause", "p1.stop", "p1.destroy", "p1.start", "p1.resume"), host.log);

        Page settings = main.navigate(PageModuleManager.PAGE_8, null);
        main.reloadMainPage();
        Page top = main.getTopPage();
        // In the app's MainLayout, reload likewise replaces page 8 with a new SettingPage
        // instance.
        assertTrue(top instanceof SettingPage && top != settings);
    }

    /** A plugin jar as the server's folder holds it: its manifest names the page id and class, its entries are the classes in {@code classes}. */
    private static File pluginJar(File folder, String name, int pid, String cname, File classes) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        // A manifest without a version attribute is not written out, so the Plugin- keys would be
        // lost.
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Plugin-Id", String.valueOf(pid));
        attributes.putValue("Plugin-Class", cname);
        attributes.putValue("Force-Update", "1");
        File jar = new File(folder, name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            for (Path file : Files.walk(classes.toPath()).filter(Files::isRegularFile).toArray(Path[]::new)) {
                // Entry names are paths relative to the class folder, written with '/' as jar
                // entries require on every platform.
                out.putNextEntry(new JarEntry(classes.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
        }
        return jar;
    }

    /** A plugin's page, compiled here so that it is on no class path but its jar's. */
    private static File compiledPluginPage(File folder) throws Exception {
        // The source is written and compiled inside the cache folder, so the class exists only
        // there and in the jar built from it.
        File source = new File(folder, "src/com/dorrodex/plugin/DemoPage.java");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), ("package com.dorrodex.plugin;\n"
                + "public class DemoPage extends com.dorrodex.framework.BasePage {\n"
                + "    public DemoPage(android.content.Context context) {\n"
                + "        super(context);\n"
                + "        android.widget.TextView text = new android.widget.TextView(context);\n"
                + "        text.setText(\"plugin page\");\n"
                + "        addView(text);\n"
                + "    }\n}\n").getBytes("UTF-8"));
        File classes = new File(folder, "classes");
        classes.mkdirs();
        // The test class path is passed so that BasePage and the android classes resolve. A return
        // of 0 means the compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path"), source.getPath()));
        return classes;
    }

    @Test
    public void pluginPagesComeFromTheServersListAndWaitOnAPendingPage() throws Exception {
        File folder = new File(activity.getCacheDir(), "server-plugins");
        folder.mkdirs();
        // Plugin 5's jar holds the compiled DemoPage.
        File jar = pluginJar(folder, "demo.jar", 5, "com.dorrodex.plugin.DemoPage", compiledPluginPage(activity.getCacheDir()));
        File empty = new File(activity.getCacheDir(), "empty");
        empty.mkdirs();
        // Plugin 6's manifest names a class, but its jar is built from an empty folder and so
        // holds no classes.
        pluginJar(folder, "missing.jar", 6, "com.dorrodex.plugin.MissingPage", empty);
        // Port 0 takes any free port, and base() then gives the address the app is pointed at.
        server = AppServer.start(0);
        server.pluginDir(folder);
        // The old value is kept so that @After can restore it.
        serverSetting = System.getProperty("bluecarkey.server");
        System.setProperty("bluecarkey.server", server.base());

        // The first page the module manager makes starts its update check: update.xml lists the
        // jars, which are downloaded and recorded in plugins.xml.
        main.navigate(PageModuleManager.PAGE_8, null);
        // The download destination under external storage, next to the plugins.xml record.
        File pluginDir = new File(com.dorrodex.utils.ViewUtils.getExternalStoragePath() + "/GreenULink/appdata/plugin");
        File saved = new File(pluginDir, "plugins.xml");
        // Download and install run in the background, so the test polls until both plugin ids
        // appear in plugins.xml.
        AppRunner.waitFor("plugins installed", () -> saved.exists() && read(saved).contains("<pid>5</pid>") && read(saved).contains("<pid>6</pid>"));
        File local = new File(pluginDir, "demo.jar");
        // The downloaded jar matches the served jar byte for byte.
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(local.toPath()));
        assertTrue(read(saved).contains("<cname><![CDATA[com.dorrodex.plugin.DemoPage]]></cname>"));

        // Page 5 is that plugin's page, loaded from the downloaded jar alone.
        Page page = main.navigate(5, null);
        assertEquals(5, PageModuleManager.getPageId(page));
        assertEquals("com.dorrodex.plugin.DemoPage", page.getClass().getName());
        // A class loader other than the framework's shows the page was loaded from the downloaded
        // jar.
        assertTrue(page.getClass().getClassLoader() != BasePage.class.getClassLoader());
        AppRunner.waitFor("plugin page", () -> AppRunner.texts(root(activity)).contains("plugin page"));

        // Page 6's jar lacks its class: a pending page stands in, installs again and offers a retry.
        main.navigate(6, null);
        // The pending page's text shows at once, before the reinstall attempt finishes.
        assertTrue(AppRunner.texts(root(activity)).contains(activity.getString(R.string.zzdqsjqsh)));
        AppRunner.waitFor("load failed", () -> AppRunner.texts(root(activity)).contains(activity.getString(R.string.qcpmkcxjz)));
        // The request count taken before the tap proves the retry really contacted the server
        // again before it failed once more.
        int before = server.requests();
        AppRunner.tap(root(activity), activity.getString(R.string.qcpmkcxjz));
        AppRunner.waitFor("retried", () -> server.requests() > before
                && AppRunner.texts(root(activity)).contains(activity.getString(R.string.qcpmkcxjz)));

        // A retry whose download fails (the server is gone) keeps the jar installed before.
        File installed = new File(pluginDir, "missing.jar");
        // The size of the installed jar is kept so it can be compared after the failed retry.
        long size = installed.length();
        server.stop();
        AppRunner.tap(root(activity), activity.getString(R.string.qcpmkcxjz));
        AppRunner.waitFor("failed again", () -> AppRunner.texts(root(activity)).contains(activity.getString(R.string.qcpmkcxjz)));
        assertTrue(size > 0 && installed.length() == size);
    }

    /** A service on the framework's link that does nothing but answer. */
    public static class Quiet extends BaseService {
        @Override public void onServiceStart(Intent intent, int flags, int startId) {}
        @Override public Bundle handleCall(String method, Bundle data) { return null; }
        @Override public void onClientConnected() {}
    }

    @Test
    public void clientDisconnectsAfterTheServiceStoppedIt() {
        Quiet service = Robolectric.buildService(Quiet.class).create().get();
        ShadowApplication app = Shadows.shadowOf(activity.getApplication());
        // Binding to Quiet inside Robolectric now hands the client this service's binder.
        app.setComponentNameAndServiceForBindService(new ComponentName(activity, Quiet.class), service.onBind(null));
        ServiceClient client = new ServiceClient(activity, Quiet.class) {
            @Override protected Bundle onServiceCall(String method, Bundle data) { return null; }
            @Override protected void onConnected() {}
            @Override protected void onDisconnected() {}
        };
        // The idle pass delivers the connection callback before isServiceAlive is checked.
        assertTrue(client.connect(null));
        AppRunner.idle(1);
        assertTrue(client.isServiceAlive());

        // The service shuts down: the client unbinds on its stop message, and the system then
        // refuses any further unbind of that connection; the app's disconnect still goes through.
        service.shutdown();
        // After shutdown the client sees the service as gone without waiting for the looper.
        assertFalse(client.isServiceAlive());
        // From here on every unbind throws IllegalArgumentException. The test passes only if
        // disconnect returns without throwing.
        app.setUnbindServiceShouldThrowIllegalArgument(true);
        client.disconnect();
    }

    /**
     * Returns an empty string when the file can't be read yet, so the polling conditions stay
     * false instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
