/*
 * Drives a Bluetooth LE key box: it finds the box, connects over GATT, runs a key-exchange
 * handshake and then sends encrypted commands and parses encrypted replies. connect() starts a
 * foreground scan-or-direct connection, and backgroundConnect()/reconnectLast() are used while in
 * background mode. The GATT callbacks run in the order onConnectionStateChange, then
 * onServicesDiscovered, then onDescriptorWrite, and the handshake replies arrive in
 * onCharacteristicData, which sets _CommandKey and _Authenticated. Retries, timeouts and
 * countdowns are Runnables on the shared _Handler, and resetState() cancels them. Button and
 * status replies are decoded into the shared _DeviceInfo. An accelerometer shake can also send
 * lock or unlock.
 */
package com.dorrodex.bluecarkey;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.permissions.PermissionRequest;
import com.dorrodex.utils.RotXorCipher;
import com.dorrodex.utils.ViewUtils;
import com.dorrodex.utils.XteaCipher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Also listens to the accelerometer so a shake can send lock or unlock once authenticated.
 */
public class BLECore implements SensorEventListener {
	/**
	 * One instance is registered twice by the constructor, once for adapter state changes and once
	 * for the background-connect alarm action.
	 */
	public class BluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The _BackgroundTasking check makes an alarm that fires after cancelBackgroundTask()
			// do nothing, because the alarm itself is not cancelled there.
			if (ACTION_BACKGROUND_CONNECT.equals(intent.getAction())) { if (_BackgroundTasking) __BackgroundTask.run(); return; }
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
					// When Bluetooth comes back on, the foreground path needs the runtime
					// permissions before it scans, while the background path reconnects straight
					// from the saved address.
					case BluetoothAdapter.STATE_ON:{
						AppLogger.writeLog("");
						if (!isBackground()) {
							if (hasPermissions(_Context))
								connect(null);
						} else
							backgroundConnect();
						Log.d("", "");
						break;
					}
					
