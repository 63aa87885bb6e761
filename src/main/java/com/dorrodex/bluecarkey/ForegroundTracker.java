/*
 * Reports app-wide foreground and background transitions to a single listener by counting
 * activities that have started but not yet stopped. register stores the listener and installs the
 * lifecycle callbacks, after which each start raises the count and each stop lowers it. The
 * listener hears onForeground only when the count goes from 0 to 1 and onBackground only when it
 * falls back to 0.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 通过 ActivityLifecycleCallbacks 在 Application 级别追踪前后台状态。
 */
public class ForegroundTracker {

    public interface ForegroundListener {
        void onForeground();
        void onBackground();
    }

    private ForegroundListener listener;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Register before any activity starts, because the count begins at zero and only sees
        // starts and stops that happen after registration.
        private int startedCount = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            // Counting starts rather than resumes means a switch between two activities of the app
            // keeps the count at 1 or more, since the new one starts before the old one stops, so
            // no background event fires mid-switch.
            startedCount++;
            if (startedCount == 1 && listener != null) {
                listener.onForeground();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            if (startedCount == 0 && listener != null) {
                listener.onBackground();
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    public void register(Application app, ForegroundListener listener) {
        this.listener = listener;
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void unregister(Application app) {
        app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }
}
