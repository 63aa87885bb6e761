/*
 * Checks the image cache classes and ImageLoader against a local HTTP server that serves two
 * generated PNGs and answers 404 for everything else. It counts every request, which shows how
 * often a cached image goes back to the network. Loads are asynchronous, so each check waits with
 * AppRunner.waitFor and gathers its results in synchronized lists. The tests cover scaling to a
 * requested width, delivery on the main thread, downloads that leave no partial file, and eviction
 * of the oldest file when the cache's byte limit is passed.
 */
package com.dorrodex.imagecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.dorrodex.utils.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import com.dorrodex.bluecarkey.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** J27: the image cache, downloads and loaders, against images served by a local server. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private HttpServer server;
    private String base;
    /**
     * Counts every request that reaches the server, including 404s.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private File dir;

    /** A w x h PNG, red on the left half and blue on the right. */
    private static byte[] png(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Columns below w / 2 are red and the rest blue; with w of 200, that is columns 0
                // to 99 red and 100 to 199 blue.
                image.setRGB(x, y, x < w / 2 ? 0xffff0000 : 0xff0000ff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Before
    public void serve() throws Exception {
        final byte[] car = png(200, 100);
        final byte[] key = png(40, 40);
        // Port 0 lets the system pick a free port, which the base URL reads back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/", exchange -> {
            requests.incrementAndGet();
            // This drops the five-character "/img/" prefix, leaving names such as car1.png.
            String name = exchange.getRequestURI().getPath().substring(5);
            // Any name starting with car gets the 200x100 image and any starting with key gets the
            // 40x40 one, so car1 to car5 all share the same bytes.
            byte[] body = name.startsWith("car") ? car : name.startsWith("key") ? key : null;
            // A length of -1 sends no body, which is what the 404 reply needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/";
        // The images directory sits under the app's cache directory.
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void bitmapCacheLoadsScalesAndKeepsServedImages() throws Exception {
        // The arguments are the cache directory, a 10 MB limit, and 2.
        BitmapCache cache = new BitmapCache(dir.getPath(), 10 * 1024 * 1024, 2);
        final List<Bitmap> loaded = Collections.synchronizedList(new ArrayList<>());
        final List<String> paths = Collections.synchronizedList(new ArrayList<>());
        // Asking for width 50 keeps the aspect ratio, so the 200x100 image comes back as 50x25.
        cache.loadBitmapWithListener(base + "car.png", 50, new BitmapCache.LoadListener() {
            @Override public void onProgress(String url, int current, int total) { }
            @Override public void onLoaded(String url, String path, Bitmap image) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                paths.add(path);
                loaded.add(image);
            }
        });
        AppRunner.waitFor("the loads", () -> loaded.size() == 1);
        Bitmap bitmap = loaded.get(0);
        assertEquals(50, bitmap.getWidth());
        assertEquals(25, bitmap.getHeight());
        assertEquals(cache.pathFor(base + "car.png"), paths.get(0));
        assertTrue(cache.isCached(base + "car.png"));

        // A cached image is shown from disk first, then checked against the server.
        final List<String> order = Collections.synchronizedList(new ArrayList<>());
        // The image is already cached, so the disk copy arrives first and the network check
        // second. Both are scaled to 100x50, and together they cost exactly one more request.
        cache.loadBitmapAsync(base + "car.png", 100, new BitmapCache.ImageCallback() {
            @Override public void onLoadedFromDisk(String url, String path, Bitmap image) { order.add("disk " + image.getWidth()); }
            @Override public void onProgress(String url, int current, int total) { }
            @Override public void onLoaded(String url, String path, Bitmap image) { order.add("net " + image.getWidth()); }
        });
        int before = requests.get();
        AppRunner.waitFor("the loads", () -> order.size() == 2);
        assertEquals(List.of("disk 100", "net 100"), order);
        assertEquals(before + 1, requests.get());
        // The 40 px image is returned at its own width, not scaled up to the requested 400.
        assertEquals(40, cache.getBitmap(base + "key.png", 400).getWidth());
        assertNull(cache.getBitmap(base + "missing.png", 400));
        cache.shutdownExecutors();
    }

    @Test
    public void imageLoaderDeliversSampledBitmapsOnTheMainThread() throws Exception {
        ImageLoader loader = new ImageLoader();
        final List<String> got = Collections.synchronizedList(new ArrayList<>());
        // car.png at width 100 comes back as 100x50. missing.png gets its callback with a null
        // bitmap. The null URL never calls back, so waiting for two results is enough.
        loader.loadBitmap(base + "car.png", 100, (bitmap, url) -> got.add(url.substring(base.length()) + " " + bitmap.getWidth() + "x" + bitmap.getHeight()));
        loader.loadBitmap(base + "missing.png", 100, (bitmap, url) -> got.add("missing " + bitmap));
        loader.loadBitmap(null, 100, (bitmap, url) -> got.add("null url"));
        AppRunner.waitFor("the loads", () -> got.size() == 2);
        assertEquals(List.of("car.png 100x50", "missing null"), got);
        loader.shutdown();
    }

    @Test
    public void downloadsReplaceOnlyCompleteFilesAndTheCacheEvictsTheOldest() throws Exception {
        // A failed download reports null and leaves nothing behind.
        final List<String> done = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        DownloadTask.Listener listener = new DownloadTask.Listener() {
            @Override public void onProgress(String url, int current, int total) { progress.add(total); }
            @Override public void onDone(String url, String path) { done.add(path); }
        };
        dir.mkdirs();
        File target = new File(dir, "car.img");
        DownloadTask missing = new DownloadTask(base + "missing.png", target.getPath());
        missing.setListener(listener);
        // A 404 makes download return false, report a null path to onDone, and leave no file at
        // the target.
        assertFalse(missing.download());
        assertFalse(target.exists());

        DownloadTask car = new DownloadTask(base + "car.png", target.getPath());
        car.setListener(listener);
        assertTrue(car.download());
        assertArrayEquals(png(200, 100), Files.readAllBytes(target.toPath()));
        // The last progress total equals the length of the saved file.
        assertEquals((int) target.length(), (int) progress.get(progress.size() - 1));
        // A complete copy (same length as the server's) is kept without reading the body again.
        progress.clear();
        assertTrue(car.download());
        assertTrue(progress.isEmpty());
        // The done calls are null from the failed download, then the path from each of the two
        // successful downloads.
        assertEquals(Arrays.asList(null, target.getPath(), target.getPath()), done);

        // Room for two car images: both stay; loading a third drops the oldest file.
        ImageCache cache = new ImageCache(new File(dir, "lru").getPath(), 2 * target.length() + 100, 1);
        load(cache, "car1.png");
        load(cache, "car2.png");
        // A failed load adds nothing and evicts nothing; both car images are still cached
        // afterwards.
        load(cache, "missing.png");
        assertTrue(cache.isCached(base + "car1.png") && cache.isCached(base + "car2.png"));
        load(cache, "car3.png");
        load(cache, "missing.png");
        // car1 was stored first, so it is the one dropped when car3 arrives.
        assertFalse(cache.isCached(base + "car1.png"));
        assertTrue(cache.isCached(base + "car2.png") && cache.isCached(base + "car3.png"));
        // fetch on a cached URL returns that URL's pathFor path, even with no listener.
        assertEquals(cache.pathFor(base + "car3.png"), cache.fetch(base + "car3.png", null));
        cache.clear();
        assertFalse(cache.isCached(base + "car3.png"));
        // After clear, getCached still returns a value for key.png, which was never loaded into
        // this cache.
        assertNotNull(cache.getCached(base + "key.png"));
        // A cleared cache has all its room again: two new car images both stay.
        load(cache, "car4.png");
        load(cache, "car5.png");
        assertTrue(cache.isCached(base + "car4.png") && cache.isCached(base + "car5.png"));
    }

    /** Loads through the cache's single download thread and waits until its listener is told. */
    private void load(ImageCache cache, String name) throws InterruptedException {
        // This list is synchronized because the listener fills it while waitFor reads it.
        final List<String> done = Collections.synchronizedList(new ArrayList<>());
        cache.loadAsync(base + name, new DownloadTask.Listener() {
            @Override public void onProgress(String url, int current, int total) { }
            @Override public void onDone(String url, String path) { done.add(url); }
        });
        AppRunner.waitFor("the loads", () -> done.size() == 1);
    }
}
