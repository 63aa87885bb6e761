/*
 * Wraps calls to BLEService for the rest of the app. Each request method packs its arguments into
 * a Bundle under fixed keys and calls callService with a function name. It then reads the reply's
 * "return" entry, falling back to false, 0, "" or null when no reply comes. Events the service
 * pushes back arrive in onServiceCall, are posted to the main thread, and are routed by
 * dispatchCallback to the single connectionListener or to every registered response listener.
 * Changes in the link to the service go to stateListener, and getInstance hands out one shared
 * object.
 */
package com.dorrodex.bluecarkey;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorrodex.framework.service.ServiceClient;
import com.dorrodex.netapi.DeviceInfo;

import java.util.ArrayList;

/**
 * 蓝牙服务客户端类，用于调用服务功能。
 */
public class BleServiceClient extends ServiceClient {
    /**
     * Created lazily by getInstance. Only the context from the first call reaches the base class;
     * later calls reuse this object whatever context they pass.
     */
    private static BleServiceClient instance = null;

    /**
     * Only one connection listener is held, and setConnectionListener replaces it. While it is
     * null, dispatchCallback drops every connection event.
     */
    private BLECore.ConnectionListener connectionListener;

    /**
     * Fed by the onConnected and onDisconnected overrides at the bottom, which report the link to
     * the service itself, apart from the device events that go to connectionListener.
     */
    public interface ServiceStateListener {
        void onDisconnected();
        void onConnected();
    }

    /**
     * Bound to the main looper, so every event handed over in onServiceCall is dispatched on the
     * UI thread, where listeners may touch views directly.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * addResponseListener keeps duplicates out, and every entry receives every command response.
     */
    private ArrayList<BLECore.ResponseListener> responseListeners = new ArrayList<>();
    private ServiceStateListener stateListener;
    private BleServiceClient(Context context) {
        super(context, BLEService.class);
    }
    /**
     * Routes by function name, and some names map to differently named listener methods:
     * "onConnecting" calls onAuthenticating, "onReconnecting" calls onCountdown with the "counter"
     * value, and "onBackgroundConnecting" calls onConnecting. Unknown names are ignored, and the
     * result is always null.
     */
    private Bundle dispatchCallback(String function, Bundle args) {
        Log.d("bleclient", "callHandler function:" + function);

        switch (function) {
            case "onConnecting":
                if (connectionListener != null)
                    connectionListener.onAuthenticating();
                break;
            case "onConnected":
                if (connectionListener != null)
                    connectionListener.onConnected();
                break;
            case "onFailure": {
                if (connectionListener != null)
                    connectionListener.onError(args.getInt("flag"));
                break;
            }
            case "onReconnecting":
                if (connectionListener != null)
                    connectionListener.onCountdown(args.getInt("counter"));
                break;
            case "onBackgroundConnecting":
                if (connectionListener != null)
                    connectionListener.onConnecting();
                break;
            case "onDisconnected":
                if (connectionListener != null)
                    connectionListener.onDisconnected();
                break;
            case "onScanning":
                if (connectionListener != null)
                    connectionListener.onScanning();
                break;
            case "onCommandResp":
                int type = args.getInt("type");
                int cmd = args.getInt("cmd");
                int code = args.getInt("code");
                byte[] data = args.getByteArray("dat");
                // Iterating a copy lets a listener add or remove listeners inside onCommandResult
                // without a ConcurrentModificationException on the live list.
                ArrayList<BLECore.ResponseListener> copy = new ArrayList<>(responseListeners);
                for (BLECore.ResponseListener listener : copy) {
                    listener.onCommandResult(type, cmd, code, data);
                }
                break;
            default:
                break;
        }

        return null;
    }

    /**
     * 获取服务实例
     *
     * @param context Context
     * @return 返回BleServiceClient实例
     */
    public static BleServiceClient getInstance(Context context) {
        if (instance == null)
            instance = new BleServiceClient(context);
        return instance;
    }

