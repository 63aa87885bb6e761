/*
 * Holds the command ids and the key and level values as static final int fields set from literals.
 * Each is therefore a compile-time constant that can serve as a case label, which is how the
 * settings page's reply listener uses the 41xx codes.
 */
package com.dorrodex.bluecarkey;

/**
 * Codes from 4097 on are named after their own value. The numbering has gaps, e.g. no 4116, 4122
 * to 4127, 4151 or 4161 to 4167, so codes are not contiguous. KEY_LOCK to KEY_FUNCTION_2 share
 * values 1 to 4 with LEVEL_1 to LEVEL_4, so one switch cannot tell them apart. The settings page
 * sends 4101 with two bytes, 4104 and 4168 with one byte, and 4117 with none.
 */
public class CommandCodes
{
	/**
	 * The settings page sends 4097, with no payload, when it sets closerSwitchEnabled to false,
	 * and 4098 when it sets it to true.
	 */
	public static final int CODE_4097 = 4097;
	public static final int CODE_4098 = 4098;
	public static final int CODE_4099 = 4099;
	/**
	 * 4100, 4105 and 4106 are in the settings page's reply list, so a reply with any of them hides
	 * its progress overlay, though that page never sends them.
	 */
	public static final int CODE_4100 = 4100;
	/**
	 * Its two bytes are the unlock threshold and then the lock threshold, for example {60, 80} for
	 * the middle distance choice.
	 */
	public static final int CODE_4101 = 4101;
	public static final int CODE_4102 = 4102;
	public static final int CODE_4103 = 4103;
	/**
	 * The payload byte is 1 or 0, taken from closerUnlockEnabled.
	 */
	public static final int CODE_4104 = 4104;
	public static final int CODE_4105 = 4105;
	public static final int CODE_4106 = 4106;
	public static final int CODE_4107 = 4107;
	public static final int CODE_4108 = 4108;
	public static final int CODE_4109 = 4109;
	public static final int CODE_4110 = 4110;
	public static final int CODE_4111 = 4111;
	public static final int CODE_4112 = 4112;
	public static final int CODE_4113 = 4113;
	public static final int CODE_4114 = 4114;
	/**
	 * A 4115 reply on the settings page passes deviceInfo to loadDeviceInfo, redraws the pair
	 * button and shows a toast; that page does not send it.
	 */
	public static final int CODE_4115 = 4115;
	/**
	 * Sent once when the settings page is built; its reply redraws the pair button.
	 */
	public static final int CODE_4117 = 4117;
	public static final int CODE_4118 = 4118;
	public static final int CODE_4119 = 4119;
	public static final int CODE_4120 = 4120;
	public static final int CODE_4121 = 4121;
	public static final int CODE_4128 = 4128;
	public static final int CODE_4129 = 4129;
	public static final int CODE_4130 = 4130;
	public static final int CODE_4131 = 4131;
	public static final int CODE_4132 = 4132;
	public static final int CODE_4133 = 4133;
	public static final int CODE_4134 = 4134;
	public static final int CODE_4135 = 4135;
	public static final int CODE_4136 = 4136;
	public static final int CODE_4137 = 4137;
	public static final int CODE_4138 = 4138;
	public static final int CODE_4139 = 4139;
	public static final int CODE_4140 = 4140;
	public static final int CODE_4141 = 4141;
	public static final int CODE_4142 = 4142;
	public static final int CODE_4143 = 4143;
	public static final int CODE_4144 = 4144;
	public static final int CODE_4145 = 4145;
	public static final int CODE_4146 = 4146;
	public static final int CODE_4147 = 4147;
	public static final int CODE_4148 = 4148;
	public static final int CODE_4149 = 4149;
	public static final int CODE_4150 = 4150;
	public static final int CODE_4152 = 4152;
	public static final int CODE_4153 = 4153;
	public static final int CODE_4154 = 4154;
	public static final int CODE_4155 = 4155;
	public static final int CODE_4156 = 4156;
	public static final int CODE_4157 = 4157;
	public static final int CODE_4158 = 4158;
	public static final int CODE_4159 = 4159;
	public static final int CODE_4160 = 4160;
	/**
	 * The payload byte is 1 or 0, taken from carryLockEnabled.
	 */
	public static final int CODE_4168 = 4168;
	public static final int CODE_4169 = 4169;
	public static final int KEY_LOCK = 1;
	public static final int KEY_UNLOCK = 2;
	public static final int KEY_FUNCTION_1 = 3;
	public static final int KEY_FUNCTION_2 = 4;
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;
	public static final int LEVEL_3 = 3;
	public static final int LEVEL_4 = 4;
	public static final int LEVEL_5 = 5;
}
