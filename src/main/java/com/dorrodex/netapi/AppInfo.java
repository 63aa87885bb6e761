/*
 * Public fields with no methods, so every reader or writer accesses them directly.
 */
package com.dorrodex.netapi;

/**
 * One card stored on the device, as listed in DeviceInfo.cards. Plain holder; fields
 * start as null or 0.
 */
public class AppInfo {

    public int slot;
    public int state;
    public int type;
    public String name;
    public byte[] data;
}
