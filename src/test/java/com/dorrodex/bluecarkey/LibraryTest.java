/*
 * Tests the app's storage, logging and event helpers directly, without going through any screen.
 * ConfigStore is saved, then the process is reset and it loads its fields back; AppLogger's
 * pruning of daily files in the cache log folder is checked against files with set modification
 * times. LogFile's output depends on AppChannel.channel, which a test switches and then restores.
 * EventDispatcher's delivery is traced with a listener that records whether it ran on the main
 * looper. Static fields are reset by reflection where a test imitates a fresh process.
 */
package com.dorrodex.bluecarkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrodex.utils.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** J28: the app's own stores and logs (ConfigStore, AppLogger, LogFile) and EventDispatcher. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Context context;

    @Before
    public void newProcess() {
        AppRunner.newProcess();
        context = RuntimeEnvironment.getApplication();
    }

    private static String read(File file) throws Exception {
        // Read as UTF-8 because the logs hold Chinese text.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void configStoreSavesAndLoadsWhatTheAppKeeps() throws Exception {
        ConfigStore.getDeviceInfo().model = "LYKEY-01";
        ConfigStore.getDeviceInfo().serialNumber = "AA:BB:CC:DD:EE:FF";
        ConfigStore.getDeviceInfo().sdkInt = 21;
        ConfigStore.getDeviceInfo().autoCloseWindow = true;
        ConfigStore.getDeviceInfo().key1Name = "后&门";
        ConfigStore.getState().uiLayout = 2;
        ConfigStore.getState().lockSoundEnabled = true;
        ConfigStore.setDeviceName("AA:BB:CC:DD:EE:FF", "我的车");
        ConfigStore.setToken("t0k");
        // Nothing has been saved yet, so this still counts as a first run.
        assertTrue(ConfigStore.isFirstRun());
        assertTrue(ConfigStore.save(context));

        // A new process reads it back.
        AppRunner.newProcess();
        // The saved names are emptied in memory before loading, so the name checked below can only
        // come from the saved file.
        ReflectionHelpers.setStaticField(ConfigStore.class, "deviceNames", new java.util.HashMap<String, String>());
        ConfigStore.load(context);
        // Once a saved config has been loaded, it is no longer a first run.
        assertFalse(ConfigStore.isFirstRun());
        assertEquals("LYKEY-01", ConfigStore.getDeviceInfo().model);
        assertEquals("AA:BB:CC:DD:EE:FF", ConfigStore.getDeviceInfo().serialNumber);
        assertEquals(21, ConfigStore.getDeviceInfo().sdkInt);
        assertTrue(ConfigStore.getDeviceInfo().autoCloseWindow);
        assertEquals("后&门", ConfigStore.getDeviceInfo().key1Name);
        assertEquals(2, ConfigStore.getState().uiLayout);
        assertTrue(ConfigStore.getState().lockSoundEnabled);
        assertEquals("我的车", ConfigStore.getDeviceName("AA:BB:CC:DD:EE:FF"));
        // An address with no saved name comes back as the address itself.
        assertEquals("11:22", ConfigStore.getDeviceName("11:22"));
        assertEquals("t0k", ConfigStore.getToken());

        // Flags (AdvBar's "already tapped") are kept for the process.
        assertTrue(ConfigStore.isFlagUnset("advbar_clicked_7"));
        ConfigStore.addFlag("advbar_clicked_7");
        // Adding the same flag twice stores it once; flags is a list of names, each ending in a
        // colon.
        ConfigStore.addFlag("advbar_clicked_7");
        assertFalse(ConfigStore.isFlagUnset("advbar_clicked_7"));
        assertEquals("advbar_clicked_7:", ConfigStore.getState().flags);
    }

    @Test
    public void appLoggerKeepsFourDailyFilesAndLogFileOnlyWritesInDebug() throws Exception {
        File dir = new File(context.getCacheDir(), "log");
        dir.mkdirs();
        // Four older log files with modification times one day (86400000 ms) apart, the first
        // being the oldest.
        for (int i = 1; i <= 4; i++) {
            File old = new File(dir, "2020010" + i + ".txt");
            Files.write(old.toPath(), ("day " + i).getBytes("UTF-8"));
            old.setLastModified(1577836800000L + i * 86400000L);
        }
        // After init and two writes only the three newest old files and today's remain, so the
        // oldest file is removed.
        AppLogger.init(context);
        AppLogger.writeLog("APP启动...");
        AppLogger.writeLog("连接设备");
        // Today's file name uses the same yyyyMMdd pattern as the old files.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        List<String> names = new ArrayList<>();
        for (File f : AppLogger.listLogFiles()) {
            names.add(f.getName());
        }
        // A null comparator sorts the names in natural order, so the comparison does not depend on
        // listing order.
        names.sort(null);
        assertEquals(Arrays.asList("20200102.txt", "20200103.txt", "20200104.txt", today + ".txt"), names);
        String log = read(new File(dir, today + ".txt"));
        assertTrue(log.startsWith("MANUFACTURER："));
        // Each entry is a two-digit month-day and time, a colon, the text and CRLF, and follows a
        // header that starts with MANUFACTURER.
        assertTrue(log.matches("(?s).*\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: APP启动...\r\n.*: 连接设备\r\n"));

        // LogFile keeps the whole log and rewrites it, but only on a debug channel.
        File file = new File(ViewUtils.getExternalStoragePath() + "/GreenULink/appdata/log.txt");
        file.getParentFile().mkdirs();
        // Emptying the buffer and clearing logLoaded imitates a fresh process for LogFile.
        ReflectionHelpers.setStaticField(LogFile.class, "logBuffer", new StringBuffer());
        ReflectionHelpers.setStaticField(LogFile.class, "logLoaded", false);
        String channel = AppChannel.channel;
        // The channel is restored in finally, so later tests see the original value even if an
        // assertion fails.
        try {
            AppChannel.channel = "store";
            LogFile.writeLog("release");
            // On the store channel nothing is written, not even the file.
            assertFalse(file.exists());
            AppChannel.channel = "store_dev";
            LogFile.writeLog("a");
            LogFile.writeLog(null);
        } finally {
            AppChannel.channel = channel;
        }
        // Each entry ends with two CRLFs, and a null entry is written as the text null.
        assertEquals("a\r\n\r\nnull\r\n\r\n", read(file));
        assertEquals("a\r\n\r\nnull\r\n\r\n", LogFile.readLog());
        // A new process reads the file back before appending.
        ReflectionHelpers.setStaticField(LogFile.class, "logBuffer", new StringBuffer());
        ReflectionHelpers.setStaticField(LogFile.class, "logLoaded", false);
        assertEquals("a\r\n\r\nnull\r\n\r\n", LogFile.readLog());
    }

    @Test
    public void eventsReachListenersOnTheMainThread() throws Exception {
        final List<String> heard = new ArrayList<>();
        // Records the event type, its arguments and whether the listener ran on the main looper.
        EventDispatcher.EventListener listener = (type, args) -> heard.add(type + " " + Arrays.toString(args)
                + (android.os.Looper.myLooper() == android.os.Looper.getMainLooper() ? " main" : ""));
        EventDispatcher.addListener(listener);
        // Registered twice, the listener still hears each event once: heard grows by one per
        // event.
        EventDispatcher.addListener(listener);
        // Dispatched on the main thread, the event is delivered at once; the null-type event is
        // dropped.
        EventDispatcher.dispatch(EventType.DEVICE_UPDATE, "AA:BB");
        EventDispatcher.dispatch(null, "dropped");
        // The worker's event is posted to the main looper, so it is not heard until the looper
        // idles.
        Thread worker = new Thread(() -> EventDispatcher.dispatch(EventType.DEVICE_STATUS, 1));
        worker.start();
        worker.join(10000);
        assertEquals(1, heard.size());
        AppRunner.idle(1);
        assertEquals(Arrays.asList("DEVICE_UPDATE [AA:BB] main", "DEVICE_STATUS [1] main"), heard);
        EventDispatcher.removeListener(listener);
        // After removal the listener hears nothing more.
        EventDispatcher.dispatch(EventType.LOGOUT);
        assertEquals(2, heard.size());
    }
}