    /**
     * 向蓝牙设备发送激活请求。
     *
     * @param activeCode 激活码
     * @return 服务返回的结果
     */
    public boolean activate(byte[] activeCode) {
        Bundle b = new Bundle();
        b.putByteArray("activeCode", activeCode);
        // The request methods share this pattern: arguments go under fixed keys, the function name
        // must match what the service expects, and the answer is read from "return". A null reply
        // yields false.
        Bundle r = callService("active", b);

        if (r != null)
            return r.getBoolean("return");

        return false;
    }
    public void loadDeviceInfo(DeviceInfo deviceInfo) {
        Bundle reply = callService("getDeviceInfo", null);
        if (reply != null) {
            // The Bundle needs the app class loader to unparcel DeviceInfo, or getParcelable may
            // fail to find the class. On a null reply the caller's object is left as it was.
            reply.setClassLoader(getClass().getClassLoader());
            deviceInfo.copyFrom((DeviceInfo) reply.getParcelable("return"));
        }
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        Bundle args = new Bundle();
        args.putParcelable("device", deviceInfo);
        callService("setDeviceInfo", args);
    }

    public void setAuthKey(String authKey) {
        Bundle args = new Bundle();
        args.putString("key", authKey);
        callService("setAuthKey", args);
    }

    /**
     * 注册应答监听器。
     *
     * @param listener 应答监听器
     */
    public void addResponseListener(BLECore.ResponseListener listener) {
        // Registering the same listener twice is a no-op, so it never receives one response twice.
        if (!responseListeners.contains(listener))
            responseListeners.add(listener);
    }

    /**
     * 取消注册应答监听器。
     *
     * @param listener 应答监听器
     */
    public void removeResponseListener(BLECore.ResponseListener listener) {
        // Removing a listener that was never added does nothing.
        responseListeners.remove(listener);
    }

    public void resetPassword() {
        Bundle args = new Bundle();
        callService("resetPassword", args);
    }

    /**
     * 向蓝牙设备发送指令。
     *
     * @param cmd  指令编号
     * @param args 指令参数
     * @return 是否发送成功
     */
    public boolean sendCommand(int cmd, byte[] args) {
        Bundle b = new Bundle();
        b.putInt("cmd", cmd);
        b.putByteArray("args", args);
        Bundle r = callService("sendCommand", b);

        if (r != null)
            return r.getBoolean("return");

        return false;
    }

