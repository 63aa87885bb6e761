package com.dorrodex.utils;

import android.graphics.Bitmap;

/**
 * Bitmap加载任务
 *
 */
class BitmapLoadTask implements Runnable {
    final ImageLoader loader;
    final String url;
    final int size;
    final ImageLoader.ImageCallback callback;

    /**
     * 加载图片
     *
     * @param loader   图片管理器
     * @param url      图片地址
     * @param size     最大大小
     * @param callback 加载完成的回调
     */
    BitmapLoadTask(ImageLoader loader, String url, int size, ImageLoader.ImageCallback callback) {
        this.loader = loader;
        this.url = url;
        this.size = size;
        this.callback = callback;
    }

    /**
     * Runs on the loader's worker thread, so loading and decoding stay off the main thread.
     * Whatever decodeBitmap returns is posted as it is, with no check.
     */
    @Override
    public void run() {
        // 加载图片数据
        byte[] data = ViewUtils.loadImageData(url, size);

        // 将图片转化为Bitmap
        Bitmap bitmap = ViewUtils.decodeBitmapFromBytesSized(data, size);

        // 把图片回调给主线程去处理
        loader.handler.post(new BitmapDeliverTask(this, bitmap));
    }
}
