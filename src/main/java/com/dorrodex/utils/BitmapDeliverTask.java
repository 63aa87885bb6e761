/*
 * Posted by BitmapLoadTask to the loader's main-looper handler, it hands the decoded bitmap and
 * the task's URL to the task's callback.
 */
package com.dorrodex.utils;

import android.graphics.Bitmap;

/**
 * 图片回调任务
 *
 */
class BitmapDeliverTask implements Runnable {
    final BitmapLoadTask task;
    final Bitmap bitmap;

    BitmapDeliverTask(BitmapLoadTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // 回调图片
        task.callback.onBitmapLoaded(bitmap, task.url);
    }
}
