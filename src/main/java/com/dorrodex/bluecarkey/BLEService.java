/*
 * Hosts the Bluetooth car-key connection in a foreground service and lets clients drive it by
 * method name. onCreate posts the foreground notification and loads ConfigStore. It then builds a
 * BLECore from the stored device info and settings, and registers listeners that turn core events
 * into callClient messages. handleCall maps string method names from clients onto BLECore calls
 * and returns results under the key "return". The core is also published through the static
 * getCore, and a connect attempt is scheduled two seconds after start when a device and token are
 * stored.
 */
package com.dorrodex.bluecarkey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.dorrodex.framework.service.BaseService;
import com.dorrodex.netapi.DeviceInfo;

import java.util.ArrayList;

public class BLEService extends BaseService{
    /**
     * Holds the core created by the most recent onCreate; it stays null until the service has been
     * created once in this process.
     */
    private static BLECore sCore = null;
    private BLECore core = null;
    private DeviceInfo deviceInfo = null;

    /**
     * Registers the channel for the foreground notification and returns its id. Below Android O it
     * returns null, because channels do not exist there and NotificationCompat ignores the id.
     * Registering the same id again keeps a single channel.
     */
    public static String createUpdateChannel(Context context) {
        String channelId = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getResources().getString(R.string.app_name);
            String description = context.getResources().getString(R.string.ctzklyljfw);
            channelId = "bluecarkeyUpdateChannel";
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * Returns null until BLEService.onCreate has run at least once.
     */
    public static BLECore getCore(){
        return sCore;
    }

    /**
     * Cases that build a new Bundle return only the result. Cases that write into args return the
     * caller's own bundle with "return" added. Cases such as setAuthKey or stopScan return args
     * unchanged, and so does an unknown method name, which matches no case.
     */
    @Override
    public Bundle handleCall(String method,Bundle args) {
        Log.d("hwq","BLEService onCall:"+method);
        switch (method){
            case "startScan":
                args = new Bundle();
                args.putBoolean("return",core.startManualScan());
                break;
            case "setAuthKey":
                String key = args.getString("key");
                core.setAuthKey(key);
                break;
            case "updateKey":
                String password = args.getString("key");
                args.putBoolean("return",core.sendPassword(password));
                break;
            case "isBluetoothEnabled":
                args = new Bundle();
                args.putBoolean("return",core.isBluetoothEnabled());
                break;
            // Each scanned device becomes a DeviceInfo with its name as model and its address as
            // serialNumber. If reading them throws SecurityException, the reply carries no
            // "return" entry.
            case "getScanResult":
                args = new Bundle();
                try {
                    ArrayList<BluetoothDevice> list = core.getScanResults();
                    ArrayList<DeviceInfo> tmpList = new ArrayList<DeviceInfo>();
                    for (BluetoothDevice device : list) {
                        DeviceInfo info = new DeviceInfo();
                        info.model = device.getName();
                        info.serialNumber = device.getAddress();
                        tmpList.add(info);
                    }
                    args.putParcelableArrayList("return",tmpList);
                }catch (SecurityException e){
                }
                break;
            case "active":
                byte[] activeCode = args.getByteArray("activeCode");
                args.putBoolean("return",core.sendEncryptedKey(activeCode));
                break;
            case "isAuthorizing":
                args = new Bundle();
                args.putBoolean("return",core.isAuthFailed());
                break;
            case "setRunningInBackground":
                core.setBackground(args.getBoolean("background"));
                break;
            case "setShakeType":
                core.setSensitivity(args.getInt("type"));
                break;
            case "resetPassword":
                core.sendCancel();
                break;
            case "setShakeEnabled":
                core.setShakeEnabled(args.getBoolean("enabled"));
                break;
            case "getDeviceInfo":
                DeviceInfo info = core.getDeviceInfo();
                args = new Bundle();
                args.putParcelable("return",info);
                break;
            case "deactive":
                args.putBoolean("return",core.requestStatus());
                break;
            case "disconnect":
                core.resetState();
                break;
            case "isConnected":
                args = new Bundle();
                args.putBoolean("return",core.isAuthenticated());
                break;
            case "getCurrentDevice":
                try {
                    BluetoothDevice device = core.getDevice();
                    // With no current device the incoming bundle is returned as it is, so the
                    // caller finds no "return" key.
                    if(device==null){
                        return args;
                    }
                    DeviceInfo tmpInfo = new DeviceInfo();
                    tmpInfo.model = device.getName();
                    tmpInfo.serialNumber = device.getAddress();
                    Bundle reply = new Bundle();
                    try {
                        reply.putParcelable("return", tmpInfo);
                    }catch (SecurityException e){}
                    args = reply;
                }catch (SecurityException e){
                }
                break;
            // cmd and the byte array are passed straight to BLECore.sendCommand, and the reply
            // holds only its boolean result.
            case "sendCommand":
                int cmd = args.getInt("cmd");
                byte[] param = args.getByteArray("args");
                Bundle reply = new Bundle();
                reply.putBoolean("return",core.sendCommand(cmd,param));
                args=reply;
                break;
            case "setDeviceInfo":
                // The class loader has to be set before getParcelable so the Bundle can unparcel
                // DeviceInfo, which is one of the app's own classes.
                args.setClassLoader(getClassLoader());
                DeviceInfo dev = args.getParcelable("device");
                core.setDeviceInfo(dev);
                break;
            case "connect":
                // This is the same class-loader step as setDeviceInfo. Without a "dev" entry, the
                // core is asked to connect with null.
                args.setClassLoader(getClassLoader());
                if(args.containsKey("dev")){
                    DeviceInfo d = args.getParcelable("dev");
                    // Rebuild a BluetoothDevice from the stored address through a Parcel
                    Parcel p = Parcel.obtain();
                    p.writeString(d.serialNumber);
                    // Rewinding to position 0 lets the CREATOR read back the string just written,
                    // so the device is built from the stored address alone.
                    p.setDataPosition(0);
                    BluetoothDevice dev1 = BluetoothDevice.CREATOR.createFromParcel(p);
                    p.recycle();
                    core.connect(dev1);
                }else {
                    core.connect(null);
                }
                break;
            case "createBoud":
                core.createBond();
                break;
            case "isConnecting":
                args = new Bundle();
                args.putBoolean("return",core.isConnecting());
                break;
            case "getRSSIAvg":
                int rssi = core.readRssi();
                args = new Bundle();
                args.putInt("return",rssi);
                break;
            case "stopScan":
                core.cancelManualScan();
                break;
            case "getMessage":
                String msg = core.getStatusMessage();
                args = new Bundle();
                args.putString("return",msg);
                break;
        }
        return args;
    }

    @Override
    public void onClientConnected(){
        AppLogger.writeLog("客户端与后台服务建立连接");
        Log.d("hwq","BLEService onClientConnected");
    }

    @Override
    public void onServiceStart(Intent intent, int flags, int startid) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("hwq","BLEService onBind");
        AppLogger.writeLog("客户端与后台服务绑定");
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.init(getApplicationContext());
        Log.d("hwq","BLEService onCreate");
        AppLogger.writeLog("后台服务启动:"+Process.myPid());
        Intent intent = new Intent(getApplicationContext(), BlueCarKey.class);
        // FLAG_IMMUTABLE is required for pending intents on recent Android versions.
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this one.
        PendingIntent pendingIntent = PendingIntent.getActivities(getApplicationContext(),0,new Intent[]{intent},PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),createUpdateChannel(getApplicationContext()));
        mBuilder.setTicker(getResources().getString(R.string.ctzkyxz));
        mBuilder.setContentTitle(getResources().getString(R.string.ctzkyxz));
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = mBuilder.build();
        // startForeground runs before config loading. This meets early the foreground requirement
        // of startForegroundService, which is how BootCompleteReceiver launches the service.
        startForeground(1,notification);

