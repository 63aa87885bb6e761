/*
 * Holds the box's settings and state as public fields with defaults, and copies them across
 * processes through the Parcel constructor and writeToParcel, or within one process through
 * copyFrom. None of these three paths touches cards, keys or maxBatteryThreshold. A freshly
 * constructed instance supplies the defaults, which a parcel read or a copyFrom then replaces
 * field by field.
 */
package com.dorrodex.netapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Settings and state of the car-key box, passed between the app and its BLE service. writeToParcel
 * and the Parcel constructor must list fields in the same order and types: 21 booleans as ints,
 * then 8 strings, then 24 ints, 53 values in all. A new field goes at the same spot in both, and
 * also into copyFrom.
 */
public class DeviceInfo implements Parcelable {

    /**
     * Initial value of md5Token; a parcel read or copyFrom replaces it with the source's value,
     * which may be null.
     */
    public static final String DEFAULT_TOKEN = "e10adc3949ba59abbe56e057f20f883e";
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_MAX = 15;

    /**
     * These defaults hold only for new DeviceInfo(); the Parcel constructor overwrites every
     * boolean.
     */
    public boolean debuggable = false;
    public boolean autoCloseWindow = false;
    public boolean closerSwitchEnabled = false;
    public boolean closerLockEnabled = true;
    /**
     * No initializer, so false until set.
     */
    public boolean paired;
    public boolean closerUnlockEnabled = true;
    public boolean panicKeyEnabled = false;
    public boolean trunkKeyEnabled = true;
    public boolean vibrateOn = false;
    public boolean swipeCardEnabled = true;
    public boolean lockOnStart = false;
    public boolean flashToFindCar = false;
    public boolean carWashMode = false;
    public boolean appLockKeyEnabled = false;
    public boolean wirelessKeysEnabled = true;
    public boolean carryLockEnabled = false;
    public boolean remoteKeyLink = false;
    public boolean verbose = true;
    public boolean carryLockSupported = false;
    public boolean wirelessKeysSupported = false;
    public boolean swipeVibrateEnabled = false;

    /**
     * brand, androidId and closerPassword start null, and writeString and readString keep null as
     * null.
     */
    public String brand;
    public String androidId;
    public String serialNumber = "";
    public String model = "";
    public String md5Token = DEFAULT_TOKEN;
    public String closerPassword;
    public String key1Name = "";
    public String key2Name = "";

    /**
     * For example, a default instance parcels closerLockSensitivity as its 30th value, the first
     * one after the 21 booleans and 8 strings.
     */
    public int closerLockSensitivity = 70;
    public int closerUnlockSensitivity = 50;
    // Not parcelled and not copied by copyFrom
    public int maxBatteryThreshold = 80;
    public int wirelessKeyDistance = 8;
    public int longPressTime = 10;
    public int powerOnInitTime = 7;
    public int powerOffDelay = 3;
    public int shortPressTime = 15;
    public int releaseInterval = 1;
    public int lockPressCount = 1;
    public int unlockPressCount = 0;
    public int windowCloseMode = 0;
    public int startVoltage = 0;
    public int keyPressCount = 0;
    /**
     * No initializer, so 0, as is key2Index.
     */
    public int carryMode;
    public int sdkInt = 0;
    public int keyAction = 0;
    public int key1Action = 0;
    public int key1Type = 0;
    public int key1Index = 0;
    public int key2Action = 0;
    public int key2Type = 0;
    public int key2Index;
    public int lockState = 0;
    public int batteryVoltage = 0;

