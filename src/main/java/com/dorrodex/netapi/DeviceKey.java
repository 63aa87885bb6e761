/*
 * Public fields with no methods, so every reader or writer accesses them directly.
 */
package com.dorrodex.netapi;

/**
 * One key bound to the device, as listed in DeviceInfo.keys. Plain holder; fields start as
 * null or 0.
 */
public class DeviceKey {

    public int id;
    public int index;
    public int code;
    public int type;
    public String name;
}
