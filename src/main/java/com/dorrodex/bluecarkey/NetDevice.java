/*
 * Holds a device's label, status flags, network address, name, model and raw bytes as public
 * mutable fields that start out null or false.
 */
package com.dorrodex.bluecarkey;

import java.net.InetAddress;

 public class NetDevice {
    public CharSequence label = null;
    public boolean isOnline = false;
    public boolean isBonded = false;
    public boolean isLocked = false;
    public boolean isDefault = false;
    public InetAddress address = null;
    public String name = null;
    public byte[] data = null;

    public String model = null;
}
