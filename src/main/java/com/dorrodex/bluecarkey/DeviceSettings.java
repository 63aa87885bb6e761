package com.dorrodex.bluecarkey;

/**
 * Defaults: firstRun and keylessEnabled start true, shakeType starts at 1, and strings start
 * empty.
 */
public class DeviceSettings
{
	public boolean firstRun = true;
	public String uid = "";
	public String token = "";
	public String flags = "";
	public int shakeType = 1;
	public boolean shakeEnabled = false;
	public boolean lockSoundEnabled = false;
	public boolean keylessEnabled = true;
	public String extraInfo = "";
	public int uiLayout = 0;
	
	public static final int STATE_0 = 0;
	public static final int STATE_1 = 1;
	public static final int STATE_2 = 2;
}
