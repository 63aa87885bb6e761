// A stand-in for the phone's Bluetooth LE radio as far as the car-key box stand-in (CarKeyDevice)
// needs it, not the real thing: Robolectric shadows (registered in robolectric.properties) that
// extend Robolectric's own Bluetooth shadows. A BluetoothDevice knows a box's name by its address
// while the box is in range, connectGatt dials the box and createBond puts up the phone's pairing
// request for it (BoxSettings); the GATT client carries the app's
// characteristic writes to the box and the box's notifications back, each after a short radio
// delay on the main looper; the LE scanner hears the boxes' adverts (name + BLECore's service
// UUID) about once a second while a scan runs, through the app's own scan filters. Devices that
// are no stand-in box behave as Robolectric's shadows do.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * The three shadows keep each link's state in its own Gatt shadow, and a running scan reposts
 * itself until its callback leaves the scanner's registered callbacks.
 */
public final class CarKeyRadio {
    private static final int LATENCY_MS = 10;

    private CarKeyRadio() {}

    /** A remote device: the name a box advertises while in range; connectGatt dials the box. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice realDevice;

        private CarKeyDevice box() {
            return CarKeyDevice.at(realDevice.getAddress());
        }

        @Implementation
        @Override
        protected String getName() {
            String name = super.getName();
            CarKeyDevice box = box();
            return name != null || box == null || !box.isInRange() ? name : box.name;
        }

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            return dial(super.connectGatt(context, autoConnect, callback));
        }

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
            return dial(super.connectGatt(context, autoConnect, callback, transport));
        }

        /** Bonding with a box: the phone shows its pairing request (BoxSettings decides the outcome). */
        @Implementation
        @Override
        protected boolean createBond() {
            CarKeyDevice box = box();
            return box == null ? super.createBond() : BoxSettings.of(box).bondRequested(realDevice, this);
        }

        private BluetoothGatt dial(BluetoothGatt gatt) {
            CarKeyDevice box = box();
            if (box != null && gatt != null) {
                ((Gatt) Shadow.extract(gatt)).dial(box);
            }
            return gatt;
        }
    }

    /** The GATT client: carries writes to the box and its notifications back. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject private BluetoothGatt realGatt;
        private final Handler radio = new Handler(Looper.getMainLooper());
        private CarKeyDevice peer;
        private boolean up;
        private boolean closed;

        void dial(CarKeyDevice box) {
            peer = box;
            box.connect(this);
        }

        boolean isClosedLink() {
            return closed;
        }

        void linkUp(CarKeyDevice box) {
            up = true;
            addDiscoverableService(box.service);
            allowCharacteristicNotification(box.characteristic);
            setRssi(box.rssi);
            getGattCallback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }

        void linkDown(int reason) {
            if (!up) {
                return;
            }
            up = false;
            radio.postDelayed(() -> {
                if (!closed) {
                    getGattCallback().onConnectionStateChange(realGatt, reason, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, LATENCY_MS);
        }

        void notifyFrame(BluetoothGattCharacteristic characteristic, byte[] frame) {
            if (up && !closed) {
                characteristic.setValue(frame);
                getGattCallback().onCharacteristicChanged(realGatt, characteristic, frame);
            }
        }

        @Implementation
        @Override
        protected boolean discoverServices() {
            if (peer == null) {
                return super.discoverServices();
            }
            if (!up) {
                return false;
            }
            radio.postDelayed(() -> {
                if (up && !closed) {
                    super.discoverServices();
                }
            }, LATENCY_MS);
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (peer == null) {
                return super.writeCharacteristic(characteristic);
            }
            if (!up || closed || characteristic.getValue() == null) {
                return false;
            }
            byte[] frame = characteristic.getValue().clone();
            radio.postDelayed(() -> {
                if (up && !closed) {
                    peer.received(this, frame);
                    getGattCallback().onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                }
            }, LATENCY_MS);
            return true;
        }

        @Implementation
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
            if (peer == null) {
                return super.writeCharacteristic(characteristic, value, writeType);
            }
            characteristic.setValue(value);
            return writeCharacteristic(characteristic) ? 0 : BluetoothGatt.GATT_FAILURE;
        }

        @Implementation
        @Override
        protected void disconnect() {
            if (peer == null) {
                super.disconnect();
                return;
            }
            peer.released(this);
            if (up) {
                up = false;
                // close() right after unregisters the callback, so this then never arrives
                radio.postDelayed(() -> {
                    if (!closed) {
                        getGattCallback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                    }
                }, LATENCY_MS);
            }
        }

        @Implementation
        @Override
        protected void close() {
            closed = true;
            if (peer != null) {
                peer.released(this);
            }
            super.close();
        }
    }

    /** The LE scanner: hears each box in range about once a second while a scan runs. */
    @Implements(BluetoothLeScanner.class)
    public static class Scanner extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
            Handler radio = new Handler(Looper.getMainLooper());
            radio.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!getScanCallbacks().contains(callback)) {
                        return;
                    }
                    for (CarKeyDevice box : CarKeyDevice.all()) {
                        if (box.isInRange()) {
                            ScanResult result = advert(box);
                            if (matches(filters, result)) {
                                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                            }
                        }
                    }
                    radio.postDelayed(this, 1000);
                }
            }, 100);
        }

        private static boolean matches(List<ScanFilter> filters, ScanResult result) {
            if (filters == null || filters.isEmpty()) {
                return true;
            }
            for (ScanFilter filter : filters) {
                if (filter.matches(result)) {
                    return true;
                }
            }
            return false;
        }

        /** Flags, the complete 128-bit service UUID list and the complete local name. */
        private static ScanResult advert(CarKeyDevice box) {
            ByteArrayOutputStream adv = new ByteArrayOutputStream();
            adv.write(new byte[] {2, 0x01, 0x06}, 0, 3);
            UUID uuid = box.service.getUuid();
            byte[] uuidBytes = new byte[16];
            for (int i = 0; i < 8; i++) {
                uuidBytes[i] = (byte) (uuid.getLeastSignificantBits() >>> (8 * i));
                uuidBytes[8 + i] = (byte) (uuid.getMostSignificantBits() >>> (8 * i));
            }
            adv.write(17);
            adv.write(0x07);
            adv.write(uuidBytes, 0, 16);
            byte[] name = box.name.getBytes(StandardCharsets.UTF_8);
            adv.write(name.length + 1);
            adv.write(0x09);
            adv.write(name, 0, name.length);
            BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                    .getAdapter().getRemoteDevice(box.address);
            return new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), box.rssi, SystemClock.elapsedRealtimeNanos());
        }
    }
}