        // Load failures are swallowed here, and setup continues with whatever ConfigStore then
        // returns.
        try {
            ConfigStore.load(getApplicationContext());
        }catch (Exception e){}

        deviceInfo = ConfigStore.getDeviceInfo();
        core = new BLECore(this);
        // The core is published before the listeners are attached, so a getCore caller can reach
        // it while setup is still running.
        sCore = core;
        core.setDeviceInfo(deviceInfo);
        core.setAuthKey(deviceInfo.md5Token);
        core.setSensitivity(ConfigStore.getState().shakeType);
        core.setShakeEnabled(ConfigStore.getState().shakeEnabled);

        // Core events are renamed on their way to the client: onAuthenticating is sent as
        // "onConnecting", onConnecting as "onBackgroundConnecting", and onCountdown as
        // "onReconnecting" with its value under "counter". Client handlers must use these strings.
        core.setListener(new BLECore.ConnectionListener() {
            @Override
            public void onCountdown(int time) {
                Bundle args = new Bundle();
                args.putInt("counter",time);
                callClient("onReconnecting",args);
            }

            @Override
            public void onAuthenticating() {
                callClient("onConnecting",null);
            }

            @Override
            public void onConnecting() {
                callClient("onBackgroundConnecting",null);
            }

            @Override
            public void onError(int errno) {
                Bundle args = new Bundle();
                args.putInt("flag",errno);
                callClient("onFailure",args);
            }

            @Override
            public void onDisconnected() {
                callClient("onDisconnected",null);
            }

            @Override
            public void onScanning() {
                callClient("onScanning",null);
            }

            @Override
            public void onConnected() {
                callClient("onConnected",null);
            }
        });
        // Every command response reaches the client as "onCommandResp", carrying type, cmd, code
        // and the raw bytes under "dat".
        core.addListener(new BLECore.ResponseListener() {
            @Override
            public void onCommandResult(int type, int cmd, int value, byte[] data) {
                Bundle args = new Bundle();
                args.putInt("type",type);
                args.putInt("cmd",cmd);
                args.putInt("code",value);
                args.putByteArray("dat",data);
                callClient("onCommandResp",args);
            }
        });

        // Auto-connect needs a stored model, a stored token and Bluetooth switched on. The 2000 ms
        // delay runs on the main looper, and the state is checked again when it fires, so an
        // attempt a client started in the meantime is not repeated.
        if(!TextUtils.isEmpty(deviceInfo.model) && !TextUtils.isEmpty(deviceInfo.md5Token) && core.isBluetoothEnabled()){
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!core.isAuthenticated()&&!core.isConnecting()){
                        core.connect(null);
                    }
                }
            },2000);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("hwq","BLEService onDestroy");
        AppLogger.writeLog("后台服务销毁");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("hwq","BLEService onUnbind");
        AppLogger.writeLog("客户端与后台服务取消绑定");
        return super.onUnbind(intent);
    }
}
