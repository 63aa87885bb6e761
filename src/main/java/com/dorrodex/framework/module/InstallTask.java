/*
 * Makes one plugin ready on a worker thread. If a download of that plugin is already running, it
 * waits for it; otherwise it installs the plugin itself. It then reports on the main thread
 * whether the installed copy matches the listed one.
 */
package com.dorrodex.framework.module;

import android.os.Handler;
import android.os.Looper;

class InstallTask implements Runnable {
    final PluginManager manager;
    final PluginManager.PluginInfo info;
    final PluginManager.LoadCallback callback;

    InstallTask(PluginManager manager, PluginManager.PluginInfo info, PluginManager.LoadCallback callback) {
        this.manager = manager;
        this.info = info;
        this.callback = callback;
    }

    @Override
    public void run() {
        if(info.downloading) {
            // 在下载过程中
            int waited = 0;
            while (info.downloading) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                waited += 10;
                // After one minute of waiting it stops, which is 6000 polls of 10 ms. The callback
                // then reports whatever isUpToDate finds at that point.
                if (waited > 1000 * 60) {
                    break;
                }
            }
        } else {
            // 尝试安装
            manager.installPlugin(info);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(manager.isUpToDate(info));
                }
            }
        });
    }
}
