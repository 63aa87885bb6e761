// A stand-in for the car-key box's proximity ("closer") settings, its Bluetooth pairing with the phone
// and its engineering values, not the real thing. It keeps them in its own state (most of them in the
// box's 0x1006 status bytes, so the status report shows what was set) and answers, on its
// CarKeyDevice, the commands the app's pages send for them, in the layouts those pages and BLECore
// parse (CarKeySettingsPage, CloserKeySettingsPage, CarKeySettingPage2). Written from the app's
// callers only. The built-in 4097/4098, 4101, 4104/4105 answers are CarKeyDevice's own.
//
// Replies (data[0] is the result value):
//   4168 [on] keyless on/off (0x1006 data[8] bit 6): [1]
//   4100 [password x6] the pairing password of the old (fw <= 3) box: [1]
//   0x1026 opens the box's pairing window for PAIR_SECONDS: [1]. The phone then bonds
//          (BluetoothDevice.createBond, see CarKeyRadio.Device): the phone shows its pairing request,
//          and when the user confirms it (confirmPairing) while the window is open the box is paired
//          (0x1006 data[8] bit 0) and reports 0x1013 [1]. A request nobody confirms, or one the box
//          has no window for, fails after PAIR_SECONDS (bond state back to none, no report).
//   4117 (0x1015) pair state: [1, paired ? 1 : 0]
//   0x1012 engineering read: [1, b1..b13]; b3 is the long-press time (0x1006 data[9]), b10 the start
//          detect voltage / 10 (0x1006 data[12]), b12 the rear switch (0x1006 data[8] bit 4)
//   0x1028 [count, b1..b<count>] engineering write; 0x1011 [b1..b4] the same for old boxes: [1]
package standin;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

public final class BoxSettings {
    /** Seconds the box's pairing window stays open after 0x1026, and the phone's pairing request lives. */
    public static final int PAIR_SECONDS = 30;

    private final CarKeyDevice box;
    private final Handler clock = new Handler(Looper.getMainLooper());
    /** The engineering values b1..b13 (index 1..13; [0] is the reply's result value). */
    private final byte[] engineering = {1, 6, 5, 0, 3, 20, 1, 1, 0, 0, 0, 0, 0, 0};
    private String closerPassword = "";
    private long windowUntil;
    private BluetoothDevice bonding;
    private CarKeyRadio.Device bondingShadow;
    private final Runnable requestTimeout = () -> bondEnds(false);

    private static final Map<CarKeyDevice, BoxSettings> ALL = new WeakHashMap<>();

    /** The settings of this box (every box has them, from when it is put in range). */
    public static synchronized BoxSettings of(CarKeyDevice box) {
        return ALL.computeIfAbsent(box, BoxSettings::new);
    }

    private BoxSettings(CarKeyDevice box) {
        this.box = box;
        box.on(4168, (d, p) -> box.bit(8, 6, p[0] != 0));
        box.on(4100, (d, p) -> {
            closerPassword = new String(p, 0, 6, StandardCharsets.US_ASCII);
            return new byte[] {1};
        });
        box.on(0x1026, (d, p) -> {
            windowUntil = SystemClock.uptimeMillis() + PAIR_SECONDS * 1000L;
            return new byte[] {1};
        });
        box.on(4117, (d, p) -> new byte[] {1, (byte) (paired() ? 1 : 0)});
        box.on(0x1012, (d, p) -> {
            byte[] st = box.status();
            engineering[3] = st[9];
            engineering[10] = st[12];
            engineering[12] = (byte) (st[8] >> 4 & 1);
            return engineering.clone();
        });
        box.on(0x1028, (d, p) -> writeEngineering(p, 1, Math.min(13, p[0])));
        box.on(0x1011, (d, p) -> writeEngineering(p, 0, 4));
    }

    // ---- state, as a test reads it ----
    /** True once the phone is bonded with the box (0x1006 data[8] bit 0). */
    public boolean paired() {
        return (box.status()[8] & 1) != 0;
    }

    /** The pairing password the old box got with 4100 ("" before). */
    public String closerPassword() {
        return closerPassword;
    }

    /** A copy of the engineering values (index 1..13 = b1..b13). */
    public byte[] engineering() {
        return engineering.clone();
    }

    /** True while the phone shows a pairing request for this box. */
    public boolean pairingRequested() {
        return bonding != null;
    }

    // ---- the person with the phone ----
    /** The user confirms the phone's pairing request: the bond is made if the box's pairing window is open. */
    public void confirmPairing() {
        if (bonding == null) {
            throw new AssertionError("the phone shows no pairing request for " + box.name());
        }
        bondEnds(box.isInRange() && SystemClock.uptimeMillis() < windowUntil);
    }

    // ---- the phone's side, from CarKeyRadio.Device.createBond ----
    boolean bondRequested(BluetoothDevice device, CarKeyRadio.Device shadow) {
        if (bonding != null || device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return false;
        }
        bonding = device;
        bondingShadow = shadow;
        bondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        clock.postDelayed(requestTimeout, PAIR_SECONDS * 1000L);
        return true;
    }

    private void bondEnds(boolean bonded) {
        clock.removeCallbacks(requestTimeout);
        if (bonding == null) {
            return;
        }
        bondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        bonding = null;
        bondingShadow = null;
        if (bonded) {
            box.bit(8, 0, true);
            box.report(0x1013, (byte) 1);
        }
    }

    private void bondState(int state, int previous) {
        bondingShadow.setBondState(state);
        // The application sends this broadcast here, while on a phone ACTION_BOND_STATE_CHANGED is
        // a protected broadcast that only the Bluetooth system sends.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bonding)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    private byte[] writeEngineering(byte[] p, int from, int count) {
        System.arraycopy(p, from, engineering, 1, count);
        box.status(9, engineering[3]);
        if (count >= 10) {
            box.status(12, engineering[10]);
        }
        if (count >= 12) {
            box.bit(8, 4, engineering[12] != 0);
        }
        return new byte[] {1};
    }
}