					case BluetoothAdapter.STATE_OFF:{
						AppLogger.writeLog("");
						// A pending reconnect countdown is pointless with the adapter off, so it
						// is dropped first.
						_Handler.removeCallbacks(__ReconnectTask);
						// The reset and disconnect report happen only for a background attempt
						// that still has a GATT open; foreground state is left alone here.
						if (isBackground() && _Connecting && _GATT != null) {
							resetState();
							_Handler.post(new Runnable() {
								@Override
								public void run() {
									if (_Listener != null)
										_Listener.onDisconnected(); 
								}
							});
						}
						Log.d("", "");
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Receives every decoded reply, posted on the handler thread; data may be null for reply types
	 * that carry no payload.
	 */
	public interface ResponseListener {
		public abstract void onCommandResult(int type, int cmd, int value, byte []data);
	}
	
	/**
	 * UI callbacks for connection progress, all delivered on the handler thread except where a
	 * caller runs them inline (scheduleReconnect, setAuthKey).
	 */
	public interface ConnectionListener {
		public void onScanning();
		public void onConnecting();
		public void onAuthenticating();
		public void onConnected();
		public void onDisconnected();
		public void onCountdown(int s);
		public void onError(int result);
	}
	
	/**
	 * Error codes passed to notifyStatus() and onError(); each one picks a status string, and all
	 * but ERROR_PASSWORD also reset the connection.
	 */
	public static final int ERROR_TIMEOUT = 1;
	public static final int ERROR_PASSWORD = 2;
	public static final int ERROR_NOT_FOUND = 3;
	public static final int ERROR_INVALID_DEVICE = 4;
	public static final int ERROR_EXCEPTION = 5;
	/**
	 * Name prefix that scan results and bonded or connected devices must start with to be
	 * considered.
	 */
	public static final String DEFAULT_NAME = "LYKEY";
	//AlarmReceiver re-broadcasts this when the background connect alarm goes off
	public static final String ACTION_BACKGROUND_CONNECT = "com.dorrodex.bluecarkey.BackgroundConnect";
	//GATT service and characteristic (write + notify) of the key box; a second pair for the other box model
	public static final String SERVICE_UUID = "481fcdc2-e8cf-4e77-941d-7e1937f95611";
	/**
	 * Tried only when the first service is not offered by the box.
	 */
	public static final String SERVICE_UUID_2 = "1de3067b-08db-4f33-bd1d-6d68d1873879";
	public static final String CHARACTERISTIC_UUID = "dcf37b33-0df2-4699-a697-9b0212536857";
	public static final String CHARACTERISTIC_UUID_2 = "338a6050-12d3-4165-ae50-81d736b529a2";

	
	/**
	 * Application context used for system services, strings, receivers and the alarm.
	 */
	private Context _Context;
	//指令加解密密钥（认证时生成）
	private byte[] _CommandKey = new byte[16];
	//认证密钥
	private byte[] _AuthKey = new byte[16];
	//是否扫描状态
	private boolean _Scanning;
	//是否连接状态
	private boolean _Connecting;
	//是否校验成功
	private boolean _Authenticated;
	//认证密钥不匹配
	private boolean _AuthFailed;
	
	private BluetoothDevice _Device;
	private BluetoothReceiver _Receiver;
	private BluetoothAdapter _Adapter;
	private BluetoothGatt _GATT;
	private BluetoothGattCharacteristic _WriteCharacteristic;
	private BluetoothLeScanner _Scanner;
	private Vibrator _Vibrator;
	private ConnectionListener _Listener;
	/**
	 * Created with the constructing thread's looper, so every posted task and listener callback
	 * runs on that thread.
	 */
	private Handler _Handler = new Handler();

	/**
	 * Registration order, no duplicates (see addListener).
	 */
	private ArrayList<ResponseListener>_ResponseListeners = new ArrayList<ResponseListener>();
	//蓝牙锁设备信息
	private DeviceInfo _DeviceInfo = new DeviceInfo();
	//扫描到的蓝牙锁
	private HashMap<String, BluetoothDevice>_ScanResults = new HashMap<String, BluetoothDevice>();
	/**
	 * While either of these flags is set, stopScan() returns without stopping, so every caller
	 * clears _ConnectAfterScan before calling stopScan().
	 */
	private boolean _ConnectAfterScan;				//扫描后自动连接
	private boolean _ManualScanning;				//手动扫描
	
	private String _DeviceName = DEFAULT_NAME;		//设备名称
	/**
	 * Read back by backgroundConnect(), which builds the device from this address instead of
	 * scanning.
	 */
	private String _DeviceAddress;					//设备地址（用于后台重连）
	private boolean _BackgroundMode = true;			//后台模式标志
	/**
	 * Seconds left in the foreground reconnect countdown; set to 3 by scheduleReconnect() and
	 * decremented once a second by __ReconnectTask.
	 */
	private int _ReconnectDelay = 3;				//重连延时
	private boolean _Reconnecting;					
	private int _ShakeSens = 1;
	private boolean _ShakeEnabled;
	private String _StatusText = "";					//状态字符描述
	private String _StatusMessage = "";				//状态返回信息
	/**
	 * Updated by onReadRemoteRssi; readRssi() returns _LastRSSI, which is the previous reading.
	 */
	private int _RSSI = 0;
	private ArrayList<Integer> _Values = new ArrayList<Integer>();
	private int _LastRSSI;
	private long _LastTime = 0;
	
	/**
	 * Must be built on a thread with a looper, because _Handler binds to it.
	 */
	public BLECore(Context context) { 
		_Context = context; 
		_Adapter = ((BluetoothManager)_Context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		_Receiver = new BluetoothReceiver();
		// Adapter on/off changes drive automatic reconnects in the receiver.
		_Context.registerReceiver(_Receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		IntentFilter alarmFilter = new IntentFilter(ACTION_BACKGROUND_CONNECT);
		// API 33 and later need an explicit export flag; the action is only sent from inside the
		// app.
		if (Build.VERSION.SDK_INT >= 33) _Context.registerReceiver(_Receiver, alarmFilter, Context.RECEIVER_NOT_EXPORTED);
		else _Context.registerReceiver(_Receiver, alarmFilter);
		_SensorManager = (SensorManager)_Context.getSystemService(Context.SENSOR_SERVICE);
		_Vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Counts backgroundConnect() calls that arrive within 40 seconds of the previous one; reset to
	 * 0 by setBackground().
	 */
	private int _ConnectTimes = 0;
	private long _BackgroundLastTime = 0;
	/**
	 * True between startBackgroundTimer() and cancelBackgroundTask(); both the handler task and
	 * the alarm broadcast check it.
	 */
	private boolean _BackgroundTasking;
	/**
	 * Cancels first so the second trigger of the pair (handler or alarm) finds the flag cleared
	 * and does nothing.
	 */
	private Runnable __BackgroundTask = new Runnable() {
		@Override
		public void run() { cancelBackgroundTask(); reconnectLast(); }
	};
	private void cancelBackgroundTask() {
		if (_BackgroundTasking) AppLogger.writeLog("停止后台连接定时器");
		_BackgroundTasking = false;
		_Handler.removeCallbacks(__BackgroundTask);
	}
	private void stopScan() {
		// Manual scans and scan-then-connect keep the scan alive; they must be ended by
		// cancelManualScan() or by clearing _ConnectAfterScan.
		if (_ManualScanning || _ConnectAfterScan) return;
		Log.d("", "stopLeScan");
		_Scanning = false;
		try {
			_Adapter.stopLeScan(_LeScanCallback);
			// The API 21 scanner is stopped only when the adapter is on, and the scanner reference
			// is dropped so startLeScan() fetches a fresh one.
			if (Build.VERSION.SDK_INT >= 21 && _Adapter.isEnabled()) if (_Scanner != null) { _Scanner.stopScan(_ScanCallback); _Scanner = null; }
		} catch (SecurityException e) {}
	}
	
	/**
	 * Polls once a second for an already connected or bonded box while the scan runs; on success
	 * it ends the scan-then-connect mode and stops scanning.
	 */
	private Runnable __DelayConnectTask = new Runnable() {
		@Override
		public void run() { if (!connectDirect()) _Handler.postDelayed(__DelayConnectTask, 1000); else { _ConnectAfterScan = false; stopScan(); } }
	};
	/**
	 * Ends a scan or connection attempt that took too long; notifyStatus() then schedules a
	 * reconnect and resets state.
	 */
	private Runnable __DelayConnectTimeoutTask = new Runnable() {
		@Override
		public void run() { stopScan(); _Connecting = false; notifyStatus(ERROR_TIMEOUT); }
	};
	private int _ResendTimes = 3;
	private int _Interval = 3000;
	private byte[] _ResendBuffer;
	/**
	 * Writes the buffer now, then resendBuffer() repeats it every interval until times reaches 0;
	 * with times 3 and 2000 ms it is written at 0, 2, 4 and 6 seconds, four writes in all.
	 */
	private void sendWithRetry(byte[] buffer, int times, int interval) {
		_ResendTimes = times; _ResendBuffer = buffer; _Interval = interval; resendBuffer(buffer);
	}
	/**
	 * Called when the handshake reply arrives so the pending resends stop.
	 */
	private void cancelAutoResend() { Log.d("", "autoSendClear"); _ResendTimes = 0; _Handler.removeCallbacks(__AutoResendTask); }
	/**
	 * Clears every pending task and the old connection, then reconnects to the saved address
	 * without scanning; returns false when there is no saved address or a SecurityException
	 * occurs.
	 */
	private boolean backgroundConnect() {
		_Handler.removeCallbacks(__DelayConnectTask);
		_Handler.removeCallbacks(__DelayConnectTimeoutTask);
		_Handler.removeCallbacks(__AutoResendTask);
		_Handler.removeCallbacks(__ReconnectTask);
		cancelBackgroundTask();
		resetState();
		// With no saved address there is nothing to reconnect to, and callers fall back to
		// reporting a disconnect.
		if (_DeviceAddress == null || _DeviceAddress.length() <= 0)
			return false;
		
		// Builds a BluetoothDevice from a Parcel holding only the saved address string, so no scan
		// result is needed.
		Parcel parcel = Parcel.obtain();
		parcel.writeString(_DeviceAddress);
		parcel.setDataPosition(0);
		BluetoothDevice device = BluetoothDevice.CREATOR.createFromParcel(parcel);
		Log.d("", "backgroundConnect");
		_AuthFailed = false;
		try {
			String name = device.getName();
			if (name != null) _DeviceName = name;
			_DeviceAddress = device.getAddress();
			_DeviceInfo.model = _DeviceName;
			_DeviceInfo.serialNumber = _DeviceAddress;
			_Device = device;
			_Connecting = true;
			_Handler.post(new Runnable() {
				public void run() { if (_Listener != null) _Listener.onConnecting(); }
			});
			// Worked case: starting from 0 after a quiet spell, the tenth call in a chain where
			// each call comes within 40 s of the last gives 9, which is above 8, so it waits 8
			// seconds instead of connecting at once.
			if (System.currentTimeMillis() - _BackgroundLastTime < 40 * 1000) _ConnectTimes ++; else _ConnectTimes = 0;
			_BackgroundLastTime = System.currentTimeMillis();
			if (_ConnectTimes > 8) startBackgroundTimer(8 * 1000); else reconnectLast();
		} catch (SecurityException e) { return false; }
		return true;
	}
	/**
	 * Returns false as soon as any permission from getRequiredPermissions() is not granted.
	 */
	public static boolean hasPermissions(Context context) {
		String []permissions = getRequiredPermissions();
		for (int i = 0; i < permissions.length; ++ i)
			if (!PermissionRequest.isGranted(context, permissions[i]))
				return false;
		return true;
	}
	/**
	 * Foreground-only connection to a known device; it arms a 10-second timeout and replaces any
	 * open GATT.
	 */
	private void connectDevice(BluetoothDevice device) {
		// In background mode connections go through backgroundConnect()/reconnectLast() instead.
		if (_BackgroundMode) return;
		AppLogger.writeLog("");
		Log.d("", "connectDevice");
		_Handler.removeCallbacks(__DelayConnectTask);
		_Handler.removeCallbacks(__DelayConnectTimeoutTask);
		cancelBackgroundTask();
		// __DelayConnectTimeoutTask reports ERROR_TIMEOUT if authentication has not cancelled it
		// within 10 seconds.
		_Handler.postDelayed(__DelayConnectTimeoutTask, 10000);
		_AuthFailed = false;
		try {
			String name = device.getName();
			if (name != null) _DeviceName = name;
			_DeviceAddress = device.getAddress();
			_DeviceInfo.model = _DeviceName;
			_DeviceInfo.serialNumber = _DeviceAddress;
			_Device = device;
			_Connecting = true;
			_Handler.post(new Runnable() {
				public void run() { if (_Listener != null) _Listener.onAuthenticating(); }
			});
			// Closes any previous GATT so only one connection uses _GattCallback.
			disconnect(); 
			_GATT = connectGatt(device, false);
		} catch (SecurityException e) {}
	}
	/**
	 * Looks for a box by name prefix, first among devices already connected over GATT and then
	 * among bonded devices, and connects to the first match; returns false if none matches or a
	 * SecurityException occurs.
	 */
	private boolean connectDirect() {
		Log.d("", "connectDirect");
		BluetoothManager btmgr = (BluetoothManager)_Context.getSystemService(Context.BLUETOOTH_SERVICE);
		try {
			List<BluetoothDevice> devices = btmgr.getConnectedDevices(BluetoothGatt.GATT);
			if (devices != null && devices.size() > 0) {
				for (BluetoothDevice device : devices) {
					String deviceName = device.getName();
					if (deviceName != null && _DeviceName != null && deviceName.startsWith(_DeviceName)) {
						connectDevice(device); return true;
					}
				}
			}
			// Bonded devices are checked only when no connected device matched.
			Set<BluetoothDevice> bondedDevices = _Adapter.getBondedDevices();
			if (bondedDevices != null && bondedDevices.size() > 0) {
				for (BluetoothDevice device : bondedDevices) {
					String deviceName = device.getName();
					if (deviceName != null && _DeviceName != null && deviceName.startsWith(_DeviceName)) {
						connectDevice(device);
						return true;
					}
				}
			}
		} catch (SecurityException e) {}
		return false;
	}
	
	/**
	 * Returns null if the connect call throws a SecurityException; callers store the result in
	 * _GATT as is.
	 */
	private BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect) {
		AppLogger.writeLog("autoConnect = " + autoConnect);
		try {
			// From API 23 the LE transport is forced; older versions use the default transport.
			if (Build.VERSION.SDK_INT >= 23) return device.connectGatt(_Context, autoConnect, _GattCallback, BluetoothDevice.TRANSPORT_LE);
			else return device.connectGatt(_Context, autoConnect, _GattCallback);
		} catch (SecurityException e) {}
		return null;
	}
	/**
	 * Starts a 3-second visible countdown that ends in connect(null); it does nothing with the
	 * adapter off or in background mode.
	 */
	private void scheduleReconnect() {
		if (!_Adapter.isEnabled()) return;
		
		// Worked case: onCountdown(3) now, then __ReconnectTask reports 2 and 1 at one-second
		// steps and calls connect(null) when the count reaches 0.
		if (!isBackground()) {
			_ReconnectDelay = 3; 
			if (ViewUtils.isEnglishLocale(_Context)) _StatusMessage = _StatusText + ",reconnect in " + _ReconnectDelay + " " + _Context.getString(R.string.mhcscxlj);
			else _StatusMessage = _StatusText + "," + _ReconnectDelay + _Context.getString(R.string.mhcscxlj);
			if (_Listener != null) _Listener.onCountdown(_ReconnectDelay);
			_Handler.removeCallbacks(__ReconnectTask);
			_Handler.postDelayed(__ReconnectTask, 1000);
		}
	}
	/**
	 * Decrements first, so with _ReconnectDelay at 1 it reconnects instead of showing 0.
	 */
	private Runnable __ReconnectTask = new Runnable() {
		@Override
		public void run() {
			Log.d("", "delayConnect:" + _ReconnectDelay);
			_ReconnectDelay --;
			if (_ReconnectDelay > 0) {
				if (ViewUtils.isEnglishLocale(_Context)) _StatusMessage = _StatusText + ",reconnect in " + _ReconnectDelay + " " + _Context.getString(R.string.mhcscxlj);
				else _StatusMessage = _StatusText + "," + _ReconnectDelay + _Context.getString(R.string.mhcscxlj);
				if (_Listener != null) _Listener.onCountdown(_ReconnectDelay);
				_Handler.postDelayed(__ReconnectTask, 1000);
			} else connect(null);
		}
	};
	
	/**
	 * Each run uses up one retry; resendBuffer() schedules the next run only while retries remain.
	 */
	private Runnable __AutoResendTask = new Runnable() {
		@Override
		public void run() { if (_ResendTimes > 0) { _ResendTimes --; resendBuffer(_ResendBuffer); } }
	};
	/**
	 * API 31 and later use the Bluetooth runtime permissions; older versions need location
	 * permission for LE scans.
	 */
	public static String[] getRequiredPermissions() {
		if (Build.VERSION.SDK_INT >= 31) return new String[] {
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT
		};
		return new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	}
	
	/**
	 * Shared by both scan callbacks; records every box by name and, in scan-then-connect mode,
	 * connects to the first one matching the wanted name.
	 */
	private void onDeviceFound(BluetoothDevice device) {
		try {
			String name = device.getName();
			// Keyed by name, so two boxes with the same name keep only the one seen last.
			if (name != null && name.startsWith(DEFAULT_NAME)) _ScanResults.put(name, device);
			// _DeviceName may be more specific than DEFAULT_NAME, so a listed box is not
			// necessarily one that gets connected.
			if (name != null && name.startsWith(_DeviceName) && !_Connecting) {
				if (_ConnectAfterScan) {
					_ConnectAfterScan = false;
					stopScan();
					connectDevice(device);
				}
			}
		} catch (SecurityException e) {
			
		}
	}

	/**
	 * Used only on API 21 and later (see startLeScan()), hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	private ScanCallback _ScanCallback = new ScanCallback() {
		@Override
		public void onBatchScanResults(List<ScanResult> results) { super.onBatchScanResults(results); for (ScanResult result : results) onDeviceFound(result.getDevice()); }
		@Override
		public void onScanFailed(int errorCode) { super.onScanFailed(errorCode); notifyStatus(ERROR_NOT_FOUND); }
		@Override
		public void onScanResult(int callbackType, ScanResult result) { super.onScanResult(callbackType, result);  onDeviceFound(result.getDevice()); }
	};
	/**
	 * Legacy callback for the pre-21 startLeScan path.
	 */
	private BluetoothAdapter.LeScanCallback _LeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) { onDeviceFound(device); }
	};

	/**
	 * Background reconnect to _Device; it skips when there is no device or the session is already
	 * authenticated.
	 */
	private void reconnectLast() {
		if (_Device == null || _Authenticated) return;
		try {
			// A null name means the device is not known yet, so instead of connecting it retries
			// in 8 seconds, but only while Bluetooth is on.
			if (_Device.getName() != null) {
				AppLogger.writeLog("");
				disconnect();
				_GATT = connectGatt(_Device, true);
			} else if (isBluetoothEnabled()) {
				AppLogger.writeLog("设备暂不可连接!");
				startBackgroundTimer(8 * 1000);
			}
		} catch (SecurityException e) {}
	}
	
	/**
	 * Decodes type 0x1101 replies into _DeviceInfo; data is the 14 decrypted bytes that start at
	 * the value byte, so data[0] equals value.
	 */
	private void handleDeviceInfo(final int type, int cmd, int value, byte[] data) {
		
		if (type == 0x1101) {
			if (cmd == 0x1006) {
				// Bits of data[0]; worked case 0x6B gives switch, unlock and auto-close true, lock
				// and debuggable false, and lockState (0x6B>>>5)&3 = 3.
				_DeviceInfo.closerSwitchEnabled = (data[0] & 1) > 0;
				_DeviceInfo.closerUnlockEnabled = (data[0] & 2) > 0;
				_DeviceInfo.closerLockEnabled = (data[0] & 4) > 0;
				_DeviceInfo.autoCloseWindow = (data[0] & 8) > 0;
				_DeviceInfo.debuggable = (data[0] & 0x10) > 0;
				_DeviceInfo.lockState = (data[0] >>> 5) & 3;
				_DeviceInfo.closerUnlockSensitivity = data[1];
				_DeviceInfo.closerLockSensitivity = data[2];
				_DeviceInfo.sdkInt = data[3];
				// Two bytes with the low byte first: data[4]=0x2C and data[5]=0x01 give 0x012C =
				// 300.
				_DeviceInfo.batteryVoltage = (data[4] & 0xff) | ((data[5] & 0xff) << 8);
				_DeviceInfo.trunkKeyEnabled = (data[6] & 1) > 0;
				_DeviceInfo.panicKeyEnabled = (data[6] & 2) > 0;
				_DeviceInfo.key1Action = (data[6] >>> 2) & 7;
				_DeviceInfo.key2Action = (data[6] >>> 5) & 7;
				// Later bytes are read only when present and only for the firmware levels in
				// sdkInt that define them.
				if (data.length > 7) {
					if (_DeviceInfo.sdkInt >= 21) {
						_DeviceInfo.carryLockSupported = (data[7] & 1) > 0;
					} else {
						if (data[7] == 0) {
							_DeviceInfo.key1Type = 0;
							_DeviceInfo.key2Type = 1;
						} else if (data[7] == 1) {
							_DeviceInfo.key1Type = 2;
							_DeviceInfo.key2Type = 3;
						}
					}
				}
				// Worked case at sdkInt 19: bit 6 sets carryLockEnabled and wirelessKeysSupported
				// is forced true; from 21 bit 7 decides it instead.
				if (data.length > 8) {
					_DeviceInfo.paired = (data[8] & 1) > 0;
					_DeviceInfo.vibrateOn = (data[8] & 2) > 0;
					if (_DeviceInfo.sdkInt >= 6) _DeviceInfo.swipeCardEnabled = (data[8] & 4) > 0;
					if (_DeviceInfo.sdkInt >= 15) _DeviceInfo.carWashMode = (data[8] & 8) > 0;
					if (_DeviceInfo.sdkInt >= 16) _DeviceInfo.appLockKeyEnabled = (data[8] & 16) > 0;
					if (_DeviceInfo.sdkInt >= 19) _DeviceInfo.wirelessKeysEnabled = (data[8] & 32) > 0;
					if (_DeviceInfo.sdkInt >= 19) {
						_DeviceInfo.carryLockEnabled = (data[8] & 64) > 0;
						if (_DeviceInfo.sdkInt == 19) _DeviceInfo.wirelessKeysSupported = true;
					}
					if (_DeviceInfo.sdkInt >= 21)
						_DeviceInfo.wirelessKeysSupported = (data[8] & 128) > 0;
				}
				if (data.length > 9) { _DeviceInfo.longPressTime = data[9]; }
				// Low nibble is key 1 and high nibble key 2; a nibble of 0x0F makes it request
				// command 0x1031, whose reply fills in key names.
				if (data.length > 10) {
					if (_DeviceInfo.sdkInt >= 8) {
						_DeviceInfo.key1Type = (data[10] & 0x0f);
						_DeviceInfo.key2Type = ((data[10] >>> 4) & 0x0f);
						if (_DeviceInfo.key1Type == 0x0f || _DeviceInfo.key2Type == 0x0f) _Handler.postDelayed(new Runnable() {
							@Override
							public void run() { sendCommand(0x1031, null); }
						}, 10);
					}
				}
				// Stored as the byte times 10, so 120 becomes 1200.
				if (data.length > 12) {
					if (_DeviceInfo.sdkInt >= 14) _DeviceInfo.startVoltage = ((data[12] & 0xff) * 10);
				}
				// The byte is sign-extended before the shift, so the test is true exactly when bit
				// 7 of data[0] is set.
				if (_DeviceInfo.sdkInt >= 20) _DeviceInfo.verbose = data[0] >>> 7 > 0;
				
				// Builds a log line with the decoded settings; it is only written to the log.
				StringBuffer sb = new StringBuffer();
				sb.append("" + _DeviceInfo.model);
				sb.append("" + _DeviceInfo.sdkInt);
				sb.append("" + _DeviceInfo.serialNumber);
				sb.append("\r\n\t锁车自动升窗：" + _DeviceInfo.autoCloseWindow);
				sb.append("\r\n\t靠近开关锁：" + _DeviceInfo.closerSwitchEnabled);
				sb.append("\r\n\t靠近开锁开启：" + _DeviceInfo.closerUnlockEnabled);
				sb.append("\r\n\t已绑定设备：" + _DeviceInfo.paired);
				sb.append("" + _DeviceInfo.batteryVoltage);
				sb.append("" + _DeviceInfo.carWashMode);
				sb.append("\r\n\t启动检测阀值：" + _DeviceInfo.startVoltage);
				sb.append("\r\n\t按键长按时间：" + _DeviceInfo.longPressTime);
				sb.append("\r\n\t开锁信号检测值：" + _DeviceInfo.closerUnlockSensitivity);
				sb.append("" + _DeviceInfo.closerLockSensitivity);
				if (_DeviceInfo.sdkInt >= 20)
					sb.append("" + _DeviceInfo.verbose);
				AppLogger.writeLog(sb.toString());
			} else if (cmd == 0x1007) {
				// Same two-byte, low-byte-first layout as in the 0x1006 reply.
				_DeviceInfo.batteryVoltage = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
			} else if (cmd == 0x100B) {
				_DeviceInfo.debuggable = (data[0] == 1);
			} else if (cmd == 0x1031) {
				// Two records of one index byte followed by a 6-byte gb2312 name; bytes 0 to 6 are
				// key 1 and 7 to 13 are key 2.
				_DeviceInfo.key1Index = data[0];
				_DeviceInfo.key2Index = data[7];
				try {
					_DeviceInfo.key1Name = new String(data, 1, 6, "gb2312").trim();
					_DeviceInfo.key2Name = new String(data, 8, 6, "gb2312").trim();
				} catch (Exception e) {}
			}
			
			// value is data[0], so these cases read their fields from data[1] onward.
			if (value == 1) switch (cmd) {
				// Sets lockState to 2 and vibrates 400 ms when data[3] is 1 and vibration is
				// enabled; case 0x02 does the same with lockState 1 and 200 ms.
				case 0x01: {
					_DeviceInfo.lockState = 2;
					_DeviceInfo.debuggable = (data[1] == 1);
					if (data.length > 2) _DeviceInfo.keyAction = data[2];
					if (data.length > 3) if (data[3] == 1) if (_DeviceInfo.vibrateOn) _Vibrator.vibrate(400);
					if (data.length > 4) if (_DeviceInfo.sdkInt >= 19) _DeviceInfo.keyPressCount = data[4];
					AppLogger.writeLog("关锁键，动作=" + _DeviceInfo.keyAction);
					break;
				}
				
				case 0x02: {
					_DeviceInfo.lockState = 1;
					_DeviceInfo.debuggable = (data[1] == 1);
					if (data.length > 2) _DeviceInfo.keyAction = data[2];
					if (data.length > 3) if (data[3] == 1) if (_DeviceInfo.vibrateOn) _Vibrator.vibrate(200);
					if (data.length > 4) if (_DeviceInfo.sdkInt >= 19) _DeviceInfo.keyPressCount = data[4];
					AppLogger.writeLog("开锁键，动作=" + _DeviceInfo.keyAction);
					break;
				}
				
				case 0x03: {
					_DeviceInfo.debuggable = (data[1] == 1);
					if (data.length > 2) _DeviceInfo.keyAction = data[2];
					if (data.length > 3) if (_DeviceInfo.sdkInt >= 19) _DeviceInfo.keyPressCount = data[3];
					AppLogger.writeLog("功能键1，动作=" + _DeviceInfo.keyAction);
					break;
				}
				
				case 0x04: {
					_DeviceInfo.debuggable = (data[1] == 1);
					if (data.length > 2) _DeviceInfo.keyAction = data[2];
					if (data.length > 3) if (_DeviceInfo.sdkInt >= 19) _DeviceInfo.keyPressCount = data[3];
					AppLogger.writeLog("功能键2，动作=" + _DeviceInfo.keyAction);
					break;
				}
				
				// Every field here is an unsigned byte (& 0xff); optional bytes are read only when
				// the payload and sdkInt allow it.
				case 0x1012: {
					_DeviceInfo.powerOnInitTime = data[1] & 0xff;
					_DeviceInfo.powerOffDelay = data[2] & 0xff;
					_DeviceInfo.longPressTime = data[3] & 0xff;
					_DeviceInfo.shortPressTime = data[4] & 0xff;
					if (data.length > 5) _DeviceInfo.releaseInterval = data[5] & 0xff;
					if (data.length > 7) {
						_DeviceInfo.lockPressCount = data[6] & 0xff;
						_DeviceInfo.unlockPressCount = data[7] & 0xff;
					}
					if (data.length > 8) if (_DeviceInfo.sdkInt >= 10) _DeviceInfo.windowCloseMode = data[8] & 0xff;
					if (data.length > 9) if (_DeviceInfo.sdkInt >= 14) _DeviceInfo.lockOnStart = data[9] > 0;
					if (data.length > 10) if (_DeviceInfo.sdkInt >= 14) _DeviceInfo.startVoltage = ((data[10] & 0xff) * 10);
					if (data.length > 11) if (_DeviceInfo.sdkInt >= 14) _DeviceInfo.flashToFindCar = data[11] > 0;
					if (data.length > 12) if (_DeviceInfo.sdkInt >= 16) _DeviceInfo.appLockKeyEnabled = data[12] > 0;
					if (data.length > 13) {
						if (_DeviceInfo.sdkInt >= 19) {
							_DeviceInfo.carryMode = data[13] & 7;
							_DeviceInfo.remoteKeyLink = ((data[13] >>> 3) & 0x01) > 0;
						}
					}
					break;
				}
				case 0x1015: {
					_DeviceInfo.paired = data[1] == 1;
					break;
				}
				case 0x1013: {
					_DeviceInfo.paired = true;
					break;
				}
				case 0x1033: {
					_DeviceInfo.carWashMode = data[1] == 1;
					AppLogger.writeLog("" + _DeviceInfo.carWashMode);
					break;
				}
			}
		}
	}
	
	/**
	 * Starts a scan filtered to the two service UUIDs and returns whether scanning is active; in
	 * background mode it never scans.
	 */
	private boolean startLeScan() {
		Log.d("", "startLeScan");
		// Background attempts use the saved address instead of scanning.
		if (isBackground()) return false;
		if (!_Scanning) {
			try {
				// The list starts from boxes already connected over GATT, since those may not
				// advertise and would otherwise be missed.
				_ScanResults.clear();
				try {
					BluetoothManager btmgr = (BluetoothManager)_Context.getSystemService(Context.BLUETOOTH_SERVICE);
					List<BluetoothDevice> devices = btmgr.getConnectedDevices(BluetoothGatt.GATT);
					if (devices != null && devices.size() > 0) {
						for (BluetoothDevice device : devices) {
							String deviceName = device.getName();
							if (deviceName != null && deviceName.startsWith(DEFAULT_NAME)) {
								_ScanResults.put(deviceName, device);
							}
						}
					}
				} catch (SecurityException e) {}
				
				// The API 21 scanner needs the adapter on; if it is off, _Scanning stays false and
				// the caller reports ERROR_NOT_FOUND.
				if (Build.VERSION.SDK_INT >= 21) {
					if (_Adapter.isEnabled()) {
						ScanSettings.Builder ssBuilder = new ScanSettings.Builder();
						if (isBackground()) ssBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
						else ssBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
						
						// Two filters match a box that advertises either service UUID.
						List<ScanFilter> _filters = new ArrayList<ScanFilter>();
						ScanFilter.Builder sfBuilder = new ScanFilter.Builder();
						sfBuilder.setServiceUuid(ParcelUuid.fromString(SERVICE_UUID));
						_filters.add(sfBuilder.build());
						sfBuilder = new ScanFilter.Builder();
						sfBuilder.setServiceUuid(ParcelUuid.fromString(SERVICE_UUID_2));
						_filters.add(sfBuilder.build());
						if (_Scanner == null) _Scanner = _Adapter.getBluetoothLeScanner();
						_Scanner.startScan(_filters, ssBuilder.build(), _ScanCallback);
						_Scanning = true;
					}
				} else if (_Adapter.startLeScan(new UUID[] { UUID.fromString(SERVICE_UUID), UUID.fromString(SERVICE_UUID_2) }, _LeScanCallback)) _Scanning = true;
			} catch (SecurityException e) {
				
			}
		}
		return _Scanning;
	}
	
	/**
	 * Clears the flag first, because stopScan() refuses to stop while a manual scan is marked
	 * active.
	 */
	public void cancelManualScan() { _ManualScanning = false; stopScan(); }
	/**
	 * Sends the password as a 20-byte frame {3, 34, 16 bytes}; returns false if there is no
	 * characteristic, if it is longer than 16 bytes, or if five write attempts fail.
	 */
	public boolean sendPassword(String password) {
		byte []pass = ViewUtils.hexToBytes(password);
		if (_WriteCharacteristic == null || pass.length > 16) return false;
		byte []buffer = new byte[20];
		buffer[0] = 3;
		buffer[1] = 34;
		// Short passwords are padded with zeros to 16 bytes before going through
		// XteaCipher.decrypt with _CommandKey, so the handshake must have set the command key
		// first.
		byte []psk = new byte[16];
		for (int i = 0; i < pass.length; ++ i) psk[i] = pass[i];
		for (int i = pass.length; i < 16; ++ i) psk[i] = 0;
		byte []buffer2 = XteaCipher.decrypt(psk, _CommandKey);
		for (int i = 0; i < buffer2.length; ++ i) buffer[i + 2] = buffer2[i];
		_WriteCharacteristic.setValue(buffer);
		// Up to five attempts with 100 ms sleeps, which blocks the calling thread for up to about
		// half a second.
		for (int i = 0; i < 5; ++ i) {
			try {
				if (_GATT.writeCharacteristic(_WriteCharacteristic)) return true;
				Thread.sleep(100);
			} catch (Exception e) {
				break;
			}
		}
		Log.d("", "send commmand fail!");
		return false;
	}
	/**
	 * Sends the first 16 bytes of skey unchanged as {6, 34, key}; boxes whose sdkInt is below 20
	 * skip it and get true back without a write.
	 */
	public boolean sendEncryptedKey(byte[] skey) {
		if (_WriteCharacteristic == null) return false;
		if (_DeviceInfo.sdkInt < 20) return true;
		if (skey == null || skey.length < 16) return false;
		byte []buffer = new byte[20];
		buffer[0] = 6;
		buffer[1] = 34;
		byte []sk = new byte[16];
		// Bytes past index 15 are ignored; shorter keys were rejected above.
		for (int i = 0; i < 16; ++ i) sk[i] = skey[i];
		for (int i = 0; i < 16; ++ i) buffer[i + 2] = sk[i];
		_WriteCharacteristic.setValue(buffer);
		for (int i = 0; i < 5; ++ i) {
			try {
				if (_GATT.writeCharacteristic(_WriteCharacteristic)) return true;
				Thread.sleep(100);
			} catch (Exception e) { break; }
		}
		Log.d("", "send commmand fail!");
		return false;
	}
	/**
	 * Adding the same listener twice has no effect.
	 */
	public void addListener(ResponseListener listener) {
		if (!_ResponseListeners.contains(listener)) _ResponseListeners.add(listener);
	}
	/**
	 * A null device means find one (background reconnect, direct match or scan); a given device is
	 * connected directly in the foreground.
	 */
	public void connect(BluetoothDevice device) {
		_Handler.removeCallbacks(__ReconnectTask);
		_Handler.removeCallbacks(__DelayConnectTask);
		_Handler.removeCallbacks(__DelayConnectTimeoutTask);
		cancelBackgroundTask();
		Log.d("", "connect");
		// Cancelling every task and the old connection first keeps only one attempt chain alive.
		resetState();
		if (device == null) {
			// Background mode with the adapter on reconnects from the saved address instead of
			// scanning.
			if (isBackground() && _Adapter.isEnabled()) { backgroundConnect(); return; }
			if (connectDirect()) return;
			// Scan-then-connect: polls connectDirect() every second, gives up after 20 seconds,
			// and lets onDeviceFound() connect as soon as a matching box is seen.
			if (startLeScan()) {
				_Handler.postDelayed(__DelayConnectTask, 1000);
				_Handler.postDelayed(__DelayConnectTimeoutTask, 20000);
				_ConnectAfterScan = true;
				_StatusMessage = DEFAULT_NAME.equals(_DeviceName) ? _Context.getString(R.string.zzsslysb) : _Context.getString(R.string.zzsslysb2) + _DeviceInfo.model + "...";
				if (_Listener != null) _Listener.onScanning();
			} else {
				notifyStatus(ERROR_NOT_FOUND);
			}
		} else connectDevice(device);
	}
	/**
	 * Sends command 0x1026 to the box before asking the system to bond with the current device.
	 */
	public void createBond() { if (_Device == null) return; sendCommand(0x1026, null); try { _Device.createBond(); } catch (SecurityException e) {} }
	/**
	 * Writes the two-byte request {7, 34}, with the same five-attempt retry as sendCommand().
	 */
	public boolean requestStatus() {
		if (_WriteCharacteristic == null) return false;
		_WriteCharacteristic.setValue(new byte[]{ 7, 34 });
		for (int i = 0; i < 5; ++ i) {
			try {
				if (_GATT.writeCharacteristic(_WriteCharacteristic)) return true;
				Thread.sleep(100);
			} catch (Exception e) { break; }
		}
		Log.d("", "send commmand fail!");
		return false;
	}
	/**
	 * Cancels pending tasks and closes the GATT; it does not remove __ReconnectTask, so a
	 * countdown started just before survives.
	 */
	public void resetState() {
		_Handler.removeCallbacks(__DelayConnectTask);
		cancelBackgroundTask();
		_Handler.removeCallbacks(__DelayConnectTimeoutTask);
		_Handler.removeCallbacks(__AutoResendTask);
		// The characteristic is cleared first so writes made during teardown are skipped.
		_AuthFailed = false; _WriteCharacteristic = null; disconnect(); 
		_ConnectAfterScan = false; stopScan(); _Device = null; _Connecting = _Authenticated = false;
	}
	public BluetoothDevice getDevice() { return _Device; }
	public DeviceInfo getDeviceInfo() { return _DeviceInfo; }
	public String getStatusMessage() { return _StatusMessage; }
	/**
	 * Only starts an asynchronous read when connected and authenticated; the value returned is the
	 * one cached from the previous read.
	 */
	public int readRssi() {
		if (_GATT != null)
		if (_Authenticated) 
		try {
			if (_GATT != null) _GATT.readRemoteRssi();
		} catch (SecurityException e) {}
		return _LastRSSI;
	}
	/**
	 * Returns a new list, so changing it does not touch _ScanResults; its order follows the
	 * HashMap and is not fixed.
	 */
	public ArrayList<BluetoothDevice> getScanResults() {
		Log.d("", "getScanResult");
		ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		for (HashMap.Entry<String, BluetoothDevice> entry : _ScanResults.entrySet()) devices.add(entry.getValue());
		return devices;
	}
	public boolean isAuthFailed() { return _AuthFailed; }
	public boolean isBluetoothEnabled() { return _Adapter.isEnabled(); }
	public boolean isAuthenticated() {
		return _Authenticated;
	}
	public boolean isConnecting() {
		return _Connecting;
	}
	
	public boolean isBackground() { return _BackgroundMode; }
	/**
	 * Both disconnect and close are called, and the reference is cleared even if they throw, so
	 * the next connectGatt starts clean.
	 */
	public void disconnect() { if (_GATT != null) { try { _GATT.disconnect(); _GATT.close(); } catch (Exception e) {} _GATT = null; } }
	public void removeListener(ResponseListener listener) { _ResponseListeners.remove(listener); }
	/**
	 * Runs on a Bluetooth binder thread; work that touches listeners or timers is posted to
	 * _Handler.
	 */
	private final BluetoothGattCallback _GattCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { super.onCharacteristicChanged(gatt, characteristic); Log.d("", "onCharacteristicChanged"); onCharacteristicData(characteristic); }
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { super.onCharacteristicRead(gatt, characteristic, status); Log.d("", "onCharacteristicRead"); onCharacteristicData(characteristic); }
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { super.onCharacteristicWrite(gatt, characteristic, status); }
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			Log.d("", "onConnectionStateChange");
			// After connecting, service discovery is the first step of the handshake.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.d("", "STATE_CONNECTED");
				AppLogger.writeLog("蓝牙连接已连接！");
				if (_GATT != null) try { _GATT.discoverServices(); } catch (SecurityException e) {}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d("", "STATE_DISCONNECTED");
				AppLogger.writeLog("蓝牙连接已断开！");
				// Posted so the reset and the reconnect decision run on the handler thread.
				_Handler.post(new Runnable() {
					public void run() {
						boolean result = true;
						// In background mode a successful backgroundConnect() replaces the
						// disconnect report; if it returns false, the code below resets, reports
						// and schedules a reconnect.
						if (isBackground() && _Adapter.isEnabled()) result = !backgroundConnect();
						if (result) {
							resetState(); _StatusText = _Context.getString(R.string.ljydk);
							if (_Listener != null) _Listener.onDisconnected();
							scheduleReconnect();
						}
					}
				});
			}
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { 
			// Writing the notification descriptor is the last setup step, so the auth request {1,
			// 34, 0, 0} is sent from here, and only while a connection attempt is in progress.
			super.onDescriptorWrite(gatt, descriptor, status); 
			if (_Connecting) { byte[] buffer = new byte[4]; buffer[0] = 1; buffer[1] = 34; _WriteCharacteristic.setValue(buffer); try { _GATT.writeCharacteristic(_WriteCharacteristic); } catch (SecurityException e) {} } 
		}
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) { _RSSI = rssi; _LastRSSI = _RSSI; super.onReadRemoteRssi(gatt, rssi, status); }
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Services are looked up in order: SERVICE_UUID, then SERVICE_UUID_2, and inside the
			// service found, CHARACTERISTIC_UUID, then CHARACTERISTIC_UUID_2.
			super.onServicesDiscovered(gatt, status);
			Log.d("", "onServicesDiscovered:" + status);
			// A failed discovery status leaves things as they are, and the connect timeout will
			// report it.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				_WriteCharacteristic = null;
				BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_UUID));
				if (service == null) service = gatt.getService(UUID.fromString(SERVICE_UUID_2));
				if (service != null) {
					_WriteCharacteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID));
					if (_WriteCharacteristic == null) _WriteCharacteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID_2));
				}
				if (_WriteCharacteristic == null) {
					notifyStatus(ERROR_INVALID_DEVICE);
				} else try {
					// The same characteristic is used for writes and notifications; each
					// descriptor gets the enable-notification value, and that write leads to
					// onDescriptorWrite.
					if (gatt.setCharacteristicNotification(_WriteCharacteristic, true)) {
						List<BluetoothGattDescriptor> descriptors = _WriteCharacteristic.getDescriptors();
						if (descriptors != null && descriptors.size() > 0)
							for (BluetoothGattDescriptor descriptor : descriptors) { 
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								gatt.writeDescriptor(descriptor);
							}
					}
				} catch (SecurityException e) {}
			}
		}
	};
	

	/**
	 * Dispatches replies from the box by the packet type in the first two bytes; the typed payload
	 * is the 16 bytes at offsets 2 to 17.
	 */
	private void onCharacteristicData(BluetoothGattCharacteristic characteristic) {
		byte []result = characteristic.getValue();
		if (result == null) return;
		Log.d("", "onReadCharacteristicValue:" + result.length);
		// Worked case: bytes 0x01 and 0x11 give 0x0001 | 0x1100 = 0x1101.
		final int type = result.length > 1 ? (result[0] & 0xffff) | (result[1] << 8) : 0;
		// A reference comparison, so only values from the characteristic found in
		// onServicesDiscovered are handled.
		if (characteristic == _WriteCharacteristic) {
			{
				Log.d("", "type:" + type);
				// Encrypted command replies: decrypted with _CommandKey, then split into cmd (two
				// bytes), value (one byte) and data (14 bytes starting at value).
				if (type == 0x1101 || type == 0x2203) {
					byte []dataBuffer = new byte[16];
					for (int i = 0; i < dataBuffer.length; ++ i) dataBuffer[i] = result[i + 2];
					final byte []decrypted = RotXorCipher.decrypt(dataBuffer, _CommandKey);
					final int cmd = (decrypted[0] | (decrypted[1] << 8)); 
					final int value = decrypted[2];
					Log.d("", "cmd:" + cmd);
					final byte []data = new byte[14];
					for (int i = 0; i < data.length; ++ i) data[i] = decrypted[i + 2];
					// _DeviceInfo is updated before listeners run, so listeners see the new state.
					handleDeviceInfo(type, cmd, value, data);
					_Handler.post(new Runnable() {
						public void run() { 
							for (ResponseListener lsr : _ResponseListeners)
								lsr.onCommandResult(type, cmd, value, data);
						}
					});
				} else if (type == 0x2201) {
					// First handshake reply: the box's 16 bytes give the command key and a
					// challenge; it is ignored unless a connection attempt is in progress.
					if (!_Connecting) return;
					byte buffer[] = new byte[16];
					for (int i = 0; i < buffer.length; ++ i) buffer[i] = result[i + 2];
					byte []xorBuffer = new byte[8];
					// Only the first 8 bytes of the auth key are used to unwrap the command key.
					for (int i = 0; i < 8; ++ i) xorBuffer[i] = _AuthKey[i];
					// Every later command and reply depends on this key, so replacing it
					// invalidates earlier sessions.
					_CommandKey = RotXorCipher.decrypt(buffer, xorBuffer);
					try {
						Log.d("", "data:" + ViewUtils.bytesToHexString(buffer));
						SecretKeySpec key = new SecretKeySpec(_AuthKey, "AES");
						// The 16-byte auth key makes this AES-128; 8 input bytes with PKCS5
						// padding encrypt to one 16-byte block, so the answer frame is 18 bytes.
						Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
						cipher.init(Cipher.ENCRYPT_MODE, key);
						buffer = cipher.doFinal(buffer, 0, 8);
						Log.d("", "result:" + ViewUtils.bytesToHexString(buffer));
						byte[] commands = new byte[buffer.length + 2];
						commands[0] = 2; commands[1] = 34;
						for (int i = 0; i < buffer.length; ++ i) commands[i + 2] = buffer[i];
						// Sent 4 times in all (now and after 2, 4 and 6 seconds) unless the 0x2202
						// reply cancels the rest.
						sendWithRetry(commands, 3, 2000);
					} catch (Exception e) {
						notifyStatus(ERROR_EXCEPTION);
					}
				} else if (type == 0x2202) {
					// Cancelled before the _Connecting check so a late reply still stops the
					// resends.
					cancelAutoResend();
					if (!_Connecting) return;
					byte []buffer = new byte[16];
					for (int i = 0; i < buffer.length; ++ i) buffer[i] = result[i + 2];
					// The result is read as a zero-terminated string of at most 16 bytes.
					final byte []buffer2 = RotXorCipher.decrypt(buffer, _AuthKey);
					int count = 0;
					for (int i = 0; i < 16; ++ i) {
						if (buffer2[i] == '\0') break;
						count ++;
					}
					String s = new String(buffer2, 0, count);
					if (s.startsWith("auth passed")) {
						_StatusMessage = _DeviceInfo.model;
						// Authentication ends the attempt, so the connect timeout is removed and
						// _Connecting drops to false.
						_AuthFailed = false; _Authenticated = true; _Connecting = false; _Handler.removeCallbacks(__DelayConnectTimeoutTask);
						// Requests the 0x1006 settings reply 10 ms later and then reports
						// connected.
						_Handler.postDelayed(new Runnable() {
							public void run() { sendCommand(0x1006, null); if (_Listener != null) _Listener.onConnected(); }
						}, 10);
						AppLogger.writeLog("设备登录成功！");
					} else {
						// The GATT stays open here (notifyStatus() skips resetState() for
						// ERROR_PASSWORD) so setAuthKey() can restart the handshake.
						_AuthFailed = true;
						notifyStatus(ERROR_PASSWORD);
					}
				} else if (type == 0x2204) {
					_Handler.post(new Runnable() {
						public void run() { 
							for (ResponseListener lsr : _ResponseListeners)
								lsr.onCommandResult(type, 0, 0, null);
						}
					});
				} else if (type == 0x2206 || type == 0x2207) {
					// These types carry their payload unencrypted; the first byte sets verbose.
					final byte []buffer = new byte[16];
					for (int i = 0; i < buffer.length; ++ i) buffer[i] = result[i + 2];
					_DeviceInfo.verbose = buffer[0] > 0;
					_Handler.post(new Runnable() {
						public void run() { 
							for (ResponseListener lsr : _ResponseListeners)
								lsr.onCommandResult(type, 0, 0, buffer);
						}
					});
				} else return;
			}
		} 
	}
	
	/**
	 * Writes the buffer once and schedules __AutoResendTask while retries remain; without a
	 * characteristic nothing is sent or scheduled.
	 */
	private void resendBuffer(byte []buffer) {
		Log.d("", "resendBuffer:" + _ResendTimes);
		if (_WriteCharacteristic != null) {
			_WriteCharacteristic.setValue(buffer);
			try {
				_GATT.writeCharacteristic(_WriteCharacteristic);
			} catch (SecurityException e) {}
			if (_ResendTimes > 0) _Handler.postDelayed(__AutoResendTask, _Interval);
		}
	}
	
	/**
	 * Central error path: cancels the connect tasks, sets the status text, posts onError, and then
	 * decides whether to reconnect and reset.
	 */
	private void notifyStatus(final int result) {
		_Handler.removeCallbacks(__DelayConnectTask);
		_Handler.removeCallbacks(__DelayConnectTimeoutTask);
		AppLogger.writeLog("" + result);
		// Codes other than the five defined ones fall back to the ljsbsb string.
		_StatusText = 
				result == ERROR_TIMEOUT ? 
						_Context.getString(R.string.lyljcs) : 
							result == ERROR_PASSWORD ? 
									_Context.getString(R.string.mmcw) :
										result == ERROR_NOT_FOUND ?
												_Context.getString(R.string.wczdsb) :
													result == ERROR_INVALID_DEVICE ?
															_Context.getString(R.string.sbwx) : (result == ERROR_EXCEPTION ? _Context.getString(R.string.cxyc) : _Context.getString(R.string.ljsbsb));
		_StatusMessage = _StatusText;
		_Handler.post(new Runnable() {
			public void run() { if (_Listener != null) _Listener.onError(result); }
		});
		// Reconnect is scheduled before resetState(), which leaves __ReconnectTask in place, so
		// the countdown keeps running.
		if (result == ERROR_TIMEOUT || result == ERROR_NOT_FOUND || result == ERROR_INVALID_DEVICE || result == ERROR_EXCEPTION)
			scheduleReconnect();
		// A wrong password keeps the connection so a new key can be tried on it.
		if (result != ERROR_PASSWORD) resetState();
	}
	
	/**
	 * Writes {4, 34, 0, 0} only while a connection attempt is in progress and clears the
	 * auth-failed flag.
	 */
	public void sendCancel() {
		if (!_Connecting)
			return;
		if (_WriteCharacteristic != null) {
			_AuthFailed = false;
			byte[] commands = new byte[4];
			commands[0] = 4;
			commands[1] = 34;
			_WriteCharacteristic.setValue(commands);
			try {
				_GATT.writeCharacteristic(_WriteCharacteristic);
			} catch (SecurityException e) {}
		}
	}
	/**
	 * Builds the 20-byte frame {0x01, 0x11, 16 encrypted bytes}; returns true on the first
	 * accepted write out of up to five.
	 */
	public boolean sendCommand(final int cmd, final byte[] cmdData) {
		if (_WriteCharacteristic != null) {
			byte[] commands = new byte[20];
			commands[0] = 0x01;
			commands[1] = 0x11;
			byte[] data = new byte[16];
			// Command code low byte first: 0x1006 becomes 0x06, 0x10.
			data[0] = (byte)(cmd & 0xff);
			data[1] = (byte)((cmd >>> 8) & 0xff);
			// At most 14 payload bytes are copied; the rest stay zero, and a null or empty payload
			// sends just the code.
			if (cmdData != null)
			for (int i = 0; i < 14; ++i)
				if (i < cmdData.length) data[i + 2] = cmdData[i];
			// Encrypted with the key from the handshake, so commands before authentication use a
			// key the box has not set.
			byte[] buffer = XteaCipher.decrypt(data, _CommandKey);
			
			for (int i = 0; i < 16; ++ i) commands[i + 2] = buffer[i];
			try {
				// Write attempts are 100 ms apart and block the calling thread; any exception ends
				// the attempts with false.
				for (int i = 0; i < 5; ++ i) {
					_WriteCharacteristic.setValue(commands);
					if (_GATT.writeCharacteristic(_WriteCharacteristic)) return true;
					else Thread.sleep(100);
				}
			} catch (Exception e) {}
			Log.d("", "send commmand fail:" + cmd);
			return false;
		} 
		return false;
	}
	
	/**
	 * Keys longer than 16 bytes are ignored; shorter ones are zero-padded to 16.
	 */
	public void setAuthKey(String s) {
		byte[] buffer = ViewUtils.hexToBytes(s);
		if (buffer.length <= 16) {
			byte []keyBuffer = new byte[16];
			int i;
			for (i = 0; i < buffer.length; ++ i)
				keyBuffer[i] = buffer[i];
			for (; i < 16; ++ i) keyBuffer[i] = 0;
			_AuthKey = keyBuffer;
			// After a failed authentication the new key is tried at once by resending the auth
			// request on the open connection.
			if (_AuthFailed)
				if (_WriteCharacteristic != null) {
					Log.d("", "setAuthKey auth");
					byte[] commands = new byte[4];
					commands[0] = 1;
					commands[1] = 34;
					_WriteCharacteristic.setValue(commands);
					try {
						_GATT.writeCharacteristic(_WriteCharacteristic);
					} catch (SecurityException e) {}
					if (_Listener != null) _Listener.onAuthenticating();
				} 
		}
	}
	/**
	 * A null or empty model falls back to DEFAULT_NAME, so _DeviceName is never null after this.
	 */
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		// The model name becomes the scan-match prefix and the serial number becomes the reconnect
		// address.
		_DeviceName = deviceInfo == null ? DEFAULT_NAME : (deviceInfo.model.isEmpty() ? DEFAULT_NAME : deviceInfo.model);
		_DeviceAddress = deviceInfo == null ? null : deviceInfo.serialNumber;
		if (deviceInfo != null) _DeviceInfo.copyFrom(deviceInfo);
	}
	public void setListener(ConnectionListener listener) { _Listener = listener; }
	/**
	 * Switches between foreground and background connection strategies, acting only when the mode
	 * changes.
	 */
	public void setBackground(boolean background) {
		AppLogger.writeLog(background ? "进入后台模式=================" : "进入前台模式=================");
		// The flag is cleared before connect(null), because connect() checks isBackground() to
		// pick the foreground path.
		if (!background) if (_BackgroundMode) if (_Connecting) { _BackgroundMode = background; connect(null); }
		// Tests the old mode value, so this runs only on a real switch into background with no
		// connection in progress.
		if (background && !_BackgroundMode && !_Connecting && !_Authenticated)
			if (isBluetoothEnabled()) backgroundConnect();
			else AppLogger.writeLog("蓝牙未打开！");
		// _ConnectTimes is reset so the 40-second backoff in backgroundConnect() starts fresh.
		_BackgroundMode = background;
		_ConnectTimes = 0;
		Log.d("", "background:" + background);
	}
	/**
	 * SENSOR_DELAY_GAME gives a fast sample rate; disabling unregisters all of this object's
	 * sensors.
	 */
	public void setShakeEnabled(boolean enabled) { _ShakeEnabled = enabled; if (enabled) _SensorManager.registerListener(this, _SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME); else _SensorManager.unregisterListener(this); }
	
	
	public void setSensitivity(int sens) {
		_ShakeSens = sens;
	}
	
	
	/**
	 * Keeps scanning until cancelManualScan(), since stopScan() skips while _ManualScanning is
	 * set.
	 */
	public boolean startManualScan() {
		_ManualScanning = true;
		return startLeScan();
	}
	
	
	
	/**
	 * Schedules __BackgroundTask after time ms both on the handler and as a wakeup alarm, so
	 * whichever fires first runs the reconnect.
	 */
	private void startBackgroundTimer(int time) {
		cancelBackgroundTask();
		// Set before posting so both triggers find it true; the task clears it as it runs.
		_BackgroundTasking = true;
		AppLogger.writeLog("启动后台连接定时器；" + time + "");
		_Handler.postDelayed(__BackgroundTask, time);
		//the Handler stalls while the phone sleeps: the alarm (AlarmReceiver) runs the task then
		((AlarmManager)_Context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, PendingIntent.getBroadcast(_Context, 0, new Intent(_Context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE));
	}
	
	
	/**
	 * Shake window state: samples seen, samples over the speed threshold, when the window opened,
	 * and when the last one closed.
	 */
	private int _ShakeCount = 0;
	private int _ShakeHitCount = 0;
	private long _LastShakeTime = 0;
	private boolean _Shaking = false;
	private long _StartShakeTime = 0;
	private SensorManager _SensorManager;
	private long _LastSensorTime = 0;
	/**
	 * Previous accelerometer reading; each sample is compared with it to get the change.
	 */
	private float mAccelX;
	private float mAccelY;
	private float mAccelZ;
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	@Override
	public void onSensorChanged(SensorEvent e) {
		// A shake counts only when enabled and, further down, when authenticated.
		if (!_ShakeEnabled) return;
		if(e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Threshold and hit ratio by sensitivity: 0 gives 7000 and 0.4, 1 gives 5500 and 0.3,
			// 2 gives 3000 and 0.2, and any other value keeps 1500 and 0.5.
			int speedThreshold = 1500;
			float hitRatio = 0.5f;
			switch (_ShakeSens) {
			case 0: {
				speedThreshold = 7000;
				hitRatio = 0.4f;
				break;
			}
			case 1: {
				speedThreshold = 1500 + 4000;
				hitRatio = 0.3f;
				break;
			}
			case 2: {
				speedThreshold = 1500 + (int)(1500 * 1.0f);
				hitRatio = 0.2f;
				
				break;
			}
			}
			long curTime = System.currentTimeMillis();
			long timespan = curTime - _LastSensorTime;
			float x = e.values[0];
			float y = e.values[1];
			float z = e.values[2];
			float dvX = x - mAccelX;
			float dvY = y - mAccelY;
			float dvZ = z - mAccelZ;
			mAccelX = x;
			mAccelY = y;
			mAccelZ = z;
			// Magnitude of the change between two samples; the previous values are updated before
			// any early return so the next change is measured from this sample.
			double value = Math.sqrt(dvX * dvX + dvY * dvY + dvZ * dvZ);
			if (timespan == 0) timespan = 1;
			// The first sample and any gap longer than 2 seconds only reset the time baseline.
			if (_LastSensorTime == 0 || timespan > 2000) { _LastSensorTime = curTime; return; }
			_LastSensorTime = curTime;
			// Worked case: a change of 6 over 20 ms gives 6 × 10000 / 20 = 3000, which just
			// reaches the sensitivity 2 threshold.
			long speed = (long) (value * 10000 / timespan);
			if (speed >= speedThreshold) {
				if (!_Shaking) {
					// A new window opens only more than 1 second after the previous one closed.
					if (curTime - _LastShakeTime > 1000) {
						_Shaking = true;
						_ShakeCount = _ShakeHitCount = 0;
						_StartShakeTime = curTime;
						Log.d("", "detect started！");
					}
				}
				if (_Shaking) _ShakeHitCount ++;
			}
			
			if (_Shaking) {
				_ShakeCount ++;
				// The window closes after 500 ms; with 20 samples and ratio 0.3, at least round(6)
				// = 6 of them must be over the threshold.
				if (curTime - _StartShakeTime > 500) {
					_Shaking = false;
					_LastShakeTime = curTime;
					if (_ShakeHitCount >= Math.round(_ShakeCount * hitRatio))
						if (isAuthenticated()) {
							_Vibrator.vibrate(100);
							// lockState 2 sends unlock and 1 sends lock; other states send
							// nothing.
							if (_DeviceInfo.lockState == 2) sendCommand(CommandCodes.KEY_UNLOCK, new byte[]{});
							else if (_DeviceInfo.lockState == 1) if (_DeviceInfo.autoCloseWindow) sendCommand(CommandCodes.KEY_LOCK, new byte[]{}); else sendCommand(CommandCodes.KEY_LOCK, new byte[]{});
						}
					Log.d("", "mDetectCount:" + _ShakeCount + ",mDetectedCount:" + _ShakeHitCount);
					_ShakeCount = _ShakeHitCount = 0;
					return;
				}
			}
		}
	}
}