    /**
     * 注册服务状态变化监听器。
     *
     * @param listener 服务状态变化监听器
     */
    public void setStateListener(ServiceStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * 设置蓝牙连接事件监听器
     *
     * @param listener 蓝牙连接事件监听器
     */
    public void setConnectionListener(BLECore.ConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * 设置设备后台运行状态
     *
     * @param enabled Flag
     */
    public void setRunningInBackground(boolean enabled) {
        Bundle args = new Bundle();
        args.putBoolean("background", enabled);
        callService("setRunningInBackground", args);
    }

    /**
     * 设置摇一摇是否有效
     *
     * @param switchOn 是否打开开关
     */
    public void setShakeEnabled(boolean switchOn) {
        Bundle args = new Bundle();
        args.putBoolean("enabled", switchOn);
        callService("setShakeEnabled", args);
    }

    /**
     * 设置摇一摇类型
     *
     * @param shakeType 摇动类型
     */
    public void setShakeType(int shakeType) {
        Bundle args = new Bundle();
        args.putInt("type", shakeType);
        callService("setShakeType", args);
    }

    /**
     * 开始蓝牙搜索
     *
     * @return True或者false
     */
    public boolean startScan() {
        Bundle r = callService("startScan", null);
        if (r != null)
            return r.getBoolean("return");
        return false;
    }

    /**
     * 停止蓝牙搜索
     */
    public void stopScan() {
        callService("stopScan", null);
    }

    /**
     * 更新密钥
     *
     * @param newKey 密钥
     * @return True或者false
     */
    public boolean updateKey(String newKey) {
        Bundle b = new Bundle();
        b.putString("key", newKey);
        Bundle r = callService("updateKey", b);

        if (r != null)
            return r.getBoolean("return");

        return false;
    }

    /**
     * 向服务端发起请求创建新的bound。
     */
    public void createBond() {
        callService("createBoud", new Bundle());
    }

    /**
     * 向蓝牙设备发送停用请求。
     *
     * @return 服务返回的结果
     */
    public boolean deactivate() {
        Bundle r = callService("deactive", new Bundle());

        if (r != null) {
            return r.getBoolean("return");
        }

        return false;
    }

    /**
     * 断开连接。
     */
    public void disconnect() {
        callService("disconnect", null);
    }

    /**
     * 获取当前连接设备的信息。
     *
     * @return 设备信息
     */
    public DeviceInfo getCurrentDevice() {
        Bundle b = callService("getCurrentDevice", null);

        if (b != null) {
            b.setClassLoader(this.getClass().getClassLoader());
            return b.getParcelable("return");
        }

        return null;
    }

    /**
     * 获取服务消息。
     */
    public String getMessage() {
        Bundle b = callService("getMessage", null);

        if (b != null) {
            return b.getString("return");
        }

        // An empty string comes back when there is no reply, while getCurrentDevice and
        // getScanResult return null in that case.
        return "";
    }

    /**
     * 获取当前设备的平均信号强度。
     */
    public int getRssiAvg() {
        Bundle r = callService("getRSSIAvg", new Bundle());

        if (r != null)
            return r.getInt("return");

        // 0 is returned both when no reply comes and when the service itself reports 0, so callers
        // cannot tell those apart.
        return 0;
    }
    /**
     * 获取上次蓝牙搜索结果。
     */
    public ArrayList<DeviceInfo> getScanResult() {
        Bundle r = callService("getScanResult", null);

        if (r != null) {
            r.setClassLoader(this.getClass().getClassLoader());
            return r.getParcelableArrayList("return");
        }

        return null;
    }

    /**
     * 判断是否正在校验激活Key。
     *
     * @return 是否在校验激活Key
     */
    public boolean isAuthorizing() {
        Bundle r = callService("isAuthorizing", new Bundle());

        if (r != null) {
            return r.getBoolean("return");
        }

        return false;
    }

    /**
     * 判断系统蓝牙开关状态
     *
     * @return 是否打开开关
     */
    public boolean isBluetoothEnabled() {
        Bundle r = callService("isBluetoothEnabled", new Bundle());

        if (r != null)
            return r.getBoolean("return");

        return false;
    }

    /**
     * 判断是否已连接设备。
     *
     * @return 是否已连接
     */
    public boolean isConnected() {
        Bundle r = callService("isConnected", new Bundle());

        if (r != null) {
            return r.getBoolean("return");
        }

        return false;
    }

    /**
     * 判断目前正在连接蓝牙
     *
     * @return 是否正在连接
     */
    public boolean isConnecting() {
        Bundle r = callService("isConnecting", new Bundle());

        if (r != null)
            return r.getBoolean("return");

        return false;
    }

    /**
     * 连接蓝牙至设备
     *
     * @param device 蓝牙设备
     */
    public void connect(DeviceInfo device) {
        Bundle b = new Bundle();
        // A null device sends a bundle without the "dev" key, leaving the choice of target to the
        // service.
        if (device != null) {
            b.putParcelable("dev", device);
        }
        callService("connect", b);
    }


    @Override
    protected Bundle onServiceCall(final String function, final Bundle args) {
        // The call is answered at once with null and the real work is deferred to the main thread.
        // The service therefore never gets a result from these callbacks, and args is read only
        // later.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchCallback(function, args);
            }
        });
        return null;
    }

    @Override
    protected void onConnected() {
        // Unlike service events, these binding notices are not posted through mainHandler.
        Log.d("bleclient", "onServiceConnected");
        if (stateListener != null)
            stateListener.onConnected();
    }

    @Override
    protected void onDisconnected() {
        Log.d("bleclient", "onServiceDisconnected");
        if (stateListener != null)
            stateListener.onDisconnected();
    }

}