    /**
     * Neither list is written to the parcel, so a received copy starts with both empty, and
     * copyFrom leaves both as they were.
     */
    public ArrayList<AppInfo> cards = new ArrayList<>();
    public ArrayList<DeviceKey> keys = new ArrayList<>();

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags are ignored; booleans go out as 1 or 0, so on a default instance closerLockEnabled
        // is written as 1 in fourth place.
        dest.writeInt(debuggable ? 1 : 0);
        dest.writeInt(autoCloseWindow ? 1 : 0);
        dest.writeInt(closerSwitchEnabled ? 1 : 0);
        dest.writeInt(closerLockEnabled ? 1 : 0);
        dest.writeInt(paired ? 1 : 0);
        dest.writeInt(closerUnlockEnabled ? 1 : 0);
        dest.writeInt(panicKeyEnabled ? 1 : 0);
        dest.writeInt(trunkKeyEnabled ? 1 : 0);
        dest.writeInt(vibrateOn ? 1 : 0);
        dest.writeInt(swipeCardEnabled ? 1 : 0);
        dest.writeInt(lockOnStart ? 1 : 0);
        dest.writeInt(flashToFindCar ? 1 : 0);
        dest.writeInt(carWashMode ? 1 : 0);
        dest.writeInt(appLockKeyEnabled ? 1 : 0);
        dest.writeInt(wirelessKeysEnabled ? 1 : 0);
        dest.writeInt(carryLockEnabled ? 1 : 0);
        dest.writeInt(remoteKeyLink ? 1 : 0);
        dest.writeInt(verbose ? 1 : 0);
        dest.writeInt(carryLockSupported ? 1 : 0);
        dest.writeInt(wirelessKeysSupported ? 1 : 0);
        dest.writeInt(swipeVibrateEnabled ? 1 : 0);
        // The strings follow the 21 booleans; md5Token ends up as the 26th value.
        dest.writeString(brand);
        dest.writeString(androidId);
        dest.writeString(serialNumber);
        dest.writeString(model);
        dest.writeString(md5Token);
        dest.writeString(closerPassword);
        dest.writeString(key1Name);
        dest.writeString(key2Name);
        // Only ints from here on, ending with batteryVoltage as the 53rd value.
        dest.writeInt(closerLockSensitivity);
        dest.writeInt(closerUnlockSensitivity);
        dest.writeInt(wirelessKeyDistance);
        dest.writeInt(longPressTime);
        dest.writeInt(powerOnInitTime);
        dest.writeInt(powerOffDelay);
        dest.writeInt(shortPressTime);
        dest.writeInt(releaseInterval);
        dest.writeInt(lockPressCount);
        dest.writeInt(unlockPressCount);
        dest.writeInt(windowCloseMode);
        dest.writeInt(startVoltage);
        dest.writeInt(keyPressCount);
        dest.writeInt(carryMode);
        dest.writeInt(sdkInt);
        dest.writeInt(keyAction);
        dest.writeInt(key1Action);
        dest.writeInt(key1Type);
        dest.writeInt(key1Index);
        dest.writeInt(key2Action);
        dest.writeInt(key2Type);
        dest.writeInt(key2Index);
        dest.writeInt(lockState);
        dest.writeInt(batteryVoltage);
    }

    public DeviceInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote, and a shorter or reordered parcel shifts
     * every later field.
     */
    protected DeviceInfo(Parcel in) {
        // Only an exact 1 becomes true, and any other int reads as false.
        debuggable = in.readInt() == 1;
        autoCloseWindow = in.readInt() == 1;
        closerSwitchEnabled = in.readInt() == 1;
        closerLockEnabled = in.readInt() == 1;
        paired = in.readInt() == 1;
        closerUnlockEnabled = in.readInt() == 1;
        panicKeyEnabled = in.readInt() == 1;
        trunkKeyEnabled = in.readInt() == 1;
        vibrateOn = in.readInt() == 1;
        swipeCardEnabled = in.readInt() == 1;
        lockOnStart = in.readInt() == 1;
        flashToFindCar = in.readInt() == 1;
        carWashMode = in.readInt() == 1;
        appLockKeyEnabled = in.readInt() == 1;
        wirelessKeysEnabled = in.readInt() == 1;
        carryLockEnabled = in.readInt() == 1;
        remoteKeyLink = in.readInt() == 1;
        verbose = in.readInt() == 1;
        carryLockSupported = in.readInt() == 1;
        wirelessKeysSupported = in.readInt() == 1;
        swipeVibrateEnabled = in.readInt() == 1;
        // Strings come back as written, null included.
        brand = in.readString();
        androidId = in.readString();
        serialNumber = in.readString();
        model = in.readString();
        md5Token = in.readString();
        closerPassword = in.readString();
        key1Name = in.readString();
        key2Name = in.readString();
        // The 24 ints follow the strings in the written order.
        closerLockSensitivity = in.readInt();
        closerUnlockSensitivity = in.readInt();
        wirelessKeyDistance = in.readInt();
        longPressTime = in.readInt();
        powerOnInitTime = in.readInt();
        powerOffDelay = in.readInt();
        shortPressTime = in.readInt();
        releaseInterval = in.readInt();
        lockPressCount = in.readInt();
        unlockPressCount = in.readInt();
        windowCloseMode = in.readInt();
        startVoltage = in.readInt();
        keyPressCount = in.readInt();
        carryMode = in.readInt();
        sdkInt = in.readInt();
        keyAction = in.readInt();
        key1Action = in.readInt();
        key1Type = in.readInt();
        key1Index = in.readInt();
        key2Action = in.readInt();
        key2Type = in.readInt();
        key2Index = in.readInt();
        lockState = in.readInt();
        batteryVoltage = in.readInt();
    }

    /**
     * Required by Parcelable; Bundle.getParcelable and Parcel.readParcelable build instances
     * through it.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which holds the read order.
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            // Lets the framework create typed arrays when reading Parcelable arrays.
            return new DeviceInfo[size];
        }
    };

    /**
     * Overwrites this object with every parcelled field of info; a null info throws
     * NullPointerException on the first line.
     */
    public void copyFrom(DeviceInfo info) {
        this.debuggable = info.debuggable;
        this.autoCloseWindow = info.autoCloseWindow;
        this.closerSwitchEnabled = info.closerSwitchEnabled;
        this.closerLockEnabled = info.closerLockEnabled;
        this.paired = info.paired;
        this.closerUnlockEnabled = info.closerUnlockEnabled;
        this.panicKeyEnabled = info.panicKeyEnabled;
        this.trunkKeyEnabled = info.trunkKeyEnabled;
        this.vibrateOn = info.vibrateOn;
        this.swipeCardEnabled = info.swipeCardEnabled;
        this.lockOnStart = info.lockOnStart;
        this.flashToFindCar = info.flashToFindCar;
        this.carWashMode = info.carWashMode;
        this.appLockKeyEnabled = info.appLockKeyEnabled;
        this.wirelessKeysEnabled = info.wirelessKeysEnabled;
        this.carryLockEnabled = info.carryLockEnabled;
        this.remoteKeyLink = info.remoteKeyLink;
        this.verbose = info.verbose;
        this.carryLockSupported = info.carryLockSupported;
        this.wirelessKeysSupported = info.wirelessKeysSupported;
        this.swipeVibrateEnabled = info.swipeVibrateEnabled;
        // Strings are shared by reference, which is harmless because String is immutable.
        this.brand = info.brand;
        this.androidId = info.androidId;
        this.serialNumber = info.serialNumber;
        this.model = info.model;
        this.md5Token = info.md5Token;
        this.closerPassword = info.closerPassword;
        this.closerLockSensitivity = info.closerLockSensitivity;
        this.closerUnlockSensitivity = info.closerUnlockSensitivity;
        this.wirelessKeyDistance = info.wirelessKeyDistance;
        this.longPressTime = info.longPressTime;
        this.powerOnInitTime = info.powerOnInitTime;
        this.powerOffDelay = info.powerOffDelay;
        this.shortPressTime = info.shortPressTime;
        this.releaseInterval = info.releaseInterval;
        this.lockPressCount = info.lockPressCount;
        this.unlockPressCount = info.unlockPressCount;
        this.windowCloseMode = info.windowCloseMode;
        this.startVoltage = info.startVoltage;
        this.keyPressCount = info.keyPressCount;
        this.carryMode = info.carryMode;
        this.sdkInt = info.sdkInt;
        this.keyAction = info.keyAction;
        // The key fields are assigned here in a different order than they are parcelled, which is
        // fine because plain assignments don't depend on order.
        this.key2Action = info.key2Action;
        this.key2Type = info.key2Type;
        this.key2Index = info.key2Index;
        this.key2Name = info.key2Name;
        this.key1Action = info.key1Action;
        this.key1Type = info.key1Type;
        this.key1Index = info.key1Index;
        this.key1Name = info.key1Name;
        // Lock state and battery voltage are copied last, like every other field, with no checks.
        this.lockState = info.lockState;
        this.batteryVoltage = info.batteryVoltage;
    }
}
