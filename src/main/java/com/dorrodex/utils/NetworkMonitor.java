/*
 * Tracks the device's connectivity type and tells listeners when Android broadcasts a connectivity
 * change. One shared instance holds the listener list and the last known type. register subscribes
 * the inner receiver with a context and takes a first reading. Each broadcast re-queries
 * ConnectivityManager, stores the type, then calls every listener with it. unregister releases the
 * receiver from the context it was registered with.
 */
package com.dorrodex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class NetworkMonitor {

    /**
     * 网络状态监听回调
     */
    public interface NetworkListener {
        /**
         * 网络状态改变时触发
         *
         * @param networkType 网络类型
         */
        void onNetworkChanged(int networkType);
    }

    private ArrayList<NetworkListener> listeners = new ArrayList<NetworkListener>();
    private static NetworkMonitor instance;

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    private ConnectivityReceiver receiver = new ConnectivityReceiver();

    /**
     * 查询网络类型
     *
     * @param context 上下文
     * @return 网络类型
     */
    private static int queryNetworkType(Context context) {
        // -1 means there is no active network or the active one is unavailable; any other value is
        // a ConnectivityManager TYPE_ constant such as TYPE_WIFI.
        int type = -1;

        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            type = info.getType();
        }

        return type;
    }

    /**
     * 添加监听回调
     *
     * @param listener 监听回调
     */
    public void addListener(NetworkListener listener) {
        // Duplicates by equals are ignored, so a listener is called once per change however often
        // it is added.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Holds 0, which is also TYPE_MOBILE's value, until register runs; it is updated on register
     * and on every broadcast.
     */
    private int networkType;

    /**
     * 获取当前网络类型
     *
     * @return 网络类型
     */
    public int getNetworkType() {
        return networkType;
    }

    /**
     * 移除监听回调
     *
     * @param listener 监听回调
     */
    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    /**
     * 注册网络状态监听
     *
     * @param context 上下文
     */
    public void register(Context context) {
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            receiver.register(context, filter);

            // Read right away so getNetworkType is current before the first broadcast arrives.
            networkType = queryNetworkType(context);
        }
    }

    /**
     * 取消注册网络状态监听
     */
    public void unregister() {
        receiver.unregister();
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        private Context context;

        public void register(Context ctx, IntentFilter filter) {
            // A second register first releases the registration with the earlier context.
            unregister();
            context = ctx;
            context.registerReceiver(this, filter);
        }

        /**
         * Does nothing when not registered, so repeated unregister calls don't throw.
         */
        public void unregister() {
            if (context != null) {
                context.unregisterReceiver(this);
                context = null;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Queries with the broadcast's context rather than the stored one.
                int type = queryNetworkType(context);
                networkType = type;
                // A copy, so a listener that removes itself inside its callback skips no other.
                ArrayList<NetworkListener> current = new ArrayList<NetworkListener>(listeners);
                for (int i = 0; i < current.size(); i++) {
                    NetworkListener listener = current.get(i);
                    // Null entries are skipped, since addListener doesn't reject null.
                    if (listener != null) {
                        listener.onNetworkChanged(type);
                    }
                }
            }
        }
    }

}
