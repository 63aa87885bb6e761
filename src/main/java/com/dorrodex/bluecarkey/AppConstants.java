/*
 * Holds values shared by other classes: a two-by-two grid of home button labels, two parallel
 * six-entry arrays of normal and pressed drawable ids kept in the same order, spacing integers,
 * external app ids, a build stamp, storage paths derived from one root, and server link strings.
 * Every field is static. Three link fields, URL_DEVICE_BIND, URL_PRIVATE and URL_AGREEMENT, are
 * not final and can be reassigned at run time; the rest are fixed constants.
 */
package com.dorrodex.bluecarkey;

public class AppConstants {
	
	/**
	 * Indexed as [row][column], with two rows of two labels. The icon arrays below have six
	 * entries, so the label grid and the icon arrays can't share one index.
	 */
	public static final String[][] BUTTON_LABELS = {{"后备箱","寻车"},{"左侧门","右侧门"}};
	//按钮图标
	public static final int[] BUTTON_ICONS = {
			R.drawable.home_custom,R.drawable.home_trunk,R.drawable.home_sound,
			R.drawable.home_leftdoor,R.drawable.home_rightdoor,R.drawable.home_start
	};
	
	//按钮按下的图标
	public static final int[] BUTTON_PRESSED_ICONS = {R.drawable.home_custom_press,
		R.drawable.home_trunk_press,R.drawable.home_sound_press,
		R.drawable.home_leftdoor_press,R.drawable.home_rightdoor_press,R.drawable.home_start_press
	};

	/**
	 * Plain ints with no unit attached here. Several share a value: GAP_C, GAP_J and GAP_M are all
	 * 70, and GAP_F and GAP_L are both 60, so a value alone doesn't tell which constant a caller
	 * used.
	 */
	public static final int GAP_A = 20;	
	public static final int GAP_B = 50;
	public static final int GAP_C = 70;
	public static final int GAP_D = 55;
	public static final int GAP_E = 75;
	public static final int GAP_F = 60;
	public static final int GAP_G = 80;	
	public static final int GAP_H = 65;
	public static final int GAP_I = 85;
	public static final int GAP_J = 70;
	public static final int GAP_K = 90;
	public static final int GAP_L = 60;
	public static final int GAP_M = 70;
	public static final int GAP_N = 80;
	public static final int GAP_O = 90;
	public static final int GAP_P = 100;

	//WECHAT APP_ID
	public static final String APP_ID_WECHAT = "YOUR_WECHAT_APP_ID";
	/**
	 * Two ids kept as separate constants; callers choose between them by name.
	 */
	public static final String APP_ID_QQ_1 = "YOUR_APP_ID_1";
	public static final String APP_ID_QQ_2 = "YOUR_APP_ID_2";

	public static final String BUILD_STAMP = "201411271940";

	//各应用目录
	public static final String DIR_ROOT_APP = "/GreenULink/appdata";
	/**
	 * Each path is the root string with a suffix appended at compile time, so DIR_TEMP is
	 * DIR_ROOT_APP plus "/temp". Changing the root moves all six directories together.
	 */
	public static final String DIR_TEMP = DIR_ROOT_APP + "/temp";
	public static final String DIR_CACHE = DIR_ROOT_APP + "/cache";
	public static final String DIR_THUMB = DIR_ROOT_APP + "/thumbs";
	public static final String DIR_IMAGE = DIR_ROOT_APP + "/images";
	public static final String DIR_PLUGIN = DIR_ROOT_APP + "/plugin";
	public static final String DIR_DYNAMIC = DIR_ROOT_APP + "/dynamic";

	//绑定设备链接地址
	public static String URL_DEVICE_BIND = "http://203.0.113.10/iot/device_bind.php";
	//隐私条款链接地址
	public static String URL_PRIVATE = "http://www.vendorsite.example/carappprivacypolicy.html";
	//用户协议链接地址
	public static String URL_AGREEMENT = "http://www.vendorsite.example/carappagreement.html";
	//apk下载地址URL前缀
	public static final String URL_APK_PREFIX = "http://203.0.113.10/iot/apk_";
	//添加卡帮助
	public static final String URL_ADD_CARD_HELP = "http://www.vendorsite.example/teach.php?f=add_card_help&from=android";
	//添加自定义卡帮助
	public static final String URL_ADD_CUSTOM_CARD_HELP = "http://www.vendorsite.example/teach.php?f=add_customcard_help&from=android";
	//锁app教程
	public static final String URL_LOCK_APP_HELP = "http://www.vendorsite.example/teach.php?f=lockapp&from=android";
	//常见问题排查
	public static final String URL_TROUBLESHOOTING = "http://www.vendorsite.example/teach.php?f=troubleshooting&from=android";
	//共享钥匙列表
	public static final String URL_SHARELIST = "http://iot.devicecloud.example/car/sharekeylistv2.php";
	//生成新的共享钥匙
	public static final String URL_CREATE_SHAREKEY = "https://iot.devicecloud.example/car/createsharekeyv2.php";
	//删除共享钥匙
	public static final String URL_DEL_SHAREKEY = "https://iot.devicecloud.example/car/delsharekeyv2.php";
	//设备报告
	public static final String URL_REPORT = "https://iot.devicecloud.example/car/device_report.php";
	//检查更新
	public static final String URL_UPDATE_CHECK = "http://www.vendorsite.example/car/android_appupdate.php";
	//帮助页面URL
	public static final String URL_APP_HELP = "https://www.vendorsite.example/teach.php";
	//设备检查页面URL
	public static final String URL_CMK_CHECK = "https://iot.devicecloud.example/car/devicecheck.php";

	public static final String WECHAT_PREFIX = "wx";

	public static final int LIMIT_Y = 500;
	public static final int LIMIT_Z = 8;
}
