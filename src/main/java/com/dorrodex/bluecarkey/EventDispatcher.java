/*
 * Keeps one static, process-wide list of listeners and delivers each event to all of them on the
 * main thread. Callers register with addListener. dispatch either runs the listeners at once when
 * it is already on the main looper, or posts one runnable to that looper. Every change to the list
 * and every walk through it holds the list's own lock.
 */
package com.dorrodex.bluecarkey;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * 本类声明：EventType通知监听管理类
 */
public class EventDispatcher {

    /**
     * Shared by every caller in the process; add, clear, remove and the delivery loops all
     * synchronize on this object.
     */
    private static ArrayList<EventListener> listeners = new ArrayList<EventListener>();

    public static void addListener(EventListener listener) {
        synchronized (listeners) {
            // contains compares with equals, so a listener equal to one already held is not added
            // a second time.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public static void removeListener(EventListener listener) {
        synchronized (listeners) {
            if (listeners.size() > 0) {
                for (int i = 0; i < listeners.size(); i++) {
                    if (listener == listeners.get(i)) {
                        listeners.remove(i);
                        // Steps back after a removal so the element that shifted into slot i is
                        // checked too; every entry identical to the argument is removed, not just
                        // the first.
                        i--;
                    }
                }
            }
        }
    }

    public static void dispatch(final EventType type, final Object... args) {
        if (type == null) {
            return;
        }
        if (listeners.size() > 0) {
            // A thread with no looper gets null from myLooper, which also differs from the main
            // looper and so takes this posting path.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (EventListener l : listeners) {
                                if (l != null) {
                                    l.onEvent(type, args);
                                }
                            }
                        }
                    }
                });
            } else {
                synchronized (listeners) {
                    for (EventListener l : listeners) {
                        if (l != null) {
                            l.onEvent(type, args);
                        }
                    }
                }
            }
        }
    }

    public interface EventListener {
        public abstract void onEvent(EventType type, Object[] args);
    }
}
