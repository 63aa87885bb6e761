// A stand-in for the car-key box (a "LYKEY" Bluetooth LE device), not the real thing: a plain GATT
// peer that lets the app's BLECore run. It advertises BLECore's service UUID and its name, offers one
// write + notify characteristic (with its CCCD), and plays the box's side of the protocol as
// BLECore.onCharacteristicData speaks it: the 0x2201 challenge, the check of the app's answer with
// the auth key (md5 of the box password, 123456 by default), "auth passed" or the wrong-password
// reply, the session key derived from the challenge, commands decrypted with it and each one
// answered with its reply frame, status 0x1006 / 0x1007 from the box's own state, password change
// (0x2203) and reset (0x2204, after which the box restarts: it drops the link). Commands without an
// answer of the box's own are answered with value 1. A phone's connect to a box out of range waits
// until the box is back. Written from the app's callers only. The phone side (radio, GATT client,
// scanner) is in CarKeyRadio.
//
// A test puts boxes in range with CarKeyDevice.inRange(name), sets their state (firmware, password,
// lock state, voltage, status bytes), reads the commands they got, and adds command handlers with
// on(cmd, handler).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dorrodex.bluecarkey.BLECore;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CarKeyDevice {
    /** Answers one command: returns the reply's 14 data bytes (data[0] is the result value, 1 = done) or null for no reply. */
    public interface CommandHandler {
        byte[] reply(CarKeyDevice device, byte[] params);
    }

    /** A command the box got: cmd and its 14 parameter bytes. */
    public static final class Command {
        public final int cmd;
        public final byte[] params;

        Command(int cmd, byte[] params) {
            this.cmd = cmd;
            this.params = params;
        }

        @Override
        public String toString() {
            return "0x" + Integer.toHexString(cmd) + Arrays.toString(params);
        }
    }

    public static final String DEFAULT_PASSWORD = "123456";
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int LATENCY_MS = 10;

    // ---- the boxes in this run (a new application = a new run) ----
    private static Application owner;
    private static final List<CarKeyDevice> ALL = new ArrayList<>();

    static synchronized List<CarKeyDevice> all() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            ALL.clear();
        }
        return ALL;
    }

    /** Puts a new box with this advertised name in range (address C0:4B:00:00:00:nn, fw 21, locked, 12.50 V, password 123456). */
    public static CarKeyDevice inRange(String name) {
        List<CarKeyDevice> all = all();
        CarKeyDevice device = new CarKeyDevice(name, String.format("C0:4B:00:00:00:%02X", all.size() + 1));
        all.add(device);
        return device;
    }

    /** The box with this address, or null. */
    public static CarKeyDevice at(String address) {
        for (CarKeyDevice device : all()) {
            if (device.address.equalsIgnoreCase(address)) {
                return device;
            }
        }
        return null;
    }

    /** The phone's Bluetooth switch, as the system flips it: sets the adapter and broadcasts ACTION_STATE_CHANGED. */
    public static void bluetooth(boolean on) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        int previous = adapter.getState();
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        // The state jumps straight to ON or OFF with a single broadcast, while a real adapter
        // passes through STATE_TURNING_ON or STATE_TURNING_OFF first and broadcasts that step as
        // well.
        shadowOf(adapter).setState(state);
        if (!on) {
            for (CarKeyDevice device : all()) {
                device.dropLink(8);
            }
        }
        // The application sends this broadcast here, while on a phone ACTION_STATE_CHANGED is
        // protected and only the system sends it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    // ---- the box ----
    final String name;
    final String address;
    final BluetoothGattService service;
    final BluetoothGattCharacteristic characteristic;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final Random random;
    private final Map<Integer, CommandHandler> handlers = new HashMap<>();
    private final List<Command> commands = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private final byte[] status = new byte[14];
    private final byte[] customKeys = new byte[14];   // 0x1031: key 1 icon, name (6 GB2312 bytes), key 2 icon, name
    private byte[] delivered;                          // the status as the box left the factory
    private final List<CarKeyRadio.Gatt> waiting = new ArrayList<>();
    private byte[] authKey = md5(DEFAULT_PASSWORD);
    private boolean inRange = true;
    private CarKeyRadio.Gatt link;
    private byte[] challengeAnswer;
    private byte[] candidateKey;
    private byte[] sessionKey;
    int rssi = -60;

    private CarKeyDevice(String name, String address) {
        this.name = name;
        this.address = address;
        random = new Random(address.hashCode());
        service = new BluetoothGattService(UUID.fromString(BLECore.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(BLECore.CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // This descriptor allows only writes, while the Bluetooth specification makes a Client
        // Characteristic Configuration descriptor readable as well as writable.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        lockState(2);
        status[1] = 50;          // unlock sensitivity
        status[2] = 70;          // lock sensitivity
        firmware(21);
        voltage(1250);
        status[6] = 1;           // function key 1 on, press mode 0
        status[9] = 3;           // long-press time, s
        status[10] = 0x10;       // key 1 type 0 (trunk), key 2 type 1 (find car)
        on(0x1006, (d, p) -> d.status());
        on(0x1007, (d, p) -> new byte[] {d.status[4], d.status[5]});
        on(1, (d, p) -> d.keyPress(2, p));
        on(2, (d, p) -> d.keyPress(1, p));
        on(3, (d, p) -> new byte[] {(byte) (d.status[6] & 1), 0, p[0], p[1]});        // value 0: the key is off on the box
        on(4, (d, p) -> new byte[] {(byte) (d.status[6] >> 1 & 1), 0, p[0], p[1]});
        on(4112, (d, p) -> null);                     // keep-alive while a key is held: the box holds the press, no answer
        on(4147, (d, p) -> d.washMode(p[0] != 0));    // wash mode on / off: status[8] bit 3
        on(4097, (d, p) -> d.bit(0, 0, false));
        on(4098, (d, p) -> d.bit(0, 0, true));
        on(4104, (d, p) -> d.bit(0, 1, p[0] != 0));
        on(4105, (d, p) -> d.bit(0, 2, p[0] != 0));
        on(4106, (d, p) -> d.bit(0, 3, p[0] != 0));
        on(4101, (d, p) -> {
            d.status[1] = p[0];
            d.status[2] = p[1];
            return new byte[] {1};
        });
        // function keys: 4108 (fw < 8) sets both; 0x102D / 0x102E (= 4141 / 4142) one each; 0x1031 reads the custom keys
        on(4108, (d, p) -> d.functionKeys(p));
        on(0x102D, (d, p) -> d.functionKey(0, p));
        on(0x102E, (d, p) -> d.functionKey(1, p));
        on(0x1031, (d, p) -> d.customKeys.clone());
        on(4099, (d, p) -> d.factoryReset());
        KeyCardMemory.of(this); // wireless keys and NFC cards: their lists and commands
        BoxSettings.of(this); // proximity settings, pairing with the phone, engineering values
        delivered = status.clone();
    }

    // ---- state, as a test sets and reads it ----
    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    /** Firmware version, reported in 0x1006 data[3]. */
    public CarKeyDevice firmware(int fw) {
        status[3] = (byte) fw;
        return this;
    }

    /** Sets the box password (plain text); the auth key is its md5. */
    public CarKeyDevice password(String password) {
        authKey = md5(password);
        return this;
    }

    /** The md5 (hex) of the box's current password. */
    public String passwordMd5() {
        StringBuilder hex = new StringBuilder();
        for (byte b : authKey) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** 1 unlocked, 2 locked (0x1006 data[0] bits 5-6). */
    public CarKeyDevice lockState(int state) {
        status[0] = (byte) ((status[0] & ~0x60) | ((state & 3) << 5));
        return this;
    }

    public int lockState() {
        return (status[0] >> 5) & 3;
    }

    /** Battery voltage x100 (1250 = 12.50 V), reported in 0x1006 data[4..5] and 0x1007. */
    public CarKeyDevice voltage(int volts100) {
        status[4] = (byte) volts100;
        status[5] = (byte) (volts100 >> 8);
        return this;
    }

    /** Sets byte index (0..13) of the 0x1006 status reply (settings, key bits, feature bits, as BLECore.handleDeviceInfo reads them). */
    public CarKeyDevice status(int index, int value) {
        status[index] = (byte) value;
        return this;
    }

    /** A copy of the 14 status bytes the box reports for 0x1006. */
    public byte[] status() {
        return status.clone();
    }

    /** The signal strength the phone reads for this box (readRemoteRssi), -60 by default. */
    public CarKeyDevice rssi(int dbm) {
        rssi = dbm;
        if (link != null) {
            link.setRssi(dbm);
        }
        return this;
    }

    /** Answers command cmd with this handler from now on (replaces the box's own answer). */
    public CarKeyDevice on(int cmd, CommandHandler handler) {
        handlers.put(cmd, handler);
        return this;
    }

    /** The commands (0x1101 frames) the box got since it was put in range, decrypted. */
    public List<Command> commands() {
        return new ArrayList<>(commands);
    }

    /** The params of the last command cmd the box got, or null. */
    public byte[] lastParams(int cmd) {
        for (int i = commands.size() - 1; i >= 0; i--) {
            if (commands.get(i).cmd == cmd) {
                return commands.get(i).params;
            }
        }
        return null;
    }

    /** The frame types (0x2201, 0x1101, ...) of every frame the app wrote to the box, in order. */
    public List<Integer> frameTypes() {
        List<Integer> types = new ArrayList<>();
        for (byte[] frame : frames) {
            types.add(type(frame));
        }
        return types;
    }

    /** True while a phone holds a link to the box that passed authentication. */
    public boolean isAuthenticated() {
        return link != null && sessionKey != null;
    }

    public boolean isConnected() {
        return link != null;
    }

    public boolean isInRange() {
        return inRange;
    }

    /** The box leaves radio range: its link drops (connection timeout) and it stops advertising. */
    public CarKeyDevice outOfRange() {
        inRange = false;
        dropLink(8);
        return this;
    }

    /** The box is back in range: it advertises again and completes pending auto-connects. */
    public CarKeyDevice backInRange() {
        inRange = true;
        List<CarKeyRadio.Gatt> pending = new ArrayList<>(waiting);
        waiting.clear();
        for (CarKeyRadio.Gatt gatt : pending) {
            connect(gatt);
        }
        return this;
    }

    // ---- the box's own command answers ----
    private byte[] keyPress(int lock, byte[] p) {
        int before = lockState();
        lockState(lock);
        // the box asks the phone to vibrate (data[3]) when the press changed the lock state
        return new byte[] {1, 0, p[0], (byte) (before != lock ? 1 : 0), p[1]};
    }

    private byte[] washMode(boolean on) {
        bit(8, 3, on);
        return new byte[] {1, (byte) (on ? 1 : 0)};
    }

    /** Sets (on) or clears a bit of status byte index, as a settings command does; the reply [1]. */
    byte[] bit(int index, int bit, boolean on) {
        status[index] = (byte) (on ? status[index] | (1 << bit) : status[index] & ~(1 << bit));
        return new byte[] {1};
    }

    /** 4108: [key 1 on, key 2 on, key 1 press mode, key 2 press mode, region (0 trunk / find car, 1 doors)]. */
    private byte[] functionKeys(byte[] p) {
        status[6] = (byte) ((p[0] & 1) | (p[1] & 1) << 1 | (p[2] & 7) << 2 | (p[3] & 7) << 5);
        status[7] = p[4];
        return new byte[] {1};
    }

    /** 0x102D / 0x102E for key 0 / 1: [on, press mode, type (15 = custom), icon, name (6 GB2312 bytes)]. */
    private byte[] functionKey(int key, byte[] p) {
        int shift = key == 0 ? 2 : 5;
        status[6] = (byte) (status[6] & ~(1 << key | 7 << shift) | (p[0] != 0 ? 1 << key : 0) | (p[1] & 7) << shift);
        status[10] = (byte) (key == 0 ? status[10] & 0xf0 | p[2] & 15 : status[10] & 0x0f | (p[2] & 15) << 4);
        System.arraycopy(p, 3, customKeys, 7 * key, 7);
        return new byte[] {1};
    }

    /** 4099: settings as delivered, no custom keys, password 123456; firmware, voltage, lock state, activation and capabilities stay. */
    private byte[] factoryReset() {
        byte[] kept = status.clone();
        System.arraycopy(delivered, 0, status, 0, status.length);
        status[0] = (byte) (delivered[0] & 0x1f | kept[0] & 0xe0);
        System.arraycopy(kept, 3, status, 3, 3);
        if (kept[3] >= 21) {
            status[7] = (byte) (delivered[7] & ~1 | kept[7] & 1);
            status[8] = (byte) (delivered[8] & 0x7f | kept[8] & 0x80);
        }
        Arrays.fill(customKeys, (byte) 0);
        authKey = md5(DEFAULT_PASSWORD);
        return new byte[] {1};
    }

    // ---- link, as the phone's radio (CarKeyRadio) drives it ----
    void connect(CarKeyRadio.Gatt gatt) {
        // A connect to an absent box waits here with no time limit, whatever kind of connect the
        // phone asked for, while on Android a direct (not auto) connect to a device that does not
        // answer fails after a while.
        if (!inRange) {
            waiting.add(gatt);
            return;
        }
        radio.postDelayed(() -> {
            if (gatt.isClosedLink() || !inRange) {
                return;
            }
            if (link != null && link != gatt) {
                dropLink(19);
            }
            link = gatt;
            sessionKey = null;
            challengeAnswer = null;
            gatt.linkUp(this);
        }, LATENCY_MS);
    }

    /** The phone closed or disconnected this GATT client. */
    void released(CarKeyRadio.Gatt gatt) {
        waiting.remove(gatt);
        if (link == gatt) {
            link = null;
            sessionKey = null;
        }
    }

    private void dropLink(int reason) {
        CarKeyRadio.Gatt gatt = link;
        link = null;
        sessionKey = null;
        if (gatt != null) {
            gatt.linkDown(reason);
        }
    }

    /** A frame the app wrote to the characteristic over this link. */
    void received(CarKeyRadio.Gatt gatt, byte[] frame) {
        if (gatt != link || frame == null || frame.length < 2) {
            return;
        }
        frames.add(frame);
        byte[] payload = Arrays.copyOfRange(frame, 2, Math.max(18, frame.length));
        switch (type(frame)) {
            case 0x2201: {
                byte[] challenge = new byte[16];
                random.nextBytes(challenge);
                candidateKey = rotXorDecrypt(challenge, Arrays.copyOf(authKey, 8));
                challengeAnswer = aes(authKey, Arrays.copyOf(challenge, 8));
                sessionKey = null;
                send(0x2201, challenge);
                break;
            }
            case 0x2202: {
                if (challengeAnswer == null) {
                    return;
                }
                boolean passed = Arrays.equals(Arrays.copyOf(payload, 16), challengeAnswer);
                sessionKey = passed ? candidateKey : null;
                send(0x2202, rotXorEncrypt(Arrays.copyOf((passed ? "auth passed" : "auth failed").getBytes(StandardCharsets.US_ASCII), 16), authKey));
                break;
            }
            case 0x2203: {
                if (sessionKey == null) {
                    return;
                }
                authKey = xxteaDecode(Arrays.copyOf(payload, 16), sessionKey);
                byte[] reply = new byte[16];
                reply[0] = 0x03;
                reply[1] = 0x22;
                reply[2] = 1;
                send(0x2203, rotXorEncrypt(reply, sessionKey));
                break;
            }
            case 0x2204: {
                authKey = md5(DEFAULT_PASSWORD);
                send(0x2204, new byte[16]);
                // the box restarts with the default password
                radio.postDelayed(() -> dropLink(19), 500);
                break;
            }
            case 0x2206:
            case 0x2207: {
                boolean activate = type(frame) == 0x2206;
                bit(0, 7, activate);
                byte[] reply = new byte[16];
                reply[0] = (byte) (activate ? 1 : 0);
                send(type(frame), reply);
                break;
            }
            case 0x1101: {
                if (sessionKey == null) {
                    return;
                }
                byte[] plain = xxteaDecode(Arrays.copyOf(payload, 16), sessionKey);
                int cmd = (plain[0] & 0xff) | (plain[1] & 0xff) << 8;
                byte[] params = Arrays.copyOfRange(plain, 2, 16);
                commands.add(new Command(cmd, params));
                CommandHandler handler = handlers.get(cmd);
                byte[] data = handler != null ? handler.reply(this, params) : new byte[] {1};
                if (data != null) {
                    byte[] reply = new byte[16];
                    reply[0] = (byte) cmd;
                    reply[1] = (byte) (cmd >> 8);
                    System.arraycopy(data, 0, reply, 2, Math.min(14, data.length));
                    send(0x1101, rotXorEncrypt(reply, sessionKey));
                }
                break;
            }
            default:
                break;
        }
    }

    /** The box reports on its own (its remote or the car acted): a command reply frame the app did not ask for. */
    public CarKeyDevice report(int cmd, byte... data) {
        byte[] reply = new byte[16];
        reply[0] = (byte) cmd;
        reply[1] = (byte) (cmd >> 8);
        System.arraycopy(data, 0, reply, 2, Math.min(14, data.length));
        if (sessionKey != null) {
            send(0x1101, rotXorEncrypt(reply, sessionKey));
        }
        return this;
    }

    /** Notifies one frame (type + 16 bytes) over the current link, after the radio's latency. */
    private void send(int type, byte[] body) {
        CarKeyRadio.Gatt gatt = link;
        byte[] frame = new byte[2 + body.length];
        frame[0] = (byte) type;
        frame[1] = (byte) (type >> 8);
        System.arraycopy(body, 0, frame, 2, body.length);
        radio.postDelayed(() -> {
            if (gatt != null && gatt == link) {
                gatt.notifyFrame(characteristic, frame);
            }
        }, LATENCY_MS);
    }

    private static int type(byte[] frame) {
        return (frame[0] & 0xff) | (frame[1] & 0xff) << 8;
    }

    // ---- the box's own ciphers (the inverses of what the app does) ----
    static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int offset(int word, byte[] key) {
        return (word + (key[word % key.length] & 0xff)) % 31 + 1;
    }

    /** Word-wise: rotate right and invert, then xor with the key bytes. */
    static byte[] rotXorDecrypt(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 4) {
            int word = ~Integer.rotateRight(readInt(data, i), offset(i / 4, key));
            writeInt(out, i, word);
        }
        for (int i = 0; i < out.length; i++) {
            out[i] ^= key[i % key.length];
        }
        return out;
    }

    /** The inverse of rotXorDecrypt: xor with the key bytes, then invert and rotate left word-wise. */
    static byte[] rotXorEncrypt(byte[] plain, byte[] key) {
        byte[] out = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            out[i] = (byte) (plain[i] ^ key[i % key.length]);
        }
        for (int i = 0; i < out.length; i += 4) {
            writeInt(out, i, Integer.rotateLeft(~readInt(out, i), offset(i / 4, key)));
        }
        return out;
    }

    /** XXTEA decoding of whole 32-bit little-endian words with a 16-byte key (the app encodes). */
    static byte[] xxteaDecode(byte[] data, byte[] key16) {
        int n = data.length / 4;
        int[] v = new int[n];
        int[] k = new int[4];
        for (int i = 0; i < n; i++) {
            v[i] = readInt(data, i * 4);
        }
        for (int i = 0; i < 4; i++) {
            k[i] = readInt(key16, i * 4);
        }
        final int delta = 0x9E3779B9;
        int rounds = 6 + 52 / n;
        int sum = rounds * delta;
        int y = v[0];
        int z;
        while (rounds-- > 0) {
            int e = (sum >>> 2) & 3;
            int p;
            for (p = n - 1; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
            }
            z = v[n - 1];
            y = v[0] -= (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
            sum -= delta;
        }
        byte[] out = new byte[n * 4];
        for (int i = 0; i < n; i++) {
            writeInt(out, i * 4, v[i]);
        }
        return out;
    }

    private static int readInt(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }

    private static void writeInt(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
        b[i + 2] = (byte) (v >> 16);
        b[i + 3] = (byte) (v >> 24);
    }

    @Override
    public String toString() {
        return name + " " + address + (link != null ? " linked" : "") + (sessionKey != null ? " authenticated" : "");
    }
}
