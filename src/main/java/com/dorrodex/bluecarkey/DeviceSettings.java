package com.dorrodex.bluecarkey;

/**
 * Defaults: enabled and keylessEnabled start true, distanceLevel starts at 1, and strings start
 * empty.
 */
public class DeviceSettings
{
	public boolean enabled = true;
	public String deviceName = "";
	public String deviceAddress = "";
	public String pairingKey = "";
	public int distanceLevel = 1;
	public boolean closerEnabled = false;
	public boolean unlockEnabled = false;
	public boolean keylessEnabled = true;
	public String extraInfo = "";
	public int retryCount = 0;
	
	public static final int STATE_0 = 0;
	public static final int STATE_1 = 1;
	public static final int STATE_2 = 2;
}
