/*
 * Decodes images from URLs off the main thread and delivers them on it. loadBitmap queues a
 * BitmapLoadTask on a one-thread executor, and the task posts its result through this handler on
 * the main looper.
 */
package com.dorrodex.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载器
 *
 */
public class ImageLoader {
    /**
     * 加载图片的回调接口
     */
    public interface ImageCallback {
        /**
         * 图片加载完成回调
         *
         * @param bitmap bitmap图片
         * @param url    图片的URL
         */
        void onBitmapLoaded(Bitmap bitmap, String url);
    }

    private ExecutorService executor = null;

    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 加载图片
     *
     * @param url     图片的URL
     * @param maxSize 最大尺寸
     * @param cb      图片加载完成的回调
     */
    public void loadBitmap(String url, int maxSize, ImageCallback cb) {
        // Created lazily, and again after shutdown, so loads run one at a time in submission
        // order.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }

        // Requests with a null callback or URL, or a non-positive size, are dropped without a
        // callback.
        if (cb != null && url != null && maxSize > 0) {
            executor.submit(new BitmapLoadTask(this, url, maxSize, cb));
        }
    }

    /**
     * 停止加载
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
            executor.shutdownNow();
            executor = null;
        }
    }
}
