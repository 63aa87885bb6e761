/*
 * Static helpers for an Android app: sizing values to the screen, decoding, cropping, scaling and
 * rotating bitmaps, copying and moving files, checking network and Wi-Fi state, reading package
 * and locale data, launching intents, building selectors and color lists, hex and MD5 encoding,
 * and turning parsed HTML into styled text. initScreenMetrics fills the shared static screen
 * fields and activityManager. scaleByDensity, scaleToScreenWidth, scaleToScreenHeight and
 * getAvailableMemoryMb read those fields, so initScreenMetrics has to run before them. The
 * decoders that take an edge read the image bounds first, pick an inSampleSize from them, then
 * decode again. decodeBitmapFromFile, decodeFileRotated and decodeFileWithOrientation then use
 * readExifRotation to turn JPEGs upright, and saveCompressedImage builds on decodeBitmapFromFile.
 * nextId and generateUniqueTimestamp keep their own state across calls.
 */
package com.dorrodex.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dorrodex.bluecarkey.AppChannel;
import com.dorrodex.bluecarkey.LogFile;
import com.dorrodex.bluecarkey.R;
import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.utils.SimpleHtmlParser.HtmlTag;
import com.dorrodex.utils.SimpleHtmlParser.ImageElement;
import com.dorrodex.utils.SimpleHtmlParser.TextSpan;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

	/**
	 * Copied from DisplayMetrics by initScreenMetrics and read by scaleByDensity; it stays 0 until
	 * that call.
	 */
	public static float density;
	public static float densityDpi;
	/**
	 * The smaller and larger display dimension in pixels, whatever the orientation.
	 * scaleToScreenWidth and scaleToScreenHeight read them, and both are 0 before
	 * initScreenMetrics runs.
	 */
	public static int shortSide;
	public static int longSide;
	public static int spareInt;
	/**
	 * The 720 x 1280 canvas that values passed to scaleToScreenWidth and scaleToScreenHeight are
	 * measured against.
	 */
	public static int designWidth = 720;
	public static int designHeight = 1280;
	/**
	 * Set in initScreenMetrics; getAvailableMemoryMb returns 0 while it is still null.
	 */
	public static ActivityManager activityManager;
	/**
	 * Holds every value generateUniqueTimestamp has returned. It only grows, and no lock guards
	 * it.
	 */
	private static ArrayList<Long> usedTimestamps = new ArrayList<Long>();
	/**
	 * Backing counter for nextId. It starts at 1, so the first id handed out is 1.
	 */
	private static final AtomicInteger idCounter = new AtomicInteger(1);
	/**
	 * Lowercase nibble-to-character table used by bytesToHexTable.
	 */
	private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * Returns ids in the range 1 to 0xFFFFFF and then wraps. When the counter holds 0xFFFFFF, that
	 * value is returned and the counter resets to 1. The compareAndSet loop retries whenever
	 * another thread moved the counter between the get and the set, so two concurrent callers in
	 * one cycle never get the same id.
	 */
	public static int nextId() {
		int current;

		while (true) {
			current = idCounter.get();
			int next = current + 1;
			// Keeps ids within 24 bits. The wrap goes to 1, not 0, so 0 is never returned.
			if (next > 0xFFFFFF) {
				next = 1;
			}
			if (idCounter.compareAndSet(current, next)) {
				break;
			}
		}

		return current;
	}

	/**
	 * Opens the url with ACTION_VIEW. Any exception from startActivity, for example when no app
	 * handles the scheme, is swallowed and nothing is shown.
	 */
	public static void openUrl(Context context, String url){
		Uri uri = Uri.parse(url);  
		Intent it = new Intent(Intent.ACTION_VIEW, uri);  
		try {
			context.startActivity(it);  
		} catch (Exception e) {
		}  

	}

	/**
	 * Builds the whole label array on every call and indexes into it. An infoId of 17 or more
	 * gives "".
	 */
	public static String getKeyActionName(Resources res, DeviceInfo deviceInfo, int infoId){
		String[] infos = buildKeyActionNames(res, deviceInfo);
		if (infoId < infos.length) {
			return infos[infoId];
		}
		return "";
	}

	/**
	 * Builds a market details URI for packageName. If launching fails, the stack trace is printed
	 * and a short toast is shown.
	 */
	public static void openMarketApp(Context context, String packageName) {
		try {
			String uri = "market://details?id=" + packageName;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			context.startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
			android.widget.Toast.makeText(context, "打开应用商店失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The array order defines the infoId values used by getKeyActionName (0 to 16).
	 */
	public static String[] buildKeyActionNames(Resources res, DeviceInfo deviceInfo) {
		// Entries 0 to 8 are fixed strings. Entries 9 to 12 and 13 to 16 repeat one pattern for
		// device slots 1 and 2, putting describeDeviceSlot's label between a prefix string and a
		// suffix string. Reordering the array changes what every stored infoId means.
		return new String[] {
				res.getString(R.string.kgsqh),
				res.getString(R.string.axgsj),
				res.getString(R.string.agsj2c),
				res.getString(R.string.agsj3c),
				res.getString(R.string.cagsj),
				res.getString(R.string.axksj),
				res.getString(R.string.aksj2c),
				res.getString(R.string.aksj3c),
				res.getString(R.string.caksj),
				res.getString(R.string.ax) + describeDeviceSlot(res, deviceInfo, 1) + res.getString(R.string.key),
				res.getString(R.string.ax) + describeDeviceSlot(res, deviceInfo, 1) + res.getString(R.string.key2c),
				res.getString(R.string.ax) + describeDeviceSlot(res, deviceInfo, 1) + res.getString(R.string.key3c),
				res.getString(R.string.ca) + describeDeviceSlot(res, deviceInfo, 1) + res.getString(R.string.key),
				res.getString(R.string.ax) + describeDeviceSlot(res, deviceInfo, 2) + res.getString(R.string.key),
				res.getString(R.string.ax) + describeDeviceSlot(res, deviceInfo, 2) + res.getString(R.string.key2c),
				res.getString(R.string.ax) + describeDeviceSlot(res, deviceInfo, 2) + res.getString(R.string.key3c),
				res.getString(R.string.ca) + describeDeviceSlot(res, deviceInfo, 2) + res.getString(R.string.key)
		};
	}

	/**
	 * Uses 72 points and 96 pixels per inch, so 12 pt gives 16 px. The cast truncates: 2 pt is
	 * 2.67 px and becomes 2.
	 */
	public static int ptToPx(int pt) {
		return (int) (pt / 72.0f * 96);
	}

	/**
	 * The int is read lowest byte first: the low byte becomes the first octet, so 0x0100A8C0 gives
	 * 192.168.0.1.
	 */
	public static InetAddress ipv4FromInt(int ip){
		byte[] ipAddr = new byte[4];
		ipAddr[0] = (byte) (ip&0xff);
		ipAddr[1] = (byte) ((ip>>8)&0xff);
		ipAddr[2] = (byte) ((ip>>16)&0xff);
		ipAddr[3] = (byte) ((ip>>24)&0xff);
		try {
			return InetAddress.getByAddress(ipAddr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Inverse of ptToPx: 16 px gives 12 pt, truncated.
	 */
	public static int pxToPt(int px) {
		return (int) (px / 96.0f * 72);
	}

	/**
	 * Walks every interface and every address in enumeration order and returns the first
	 * non-loopback address of the requested family. Link-local addresses are not filtered, so an
	 * IPv6 result may be a link-local one. Returns null when nothing matches or the interface list
	 * throws SocketException.
	 */
	private static InetAddress findLocalAddress(boolean wantIpv4) {
		InetAddress localAddress;
		try {
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
				for (Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses(); addresses.hasMoreElements(); ) {
					localAddress = addresses.nextElement();
					if (!localAddress.isLoopbackAddress()) {
						if (wantIpv4 && (localAddress instanceof Inet4Address)) {
							return localAddress;
						}
						if (!wantIpv4 && (localAddress instanceof Inet6Address)) {
							return localAddress;
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * readLine strips line terminators and they are not added back, so a file holding "a\nb" comes
	 * back as "ab".
	 */
	public static String readFileText(String filePath) throws IOException {
		StringBuffer strBuffer = new StringBuffer();
		readFileInto(strBuffer, filePath);
		return strBuffer.toString();
	}

	/**
	 * Size of the external storage volume in bytes. Both factors are long, so large volumes do not
	 * overflow int.
	 */
	public static long getTotalStorageSize() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = statFs.getBlockSize();
		long blockCount = statFs.getBlockCount();
		return blockSize * blockCount;
	}

	/**
	 * Appends to the caller's buffer, decoding with the platform default charset. IOException from
	 * opening or reading reaches the caller.
	 */
	public static void readFileInto(StringBuffer strBuffer, String filePath) throws IOException {
		FileInputStream fis = new FileInputStream(filePath);
		BufferedReader buf = new BufferedReader(new InputStreamReader(fis));
		String line;
		while ((line = buf.readLine()) != null) {
			strBuffer.append(line);
		}
		buf.close();
		fis.close();
	}

	/**
	 * Same as getVersionName, but appends AppChannel's channel string when it is non-null. Returns
	 * null when the package info cannot be read.
	 */
	public static String getVersionNameWithSuffix(Context context) {
		String versionName = null;
		PackageManager pm = context.getPackageManager();
		if (pm != null){
			try {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				if (pi != null) {
					versionName = pi.versionName;
					String channel = AppChannel.getChannel();
					if(channel != null){
						versionName += channel;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return versionName;
	}

	/**
	 * Everything from the last dot on is replaced, the dot included, so newExt must carry its own
	 * dot: ("a/b.png", ".jpg") gives "a/b.jpg". A path with no dot is returned unchanged, and null
	 * returns null.
	 */
	public static String replaceExtension(String path, String newExt) {
		if (path != null) {
			int dotIndex = path.lastIndexOf('.');
			if (dotIndex != -1) {
				path = path.substring(0, dotIndex) + newExt;
			}
		}
		return path;
	}

	/**
	 * This app's versionName from PackageManager. Null when the manager is missing or the package
	 * is not found.
	 */
	public static String getVersionName(Context context) {
		String versionName = null;
		PackageManager pm = context.getPackageManager();
		if (pm != null){
			try {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				if (pi != null) {
					versionName = pi.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return versionName;
	}

	/**
	 * The directory is everything before the last '/' and is created with mkdirs if absent.
	 * Returns false for a null bitmap, a failed mkdirs, or any exception while writing. quality
	 * goes straight to Bitmap.compress, whose range is 0 to 100.
	 */
	public static boolean saveBitmapJpeg(Bitmap bitmap, String filePath, int quality){
		if (bitmap == null) {
			return false;
		}
		int lastSlash = filePath.lastIndexOf('/');
		String dirPath = null;
		if (lastSlash != -1) {
			dirPath = filePath.substring(0, lastSlash);
		}
		File dir = new File(dirPath);
		if(!dir.exists()){
			if(!dir.mkdirs()){
				return false;
			}
		}
		try {
			FileOutputStream fileOS = new FileOutputStream(filePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOS);
			fileOS.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * System-wide available memory from the activityManager set by initScreenMetrics, converted
	 * from bytes to MB: 1073741824 bytes gives 1024.0.
	 */
	public static double getAvailableMemoryMb() {
		if (activityManager != null) {
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memInfo);
			return memInfo.availMem / 1024f / 1024f;
		}
		return 0;
	}

	/**
	 * Encodes with the platform default charset and overwrites any existing file. Returns false,
	 * after printing the trace, on any exception.
	 */
	public static boolean writeStringToFile(String filePath, String text){
		byte[] buff = text.toString().getBytes();
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			fos.write(buff);
			fos.flush();
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Free external storage in whole MB, truncated: 1.5 MB free gives 1.
	 */
	public static long getAvailableStorageMb() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		return availableBlocks * blockSize / 1024 / 1024;
	}

	/**
	 * Writes a quality-95 JPEG into a fixed cache folder under external storage, creating the
	 * folder if needed. The name is a 14-digit time to the second, then an unpadded random integer
	 * from 0 to 9999, then ".jpg", so two saves in the same second differ only by the random part.
	 * Returns the full path, or null if writing fails.
	 */
	public static String saveBitmapToCache(Bitmap bitmap) {
		String saveFolder = getExternalStoragePath() + "/GreenULink/appdata/cache";
		File folder = new File(saveFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
		fileName += String.format("%d", (int)(Math.random() * 10000));
		fileName += ".jpg";
		String savePath = saveFolder + "/" + fileName;
		try {
			FileOutputStream fileOS = new FileOutputStream(savePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOS);
			fileOS.close();
			return savePath;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies the stream to its end in 10240-byte chunks and returns all bytes; a null stream gives
	 * null. The stream is not closed here, so the caller still owns it.
	 */
	public static byte[] readStreamBytes(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int bufferSize = 10240;
		byte[] buffer = new byte[bufferSize];

		int bytesRead;
		while ((bytesRead = is.read(buffer, 0, bufferSize)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}
		byte[] result = outputStream.toByteArray();
		outputStream.close();
		return result;
	}

	/**
	 * Always rescales, because requireBigger is false: the longer side becomes size even when the
	 * source is smaller. A null config falls back to ARGB_8888.
	 */
	public static Bitmap scaleBitmapTo(Bitmap src, int size){
		Bitmap.Config config = src.getConfig();
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}
		return scaleBitmapKeepAspect(src, size, config, false);
	}

	public static InetAddress getLocalIpv4Address() {
		return findLocalAddress(true);
	}

	/**
	 * Both sizes are raised to at least 1 because scaleBitmapKeepAspect can compute 0 for very
	 * thin images: 1000x1 fitted to 100 gives a height of 0. ThumbnailUtils.extractThumbnail
	 * scales and center-crops the source to exactly width x height.
	 */
	public static Bitmap extractThumbnailSized(Bitmap srcBitmap, int width, int height, Bitmap.Config config) {
		if (width < 1) {
			width = 1;
		}
		if (height < 1) {
			height = 1;
		}
		return ThumbnailUtils.extractThumbnail(srcBitmap, width, height);
	}

	public static InetAddress getLocalIpv6Address() {
		return findLocalAddress(false);
	}

	/**
	 * Fits the longer side to maxSize and keeps the ratio: 1000x500 with maxSize 200 gives
	 * 200x100, and 500x1000 gives 100x200. With requireBigger set, a source whose sides are both
	 * under maxSize comes back as the same object, unscaled.
	 */
	public static Bitmap scaleBitmapKeepAspect(Bitmap src, int maxSize, Bitmap.Config config, boolean requireBigger){
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		if (requireBigger && srcWidth < maxSize && srcHeight < maxSize) {
			return src;
		}
		int dstWidth, dstHeight;
		float aspectRatio = 1.0f * srcWidth / srcHeight;
		if (aspectRatio < 1) {
			dstHeight = maxSize;
			dstWidth = (int)(maxSize * aspectRatio);
		} else {
			dstWidth = maxSize;
			dstHeight = (int)(maxSize / aspectRatio);
		}

		return extractThumbnailSized(src, dstWidth, dstHeight, config);
	}

	/**
	 * Only the three pure rotation orientations map to clockwise degrees. Flipped or missing
	 * orientation, a null path, or any exception while reading or parsing all give 0.
	 */
	public static int readExifRotation(String imagePath) {
		int rotation = 0;
		if (imagePath == null) {
			return rotation;
		}
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			if (orientation != null && orientation.length() > 0) {
				int exifOrientation = Integer.parseInt(orientation);
				switch (exifOrientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
		}
		return rotation;
	}

	/**
	 * Same as scaleBitmapTo, but passes requireBigger through and so can leave small sources
	 * untouched.
	 */
	public static Bitmap scaleBitmapWithFlag(Bitmap src, int maxSize, boolean requireBigger){
		Bitmap.Config config = src.getConfig();
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}
		return scaleBitmapKeepAspect(src, maxSize, config, requireBigger);
	}

	/**
	 * slot 1 or 2 selects that slot's fields from deviceInfo. Any other slot leaves keyType at 0
	 * and so returns the type-0 string, not "". Type 15 returns the slot's keyName as is, types 0
	 * to 4 map to resource strings, any other type gives "", and a null deviceInfo gives "".
	 */
	public static String describeDeviceSlot(Resources res, DeviceInfo deviceInfo, int slot) {
		if (deviceInfo == null) {
			return "";
		}
		int keyType = 0;
		String keyName = "";
		switch (slot) {
		case 1:
			keyType = deviceInfo.key1Type;
			keyName = deviceInfo.key1Name;
			break;
		case 2:
			keyType = deviceInfo.key2Type;
			keyName = deviceInfo.key2Name;
			break;
		default:
			break;
		}
		int resourceId = -1;
		switch (keyType) {
		case 0:
			resourceId = R.string.hbx;
			break;
		case 1:
			resourceId = R.string.xc;
			break;
		case 2:
			resourceId = R.string.zcm;
			break;
		case 3:
			resourceId = R.string.ycm;
			break;
		case 4:
			resourceId = R.string.qd;
			break;
		case 15:
			return keyName;
		default:
			return "";
		}
		return res.getString(resourceId);
	}

	/**
	 * toggleSoftInput flips the keyboard's visibility, so calling this while the keyboard is
	 * already showing can hide it.
	 */
	public static void showSoftKeyboard(View view) {
		if (view != null) {
			view.requestFocus();
			view.setFocusable(true);
			InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
		}
	}

	/**
	 * Language code of the resources' configured locale, such as "en". A null context or a null
	 * locale gives "zh".
	 */
	public static String getLanguageCode(Context context) {
		if (context != null) {
			Locale locale = context.getResources().getConfiguration().locale;
			if (locale != null) {
				return locale.getLanguage();
			}
		}
		return "zh";
	}

	/**
	 * A null phone becomes an empty smsto address. The body goes in the "sms_body" extra only when
	 * it is non-null. Exceptions from startActivity reach the caller.
	 */
	public static void sendSms(Context context, String phone, String smsText){
		if (phone == null) {
			phone = "";
		}
		Uri smsToUri = Uri.parse("smsto:" + phone);
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		if (smsText != null) {
			sendIntent.putExtra("sms_body", smsText);
		}
		context.startActivity(sendIntent);
	}

	/**
	 * Largest heap the runtime may use, in MB, truncated.
	 */
	public static int getMaxHeapMb() {
		return (int)(Runtime.getRuntime().maxMemory() / 1024f / 1024f);
	}

	/**
	 * Reads two characters per byte, and an odd trailing character is dropped: "abc" gives {0xab}
	 * and "0aFF" gives {0x0a, 0xff}. Null or empty input gives null. A pair that is not hex throws
	 * NumberFormatException.
	 */
	public static byte[] hexToBytes(String hex){
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		if (hex != null && hex.length() > 0) {
			int len = hex.length() / 2 * 2;
			int i = 0;
			while (i < len) {
				String b = hex.substring(i, i + 2);
				boas.write(Integer.parseInt(b, 16));
				i += 2;
			}
			byte[] bytes = boas.toByteArray();
			try {
				boas.close();
			} catch (Exception e) {
			}
			return bytes;
		}
		return null;
	}

	/**
	 * The edge is the square root of one 48th of the max heap (divided by 12, then by 4). A
	 * 268435456-byte heap gives 5592405, whose square root truncates to 2364. The result is never
	 * below 640.
	 */
	public static int getImageCacheSize() {
		long maxMem = Runtime.getRuntime().maxMemory() / 12; 
		long imageSize = maxMem / 4;
		int edge = (int)Math.sqrt(imageSize);
		if (edge < 640) {
			edge = 640;
		}
		return edge;
	}

	/**
	 * Opens the insert-or-edit contact screen with the phone number prefilled. When no activity
	 * resolves the intent, a toast is shown instead of launching.
	 */
	public static void addOrEditContact(Context context, String phone){
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);  
		intent.setType("vnd.android.cursor.item/contact");  
		intent.putExtra("phone", phone);
		intent.putExtra("phone_type", 3);
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			android.widget.Toast.makeText(context, "无法调用系统添加联系人功能", Toast.LENGTH_SHORT).show();
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * Keeps only the ASCII digits 0 to 9, in order: "a1-b2 3" gives "123". Null input throws.
	 */
	public static String extractDigits(String input){
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < input.length(); i++){
			if(input.charAt(i) >= '0' && input.charAt(i) <= '9'){
				buf.append(input.charAt(i));
			}
		}
		return buf.toString();
	}

	/**
	 * Calls getWifiSsid and then getOctets through reflection to get the SSID as raw bytes.
	 * Returns null when getWifiSsid yields null or when one of the four caught exception types
	 * occurs. Any other exception propagates.
	 */
	public static byte[] getWifiSsidBytes(WifiInfo wifiInfo) {
		try {
			Method getWifiSsidMethod = wifiInfo.getClass().getMethod("getWifiSsid");
			getWifiSsidMethod.setAccessible(true);
			Object wifiSsid = getWifiSsidMethod.invoke(wifiInfo);
			if(wifiSsid == null){
				return null;
			}
			Method getOctetsMethod = wifiSsid.getClass().getMethod("getOctets");
			getOctetsMethod.setAccessible(true);
			return (byte[])getOctetsMethod.invoke(wifiSsid);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns defValue whenever the reflective read gives null.
	 */
	public static byte[] getWifiSsidBytesOrDefault(WifiInfo wifiInfo, byte[] defValue){
		byte[] ssid = getWifiSsidBytes(wifiInfo);
		if (ssid != null) {
			return ssid;
		}
		return defValue;
	}

	/**
	 * Computes density times value over 2, truncated: density 3.0 turns 10 into 15, and density
	 * 2.0 leaves values unchanged. An input of 1 never becomes 0 (density 1.5 gives 0.75, which is
	 * raised to 1), but other small inputs can still truncate to 0.
	 */
	public static int scaleByDensity(int oldvalue){
		int value = (int)(density * oldvalue / 2);
		if(oldvalue == 1 && value == 0){
			value = 1;
		}
		return value;
	}

	/**
	 * Maps a value on the 720-wide design onto the real short side. Multiplying before dividing
	 * keeps integer precision: with a short side of 1080, 50 becomes 75. An input of 1 is kept at
	 * least 1.
	 */
	public static int scaleToScreenWidth(int oldvalue) {
		int newValue = shortSide * oldvalue / designWidth;
		if(oldvalue == 1 && newValue == 0){
			newValue = 1;
		}
		return newValue;
	}

	/**
	 * Same scaling against longSide and 1280, but with no floor: with a long side of 1000, an
	 * input of 1 gives 0.
	 */
	public static int scaleToScreenHeight(int oldvalue) {
		int newValue = longSide * oldvalue / designHeight;
		return newValue;
	}

	public static int getLongSide(){
		return longSide;
	}

	public static int getShortSide(){
		return shortSide;
	}

	/**
	 * Starts an insert action on the contacts provider with the phone number in the "phone" extra.
	 * A toast is shown instead when no activity resolves it.
	 */
	public static void insertContact(Context context, String phone){
		Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
		intent.setType("vnd.android.cursor.dir/contact");
		intent.putExtra("phone", phone);
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			android.widget.Toast.makeText(context, "无法调用系统添加联系人功能", Toast.LENGTH_SHORT).show();
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * Free bytes on external storage. It is 0 unless the state is exactly MEDIA_MOUNTED, so a
	 * read-only mount also reports 0.
	 */
	public static long getAvailableExternalBytes() {
		long availExternalSizeLong = 0;

		String sdStatus = Environment.getExternalStorageState();

		if(sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			availExternalSizeLong = blockSize * availableBlocks;
		}
		return availExternalSizeLong;
	}

	/**
	 * Index of the first element equal to num, so duplicates give the earliest one. Returns -1
	 * when num is absent.
	 */
	public static int indexOfInt(int[] arr, int num){
		for (int i = 0; i < arr.length; i++) {
			if(arr[i] == num){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gives "" instead of null when there is no external storage directory.
	 */
	public static String getExternalStoragePath() {
		File extStorage = Environment.getExternalStorageDirectory();
		if (extStorage == null) {
			return "";
		}
		return extStorage.getPath();
	}

	public static Object invokeMethod(Object obj, String methodName, Object... args) {
		return ReflectionUtils.invokeInstanceMethod(obj, methodName, args);
	}

	/**
	 * getSSID wraps UTF-8 names in double quotes, and one enclosing pair is stripped: "\"Home\""
	 * gives "Home". Names without quotes are returned unchanged.
	 */
	public static String getSsidWithoutQuotes(WifiInfo wifiInfo) {
		String ssid = wifiInfo.getSSID();
		if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * Checks up to 1000 running services against ComponentName.getShortClassName. For a class
	 * inside its own package that name drops the package and starts with '.', so such services
	 * must be passed as ".Name". Other services need the full class name.
	 */
	public static boolean isServiceRunning(Context context, String className) {  
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(1000);
		int size = serviceList.size();
		for (int i = 0; i < size; i++) {
			if (className.equals(serviceList.get(i).service.getShortClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Build.MODEL, which is also written through LogFile.printString on every call.
	 */
	public static String getDeviceModel(){
		String deviceModel = android.os.Build.MODEL;
		LogFile.printString(deviceModel);
		return deviceModel;
	}

	/**
	 * Takes the largest centered region whose width over height equals ratio. 1000x500 with ratio
	 * 1 keeps 500x500 at x 250. 500x1000 with ratio 1 has aspect 0.5, below 1, so it keeps 500x500
	 * at y 250. The result is copied into a mutable ARGB_8888 bitmap.
	 */
	public static Bitmap centerCropBitmap(Bitmap source, double ratio){
		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		int cropWidth = srcWidth;
		int cropHeight = srcHeight;
		if(1.0f * srcWidth / srcHeight < ratio){
			double scaledWidth = srcWidth;
			cropHeight = (int)(scaledWidth / ratio);
		}else{
			double scaledHeight = srcHeight;
			cropWidth = (int)(scaledHeight * ratio);
		}

		int x = (srcWidth - cropWidth) / 2;
		int y = (srcHeight - cropHeight) / 2;
		Bitmap bitmap = Bitmap.createBitmap(source, x, y, cropWidth, cropHeight, null, false);
		bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		return bitmap;
	}

	/**
	 * True when at least one activity matches with MATCH_DEFAULT_ONLY. A null context or intent
	 * gives false.
	 */
	public static boolean isIntentResolvable(Context context, Intent intent){
		if (context == null || intent == null) {
			return false;
		}
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Same centered crop geometry as centerCropBitmap, but the pixels are drawn by cropBitmap into
	 * a new bitmap of the requested config.
	 */
	public static Bitmap cropCenterWithConfig(Bitmap source, double ratio, Bitmap.Config config){
		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		int cropWidth = srcWidth;
		int cropHeight = srcHeight;

		if(1.0f * srcWidth / srcHeight < ratio){
			double scaledWidth = srcWidth;
			cropHeight = (int)(scaledWidth / ratio);
		}else{
			double scaledHeight = srcHeight;
			cropWidth = (int)(scaledHeight * ratio);
		}

		int x = (srcWidth - cropWidth) / 2;
		int y = (srcHeight - cropHeight) / 2;
		return cropBitmap(source, x, y, cropWidth, cropHeight, config);
	}

	/**
	 * True only when there is an active network and it reports isAvailable. A null context gives
	 * false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwi = connectivity.getActiveNetworkInfo();
		return nwi != null && nwi.isAvailable();
	}

	/**
	 * Makes a width x height bitmap and draws the source shifted by (-x, -y), so source pixel (x,
	 * y) lands at the origin. Areas the source does not cover keep the new bitmap's initial
	 * pixels.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height, Bitmap.Config config) {
		Bitmap croppedBitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(croppedBitmap);
		canvas.drawBitmap(bitmap, -x, -y, null);
		return croppedBitmap;
	}

	/**
	 * Formatter prints negative bytes as unsigned, so -1 becomes "ff". The output matches
	 * bytesToHexTable for the same input.
	 */
	public static String bytesToHexString(byte[] bytes){
		StringBuilder digest = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			digest.append(String.format("%02x", bytes[i]));
		}
		return digest.toString();
	}

	/**
	 * peekDecorView returns null before the window's decor view exists, and then nothing is done.
	 */
	public static void hideSoftKeyboard(Activity activity){
		if (activity != null) {
			View view = activity.getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(),0);    
			}
		}
	}

	/**
	 * Both objects must have the same runtime class name, otherwise a RuntimeException is thrown.
	 * The copy is shallow: reference fields end up pointing at the same objects.
	 */
	public static void copyFields(Object src, Object dst) {
		Class<?> srcCls = src.getClass();
		Class<?> dstCls = dst.getClass();
		if (!srcCls.getName().equals(dstCls.getName())) {
			throw new RuntimeException("The type of src is different with dst");
		}
		copyFieldsRecursive(src, dst, src.getClass());
	}

	/**
	 * Copies every declared field of cls, private and static ones included, then recurses into the
	 * superclass until there is none. An exception on any field is printed and ends the copy
	 * there, so the remaining fields and superclasses are skipped.
	 */
	public static void copyFieldsRecursive(Object src, Object dst, Class<?> cls) {
		try {
			Field[] fields = cls.getDeclaredFields();
			int size = fields.length;
			for (int i = 0; i < size; i++) {
				Field field = fields[i];
				field.setAccessible(true);
				Object value = field.get(src);
				field.set(dst, value);
			}

			Class<?> superCls = cls.getSuperclass();
			if (superCls != null) {
				copyFieldsRecursive(src, dst, superCls);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs in two passes over SimpleHtmlParser's output. Pass one writes each font tag's
	 * attributes onto the TextSpan objects whose indices fall in the tag's [start, end) range in
	 * getSpans, and each a tag's href onto its elements. Tags later in the list overwrite values
	 * that earlier tags set. Pass two appends each span's text and attaches Android spans. When
	 * the parser yields no spans, the raw html is returned as plain text.
	 */
	public static CharSequence parseHtmlWithFaces(Context ctx, String html, int width, int height){
		SpannableStringBuilder sb = new SpannableStringBuilder();
		SimpleHtmlParser parser = new SimpleHtmlParser();
		int index = 0;
		parser.parse(html);
		ArrayList<HtmlTag> tags = parser.getTags();
		ArrayList<Object> texts = parser.getSpans();
		int textSize = texts.size();
		System.out.print(textSize);
		int tagSize = tags.size();
		for(int i = 0; i < tagSize; i++){
			HtmlTag tag = tags.get(i);
			if(tag != null && tag.name != null){
				if(tag.name.equals("font")){
					// "#ff0000" becomes 0xFFFF0000 because alpha is forced opaque. A color without
					// '#' leaves black but still sets hasColor, so color="red" paints its spans
					// black.
					int foreColor = 0xFF000000;
					String color = tag.getAttribute("color");
					boolean hasColor = color != null;
					if(color != null && color.length() > 0 && color.charAt(0) == '#'){
						color = color.substring(1);
						foreColor = 0xFF000000 | Long.valueOf(color, 16).intValue();
					}
					color = tag.getAttribute("style");
					int backColor = 0xFFFFFFFF;
					boolean isTransparont = true;
					int backColorIdx;
					// Everything after the '#' up to the end of the style string is parsed as hex.
					// "background-color:#00ff00" gives 0x0000FF00, which later becomes 0xFF00FF00.
					// Any text after the digits, even a ';', throws NumberFormatException.
					if(color != null && (backColorIdx = color.indexOf("background-color:#")) != -1){
						color = color.substring(color.indexOf("#", backColorIdx) + 1);
						backColor = Long.valueOf(color, 16).intValue();
						isTransparont = false;
					}
					// The size attribute is raised to at least 5, so "3" gives 5. Without the
					// attribute the size is 18, which only line-break spans receive, because other
					// spans take a size only when the attribute is present. A non-numeric size
					// throws.
					int fontSize = 5;
					String size = tag.getAttribute("size");
					if(size != null){
						fontSize = Integer.parseInt(size);
						fontSize = fontSize < 5 ? 5 : fontSize;
					}else
						fontSize = 18;
					// The face name is copied into the span's typeface field exactly as written.
					String family = tag.getAttribute("face");
					if(family != null){

					}else
						family = null;
					// Each style flag is true only for an exact "1". Any other value present sets
					// it false and so clears that style left by an earlier tag.
					String bold = tag.getAttribute("bold");
					boolean isBold = false;
					if(bold != null){
						isBold = bold.equals("1");
					}
					String under = tag.getAttribute("underline");
					boolean isUnder = false;
					if(under != null){
						isUnder = under.equals("1");
					}
					String italic = tag.getAttribute("italic");
					boolean isItalic = false;
					if(italic != null){
						isItalic = italic.equals("1");
					}
					String strikeout = tag.getAttribute("strikeout");
					boolean isStrikeout = false;
					if(strikeout != null){
						isStrikeout = strikeout.equals("1");
					}
					for(index = tag.start; index < tag.end; index++){
						if(texts.get(index) instanceof TextSpan){
							TextSpan textSpan = (TextSpan)texts.get(index);
							if(hasColor)
								textSpan.color = foreColor;
							// In backgroundColor, 0 means no background, and an opaque value
							// means one is drawn (see the 0xFF000000 test in pass two).
							if(isTransparont == true)
								backColor = 0x00;
							else
								backColor |= 0xFF000000;
							// Line-break spans are reset to plain style at this tag's font size,
							// so a break carries no background, underline or other style.
							if(textSpan.text != null && (textSpan.text.equals("\r\n") || textSpan.text.equals("\n"))){
								textSpan.backgroundColor = 0;
								textSpan.bold = false;
								textSpan.textSize = fontSize;
								textSpan.underline = false;
								textSpan.italic = false;
								textSpan.strikethrough = false;
								textSpan.typeface = null;
							}else{
								// color holds the style attribute at this point. A style with no
								// background-color gives backColor 0, which clears any background
								// set by an earlier tag.
								if(color != null)
									textSpan.backgroundColor = backColor;
								if(bold != null)
									textSpan.bold = isBold;
								if(size != null)
									textSpan.textSize = fontSize;
								if(under != null)
									textSpan.underline = isUnder;
								if(italic != null)
									textSpan.italic = isItalic;
								if(strikeout != null)
									textSpan.strikethrough = isStrikeout;
								if(family != null)
									textSpan.typeface = family;
							}
						}
					}
				}
				else if(tag.name.equals("a")){
					// The href is stored in ImageElement.alt or TextSpan.link for every element in
					// the tag's range.
					String href = tag.getAttribute("href");
					if(href != null){
						for(index = tag.start; index < tag.end; index++){
							if(texts.get(index) instanceof ImageElement)
								((ImageElement)texts.get(index)).alt = href;
							else if(texts.get(index) instanceof TextSpan)
								((TextSpan)texts.get(index)).link = href;
						}
					}
				}
			}
		}

		if(textSize > 0){
			// start and end are character offsets in sb, so each Android span covers exactly the
			// text appended for the current TextSpan.
			int start = 0, end = 0;
			for(index = 0; index < textSize; index++){
				Object obj = texts.get(index);
				if(obj instanceof TextSpan){
					TextSpan textSpan = (TextSpan)obj;
					if(textSpan.text != null){
						sb.append(textSpan.text);
						end += textSpan.text.length();
						if(textSpan.strikethrough)
							sb.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if(textSpan.underline)
							sb.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if(textSpan.bold)
							sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if(textSpan.italic)
							sb.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if((textSpan.backgroundColor & 0xFF000000) != 0)
							sb.setSpan(new BackgroundColorSpan(textSpan.backgroundColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// Relative size is textSize over 10: the default 18 draws at 1.8x, and the
						// minimum 5 draws at 0.5x.
						sb.setSpan(new RelativeSizeSpan(textSpan.textSize/10f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.setSpan(new ForegroundColorSpan(textSpan.color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						start = end;
					}
				}else if(obj instanceof ImageElement){
					ImageElement imgSpan = (ImageElement)obj;
					// A source containing "face-" is replaced by a four-character placeholder
					// covered by an ImageSpan. Its bitmap comes from EmojiManager for that source,
					// in a square of scaleToScreenWidth(50), which is 75 px on a 1080 short side.
					// end += 4 must match the placeholder's length, or every later span shifts.
					if(imgSpan.source.contains("face-")){
						sb.append("[表情]");
						end += 4;
						int pixels = ViewUtils.scaleToScreenWidth(50);
						Bitmap bmp = EmojiManager.getInstance(ctx).getBitmapByCode(imgSpan.source);
						Drawable drawable = new BitmapDrawable(bmp);
						drawable.setBounds(0, 0, pixels > 0 ? pixels : 0, pixels > 0 ? pixels : 0);
						ImageSpan span = new ImageSpan(drawable);
						sb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						start = end;
					}else{
						// Any other image only leaves a four-character placeholder with no span.
						sb.append("[图片]");
						end += 4;
						start = end;
					}
				}
			}
			return sb;
		}else{
			sb.append(html);
			return sb;
		}
	}

	/**
	 * Long side over 640 with integer division: 4000x3000 gives 6, and anything under 640 gives 0.
	 */
	public static int getSampleSizeFor(int width, int height) {
		return Math.max(width, height) / 640;
	}

	/**
	 * Pass one is the same as in parseHtmlWithFaces. Pass two adds no RelativeSizeSpan, so size
	 * attributes have no visible effect, and face images get only placeholder text.
	 */
	public static CharSequence parseHtmlText(String html){
		SpannableStringBuilder sb = new SpannableStringBuilder();
		SimpleHtmlParser parser = new SimpleHtmlParser();
		int index = 0;
		parser.parse(html);
		ArrayList<HtmlTag> tags = parser.getTags();
		ArrayList<Object> texts = parser.getSpans();
		int textSize = texts.size();
		System.out.print(textSize);
		int tagSize = tags.size();
		for(int i = 0; i < tagSize; i++){
			HtmlTag tag = tags.get(i);
			if(tag != null && tag.name != null){
				if(tag.name.equals("font")){
					int foreColor = 0xFF000000;
					String color = tag.getAttribute("color");
					boolean hasColor = color != null;
					if(color != null && color.length() > 0 && color.charAt(0) == '#'){
						color = color.substring(1);
						foreColor = 0xFF000000 | Long.valueOf(color, 16).intValue();
					}
					color = tag.getAttribute("style");
					int backColor = 0xFFFFFFFF;
					boolean isTransparont = true;
					int backColorIdx;
					if(color != null && (backColorIdx = color.indexOf("background-color:#")) != -1){
						color = color.substring(color.indexOf("#", backColorIdx) + 1);
						backColor = Long.valueOf(color, 16).intValue();
						isTransparont = false;
					}
					int fontSize = 5;
					String size = tag.getAttribute("size");
					if(size != null){
						fontSize = Integer.parseInt(size);
						fontSize = fontSize < 5 ? 5 : fontSize;
					}else
						fontSize = 18;
					String family = tag.getAttribute("face");
					if(family != null){

					}else
						family = null;
					String bold = tag.getAttribute("bold");
					boolean isBold = false;
					if(bold != null){
						isBold = bold.equals("1");
					}
					String under = tag.getAttribute("underline");
					boolean isUnder = false;
					if(under != null){
						isUnder = under.equals("1");
					}
					String italic = tag.getAttribute("italic");
					boolean isItalic = false;
					if(italic != null){
						isItalic = italic.equals("1");
					}
					String strikeout = tag.getAttribute("strikeout");
					boolean isStrikeout = false;
					if(strikeout != null){
						isStrikeout = strikeout.equals("1");
					}
					for(index = tag.start; index < tag.end; index++){
						if(texts.get(index) instanceof TextSpan){
							TextSpan textSpan = (TextSpan)texts.get(index);
							if(hasColor)
								textSpan.color = foreColor;
							if(isTransparont == true)
								backColor = 0x00;
							else
								backColor |= 0xFF000000;
							if(textSpan.text != null && (textSpan.text.equals("\r\n") || textSpan.text.equals("\n"))){
								textSpan.backgroundColor = 0;
								textSpan.bold = false;
								textSpan.textSize = fontSize;
								textSpan.underline = false;
								textSpan.italic = false;
								textSpan.strikethrough = false;
								textSpan.typeface = null;
							}else{
								if(color != null)
									textSpan.backgroundColor = backColor;
								if(bold != null)
									textSpan.bold = isBold;
								if(size != null)
									textSpan.textSize = fontSize;
								if(under != null)
									textSpan.underline = isUnder;
								if(italic != null)
									textSpan.italic = isItalic;
								if(strikeout != null)
									textSpan.strikethrough = isStrikeout;
								if(family != null)
									textSpan.typeface = family;
							}
						}
					}
				}
				else if(tag.name.equals("a")){
					String href = tag.getAttribute("href");
					if(href != null){
						for(index = tag.start; index < tag.end; index++){
							if(texts.get(index) instanceof ImageElement){
								((ImageElement)texts.get(index)).alt = href;
							}else if(texts.get(index) instanceof TextSpan){
								((TextSpan)texts.get(index)).link = href;
							}
						}
					}
				}
			}
		}

		if(textSize > 0){
			int start = 0, end = 0;
			for(index = 0; index < textSize; index++){
				Object obj = texts.get(index);
				if(obj instanceof TextSpan){
					TextSpan textSpan = (TextSpan)obj;
					if(textSpan.text != null){
						sb.append(textSpan.text);
						end += textSpan.text.length();
						if(textSpan.strikethrough)
							sb.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if(textSpan.underline)
							sb.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if(textSpan.bold)
							sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if(textSpan.italic)
							sb.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if((textSpan.backgroundColor & 0xFF000000) != 0)
							sb.setSpan(new BackgroundColorSpan(textSpan.backgroundColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.setSpan(new ForegroundColorSpan(textSpan.color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						start = end;
					}
				}else if(obj instanceof ImageElement){
					ImageElement imgSpan = (ImageElement)obj;
					if(imgSpan.source.contains("face-")){
						sb.append("[表情]");
						end += 4;
						start = end;
					}else{
						sb.append("[图片]");
						end += 4;
						start = end;
					}
				}
			}
			return sb;
		}else{
			sb.append(html);
			return sb;
		}
	}

	/**
	 * dest is a directory, and the copy keeps the source's name: ("/a/b.txt", "/c") gives
	 * "/c/b.txt". The directory is not created and an existing file is overwritten. Null arguments
	 * or a missing source give null. If the computed path equals src, src is returned without
	 * copying.
	 */
	public static String copyFile(String src, String dest) throws Exception {
		if (src == null || dest == null) {
			return null;
		}
		File srcFile = new File(src);
		if (!srcFile.exists()) {
			return null;
		}
		if (dest.lastIndexOf('/') != dest.length() - 1) {
			dest = dest + '/';
		}
		dest = dest + srcFile.getName();
		if (src.equals(dest)) {
			return src;
		}
		FileInputStream fis = new FileInputStream(srcFile);
		FileOutputStream fos = new FileOutputStream(dest);
		byte[] b = new byte[10240];
		int len;
		while ((len = fis.read(b, 0, b.length)) != -1) {
			fos.write(b, 0, len);
		}
		fos.close();
		fis.close();
		return dest;
	}

	/**
	 * Must run before the scaling helpers and getAvailableMemoryMb are used. A 1080x1920 display
	 * in either orientation gives a short side of 1080 and a long side of 1920.
	 */
	public static void initScreenMetrics(Activity activity){
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int height = display.getHeight();
		int width = display.getWidth();
		ViewUtils.shortSide = width < height ? width : height;
		ViewUtils.longSide = width >= height ? width : height;
		ViewUtils.density = dm.density;
		ViewUtils.densityDpi = dm.densityDpi;
		ViewUtils.activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * Unlike copyFile, dest is the full target file path. Its parent directories are created when
	 * missing, and null is returned if that fails. An existing file is overwritten.
	 */
	public static String copyFileMakeDirs(String src, String dest) throws Exception {
		if (src == null || dest == null) {
			return null;
		}
		File srcFile = new File(src);
		if (!srcFile.exists()) {
			return null;
		}
		int lastSlash = dest.lastIndexOf('/');
		if (lastSlash != -1) {
			String path = dest.substring(0, lastSlash);
			File fpath = new File(path);
			if (!fpath.exists()) {
				if (!fpath.mkdirs()) {
					return null;
				}
			}
		}
		FileInputStream fis = new FileInputStream(srcFile);
		FileOutputStream fos = new FileOutputStream(dest);
		byte[] b = new byte[10240];
		int len;
		while ((len = fis.read(b, 0, b.length)) != -1) {
			fos.write(b, 0, len);
		}
		fos.close();
		fis.close();
		return dest;
	}

	/**
	 * Both bounds are exclusive, so only 4901 to 5899 return true.
	 */
	public static boolean isInPortRange(int port){
		return port > 4900 && port < 5900;
	}

	/**
	 * Decodes the source through decodeBitmapFromFile with edge 1024, which includes EXIF
	 * rotation, and writes a quality-85 JPEG to destPath plus imageName. The destination directory
	 * is created if needed. Returns null for null arguments, a missing source, a failed mkdirs or
	 * a failed decode. A destination equal to the source is returned unchanged.
	 */
	public static String saveCompressedImage(String srcPath, String destPath, String imageName) throws Exception {
		if (srcPath == null || destPath == null) {
			return null;
		}
		File srcFile = new File(srcPath);
		if (!srcFile.exists()) {
			return null;
		}
		if (destPath.lastIndexOf('/') != destPath.length() - 1) {
			destPath = destPath + '/';
		}
		File destFile = new File(destPath);
		if(!destFile.exists()){
			if(!destFile.mkdirs()){
				return null;
			}
		}

		destPath = destPath + imageName;
		if (srcPath.equals(destPath)) {
			return srcPath;
		}

		Bitmap bitmap = decodeBitmapFromFile(srcPath, 1024);
		if (bitmap == null) {
			return null;
		}
		FileOutputStream fileOS = new FileOutputStream(destPath);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOS);
			fileOS.close();
		} catch (Exception e) {
		}

		return destPath;
	}

	/**
	 * True for any language code starting with "en".
	 */
	public static boolean isEnglishLocale(Context context){
		return getLanguageCode(context).startsWith("en");
	}

	/**
	 * Crops like centerCropBitmap, then scales so the longer crop side is at most scaleSize (never
	 * enlarging), then rotates by degrees about the crop's center. 2000x1000 with ratio 1 and
	 * scaleSize 500 crops 1000x1000 at x 500 and scales by 0.5 to 500x500.
	 */
	public static Bitmap scaleAndRotateBitmap(Bitmap source, double ratio, int scaleSize, int degrees){
		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		int cropWidth = srcWidth;
		int cropHeight = srcHeight;
		if(1.0f * srcWidth / srcHeight < ratio){
			double scaledWidth = srcWidth;
			cropHeight = (int)(scaledWidth / ratio);
		}else{
			double scaledHeight = srcHeight;
			cropWidth = (int)(scaledHeight * ratio);
		}
		int x = (srcWidth - cropWidth) / 2;
		int y = (srcHeight - cropHeight) / 2;
		
		float scale = scaleSize / (float)(cropWidth > cropHeight ? cropWidth : cropHeight);
		if (scale > 1) {
			scale = 1;
		}
		Matrix matrix = new Matrix(); 
		matrix.postScale(scale, scale); 
		matrix.postRotate(degrees,cropWidth / 2,cropHeight / 2); 
		Bitmap bitmap = Bitmap.createBitmap(source, x, y, cropWidth, cropHeight, matrix, true); 
		bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		return bitmap;
	}

	/**
	 * True when either the GPS or the network provider is enabled.
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gps || network;
	}

	/**
	 * ColorStateList uses the first state set the current state matches, so order matters. Pressed
	 * and enabled gives pressed; enabled and focused gives transparent; enabled gives normal;
	 * focused but disabled and window-focused give transparent; anything else gives normal.
	 */
	public static ColorStateList buildTwoColorStateList(int normal, int pressed) {
		int[] colors = new int[] { pressed, Color.TRANSPARENT, normal, Color.TRANSPARENT, Color.TRANSPARENT, normal };
		int[][] states = new int[6][];
		states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
		states[1] = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
		states[2] = new int[] { android.R.attr.state_enabled };
		states[3] = new int[] { android.R.attr.state_focused };
		states[4] = new int[] { android.R.attr.state_window_focused };
		states[5] = new int[] {};
		ColorStateList colorList = new ColorStateList(states, colors);
		return colorList;
	}

	/**
	 * True only when an active network exists and its type is Wi-Fi.
	 */
	public static boolean isWifiNetwork(Context context) {
		if (context == null) {
			return false;
		}

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo nwi = connectivity.getActiveNetworkInfo();
		if (nwi != null) {
			if (nwi.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same six-entry order as buildTwoColorStateList, with the focused and windowFocused colors in
	 * place of transparent.
	 */
	public static ColorStateList buildFourColorStateList(int normal, int pressed, int focused, int windowFocused) {
		int[] colors = new int[] { pressed, focused, normal, focused, windowFocused, normal };
		int[][] states = new int[6][];
		states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
		states[1] = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
		states[2] = new int[] { android.R.attr.state_enabled };
		states[3] = new int[] { android.R.attr.state_focused };
		states[4] = new int[] { android.R.attr.state_window_focused };
		states[5] = new int[] {};
		ColorStateList colorList = new ColorStateList(states, colors);
		return colorList;
	}

	/**
	 * Both checks must pass: a network id other than -1, and an SSID other than the "<unknown
	 * ssid>" placeholder that is reported when the name cannot be read.
	 */
	public static boolean hasWifiConnection(WifiManager wifiManager){
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			int networkId = wifiInfo.getNetworkId();
			if (networkId != -1) {
				String ssid = wifiInfo.getSSID();
				if ((!"<unknown ssid>".equals(ssid))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Seconds since the epoch, raised until the value has not been handed out before. With {100,
	 * 101} used and a clock reading of 100, the result is 102. Results can therefore run ahead of
	 * the clock, and each call adds one entry to the list.
	 */
	public static long generateUniqueTimestamp(){
		long timestamp = new Date().getTime() / 1000;
		boolean duplicated;
		do{
			duplicated = false;
			Iterator<Long> iter = usedTimestamps.iterator();
			while (iter.hasNext()) {
				Long value = iter.next();
				if (value == timestamp) {
					duplicated = true;
					timestamp++;
					break;
				}
			}
		}while(duplicated == true);
		usedTimestamps.add(timestamp);
		return timestamp;
	}

	public static String escapeXml(String src) {
		if (src == null) {
			return "";
		}
		// "&" must be replaced first. Otherwise the "&" in the entities added by the later
		// replacements would be escaped again, turning "<" into "&amp;lt;". A null input gives "".
		String dst = new String(src);
		dst = dst.replace("&", "&amp;");
		dst = dst.replace("<", "&lt;");
		dst = dst.replace(">", "&gt;");
		// Quotes and apostrophes are escaped too, so the result also fits inside attribute values.
		dst = dst.replace("'", "&apos;");
		dst = dst.replace("\"", "&quot;");
		return dst;
	}

	/**
	 * Decodes twice: the first pass reads bounds only and the second decodes for real. Both the
	 * requested ratio and the image's ratio are normalized to short side over long side, so they
	 * are at most 1.
	 */
	public static Bitmap decodeBitmapFromBytes(byte[] data, double ratio, int edge, float alloc){
		if (ratio > 1) {
			ratio = 1 / ratio;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int bmpWidth = options.outWidth;
		int bmpHeight = options.outHeight;

		int maxSize = bmpWidth > bmpHeight ? bmpWidth : bmpHeight;
		double bitmapRatio = 1.0 * bmpWidth / bmpHeight;
		if (bitmapRatio > 1.0) {
			bitmapRatio = 1 / bitmapRatio;
		}
		// When the requested ratio is squarer than the image, sampling goes by the short side,
		// unless the estimated size at that sample exceeds alloc times max heap. For 4000x1000
		// with ratio 0.5 and edge 500: 0.25 is below 0.5, so the short side 1000 gives sample 2,
		// and 2000*500*4 is 4,000,000. A 256 MB heap with alloc 0.1 allows about 26.8 million, so
		// the short side is kept; otherwise the long side would give 8.
		if (ratio > bitmapRatio) {
			maxSize = bmpWidth > bmpHeight ? bmpHeight : bmpWidth;
			int sampleSize = maxSize / edge;
			sampleSize = sampleSize == 0 ? 1 : sampleSize;
			if (bmpWidth / sampleSize * (bmpHeight / sampleSize) * 4 > Runtime.getRuntime().maxMemory() * alloc) {
				maxSize = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
			}
		}
		// No sampling while the chosen side is at most edge; otherwise the integer quotient is
		// used, so 1500 over 1024 gives 1 and decodes at full size. BitmapFactory uses a power of
		// two at or below the requested inSampleSize.
		if (maxSize > edge) {
			int sampleSize = maxSize / edge;
			options.inSampleSize = sampleSize;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * MD5 of the string's default-charset bytes. Null on any exception, including a null src.
	 */
	public static byte[] md5Bytes(String src){
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(src.getBytes());
			byte md5bytes[] = md5.digest();
			return md5bytes;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Samples by the long side over edge: 3000x2000 with edge 1000 gives 3. Null data or an edge
	 * of 0 gives null.
	 */
	public static Bitmap decodeBitmapFromBytesSized(byte[] data, int edge){
		if(data == null || edge == 0){
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int bmpWidth = options.outWidth;
		int bmpHeight = options.outHeight;

		int maxSize = bmpWidth > bmpHeight ? bmpWidth : bmpHeight;
		if (maxSize > edge) {
			int sampleSize = maxSize / edge;
			options.inSampleSize = sampleSize;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Writes the high nibble, then the low one: 0xA5 gives "a5". The builder is presized to two
	 * characters per byte.
	 */
	public static String bytesToHexTable(byte[] bytes){
		StringBuilder digest = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			digest.append(hexDigits[(bytes[i] & 0xF0) >>> 4]);
			digest.append(hexDigits[bytes[i] & 0x0F]);
		}
		return digest.toString();
	}

	/**
	 * Same sampling as decodeBitmapFromBytesSized. For JPEG or unknown MIME types the bitmap is
	 * then rotated by its EXIF angle into a new, unfiltered bitmap.
	 */
	public static Bitmap decodeBitmapFromFile(String path, int edge){
		if(path == null || edge == 0){
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeFile(path, options);
		int bmpWidth = options.outWidth;
		int bmpHeight = options.outHeight;

		int maxSize = bmpWidth > bmpHeight ? bmpWidth : bmpHeight;
		if (maxSize > edge) {
			int sampleSize = maxSize / edge;
			options.inSampleSize = sampleSize;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		String mimeType = options.outMimeType;
		if(mimeType == null || mimeType.equals("image/jpeg")){
			int rotation = readExifRotation(path);
			if (rotation != 0 && bitmap != null) {
				Matrix matrix = new Matrix();
				matrix.setRotate(rotation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			}
		}
		return bitmap;
	}

	/**
	 * 32 lowercase hex characters, or "" on any failure.
	 */
	public static String md5Hex(String src){
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(src.getBytes());
			byte md5bytes[] = md5.digest();
			return ViewUtils.bytesToHexTable(md5bytes);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The caller's options (sample size, config) are used as given, and EXIF rotation is applied
	 * only for JPEG or unknown MIME types.
	 */
	public static Bitmap decodeFileRotated(String path, BitmapFactory.Options options){
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		String mimeType = options.outMimeType;
		if(mimeType == null || mimeType.equals("image/jpeg")){
			int rotation = readExifRotation(path);
			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate(rotation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			}
		}
		return bitmap;
	}

	/**
	 * On any thread whose id is not 1, the dialog is built on the main looper through a Handler;
	 * otherwise it is built right here. It has an empty title, the text, and one negative OK
	 * button with no listener. context must still be usable when the posted runnable runs.
	 */
	public static void showAlertDialog(final Context context, final String text) {
		if (Thread.currentThread().getId() != 1) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog dialog = new AlertDialog(context);
					dialog.setText("", text);
					dialog.setNegativeButton(context.getString(R.string.ok), null);
					dialog.show();
				}
			});
		} else {
			AlertDialog dialog = new AlertDialog(context);
			dialog.setText("", text);
			dialog.setNegativeButton(context.getString(R.string.ok), null);
			dialog.show();
		}
	}

	/**
	 * With exchangeHeightWidth false this is a plain decodeFile. Otherwise EXIF rotation is
	 * applied, the unrotated bitmap is recycled, and for 90 or 270 degrees outWidth and outHeight
	 * are swapped. Callers then read the upright size even from a bounds-only decode: 4000x3000
	 * rotated 90 reports 3000x4000.
	 */
	public static Bitmap decodeFileWithOrientation(String path, BitmapFactory.Options options, boolean exchangeHeightWidth){
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if(exchangeHeightWidth){
			String mimeType = options.outMimeType;
			if(mimeType == null || mimeType.equals("image/jpeg")){
				int rotation = readExifRotation(path);
				if (rotation != 0) {
					if (bitmap != null) {
						Matrix matrix = new Matrix();
						matrix.setRotate(rotation);
						Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
						bitmap.recycle();
						bitmap = rotatedBitmap;
					}
					if(rotation % 180 != 0){
						int swap = options.outWidth;
						options.outWidth = options.outHeight;
						options.outHeight = swap;
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * -1 means no drawable for that state. StateListDrawable uses the first match, so states go
	 * from most specific to least: pressed and enabled, then enabled, then the default.
	 */
	public static StateListDrawable createTwoStateDrawable(Context context, int normalResId, int pressedResId){
		StateListDrawable listDrawable = new StateListDrawable();
		Drawable normal = null;
		Drawable pressed = null;
		if(normalResId != -1){
			normal = context.getResources().getDrawable(normalResId);
		}
		if(pressedResId != -1){
			pressed = context.getResources().getDrawable(pressedResId);
		}
		listDrawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressed);
		listDrawable.addState(new int[] { android.R.attr.state_enabled }, normal);
		listDrawable.addState(new int[] {}, normal);
		return listDrawable;
	}

	/**
	 * File version of decodeBitmapFromBytes with the same ratio and memory rule, decoding with
	 * ARGB_8888 preferred.
	 */
	public static Bitmap decodeFileScaled(String path, double ratio, int edge, float alloc) {
		if (ratio > 1) {
			ratio = 1 / ratio;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeFile(path, options);
		int bmpWidth = options.outWidth;
		int bmpHeight = options.outHeight;

		int maxSize = bmpWidth > bmpHeight ? bmpWidth : bmpHeight;
		double bitmapRatio = 1.0 * bmpWidth / bmpHeight;
		if (bitmapRatio > 1.0) {
			bitmapRatio = 1 / bitmapRatio;
		}
		if (ratio > bitmapRatio) {
			maxSize = bmpWidth > bmpHeight ? bmpHeight : bmpWidth;
			int sampleSize = maxSize / edge;
			sampleSize = sampleSize == 0 ? 1 : sampleSize;
			if (bmpWidth / sampleSize * (bmpHeight / sampleSize) * 4 > Runtime.getRuntime().maxMemory() * alloc) {
				maxSize = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
			}
		}
		if (maxSize > edge) {
			int sampleSize = maxSize / edge;
			options.inSampleSize = sampleSize;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * A resource id of -1 leaves that state's drawable null. The six entries follow the same order
	 * as buildFourColorStateList.
	 */
	public static StateListDrawable createFourStateDrawable(Context context, int normalResId, int pressedResId, int focusedResId,
			int windowFocusedResId) {
		StateListDrawable listDrawable = new StateListDrawable();
		Drawable normal = null;
		Drawable pressed = null;
		Drawable focused = null;
		Drawable windowFocused = null;
		if(normalResId != -1){
			normal = context.getResources().getDrawable(normalResId);
		}
		if(pressedResId != -1){
			pressed = context.getResources().getDrawable(pressedResId);
		}
		if(focusedResId != -1){
			focused = context.getResources().getDrawable(focusedResId);
		}
		if(windowFocusedResId != -1){
			windowFocused = context.getResources().getDrawable(windowFocusedResId);
		}
		listDrawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressed);
		listDrawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, focused);
		listDrawable.addState(new int[] { android.R.attr.state_enabled }, normal);
		listDrawable.addState(new int[] { android.R.attr.state_focused }, focused);
		listDrawable.addState(new int[] { android.R.attr.state_window_focused }, windowFocused);
		listDrawable.addState(new int[] {}, normal);
		return listDrawable;
	}

	/**
	 * Samples like decodeFileScaled, but the real decode uses RGB_565 (two bytes per pixel, no
	 * alpha). The result is rotated by the degrees argument, not by EXIF.
	 */
	public static Bitmap decodeFileRotatedScaled(String path, double ratio, int edge, int degrees, float alloc){
		if (ratio > 1) {
			ratio = 1 / ratio;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeFile(path, options);
		int bmpWidth = options.outWidth;
		int bmpHeight = options.outHeight;

		int maxSize = bmpWidth > bmpHeight ? bmpWidth : bmpHeight;
		double bitmapRatio = 1.0 * bmpWidth / bmpHeight;
		if (bitmapRatio > 1.0) {
			bitmapRatio = 1 / bitmapRatio;
		}
		if (ratio > bitmapRatio) {
			maxSize = bmpWidth > bmpHeight ? bmpHeight : bmpWidth;
			int sampleSize = maxSize / edge;
			sampleSize = sampleSize == 0 ? 1 : sampleSize;
			if (bmpWidth / sampleSize * (bmpHeight / sampleSize) * 4 > Runtime.getRuntime().maxMemory() * alloc) {
				maxSize = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
			}
		}
		if (maxSize > edge) {
			int sampleSize = maxSize / edge;
			options.inSampleSize = sampleSize;
		}
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}

	/**
	 * Three states, first match wins: pressed and enabled, enabled, and the default.
	 */
	public static StateListDrawable createSelector(Context context, Drawable normal, Drawable pressed){
		StateListDrawable listDrawable = new StateListDrawable();
		listDrawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressed);
		listDrawable.addState(new int[] { android.R.attr.state_enabled }, normal);
		listDrawable.addState(new int[] {}, normal);
		return listDrawable;
	}

	/**
	 * A missing path or a plain file returns at once. Each child directory is emptied by recursion
	 * and then deleted by this loop. Failed deletes are ignored.
	 */
	public static void deleteDirectory(String directory) throws IOException {
		File file = new File(directory);  
		if (!file.exists()) {
			return;
		}
		if (!file.isDirectory()) {
			return;
		}
		if (file.listFiles().length == 0) {
			file.delete();
			return;
		}else{
			File[] children = file.listFiles();
			int length = file.listFiles().length;
			for (int i = 0; i < length; i++) {
				if (children[i].isDirectory()) {
					deleteDirectory(children[i].getAbsolutePath());
				}
				children[i].delete();
			}
		}
	}

	/**
	 * Null drawables add no state. With normal null there is no catch-all entry, so states that
	 * match nothing draw nothing.
	 */
	public static StateListDrawable createStateListDrawable(Context context, Drawable normal, Drawable pressed, Drawable focused, Drawable windowFocused) {
		StateListDrawable listDrawable = new StateListDrawable();
		if(pressed != null)
			listDrawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressed);
		if(focused != null)
			listDrawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, focused);
		if(normal != null)
			listDrawable.addState(new int[] { android.R.attr.state_enabled }, normal);
		if(focused != null)
			listDrawable.addState(new int[]{android.R.attr.state_focused}, focused);
		if (windowFocused != null) 
			listDrawable.addState(new int[]{android.R.attr.state_window_focused},windowFocused);
		if(normal != null)
			listDrawable.addState(new int[] {}, normal);
		return listDrawable;
	}

	/**
	 * Moves father's children into dirName, creating it if needed and recursing into
	 * subdirectories. A same-named target is deleted first. deleteDirectory(father) runs
	 * afterwards. A missing or empty father does nothing, and exceptions are rethrown as they are.
	 */
	public static void moveDirectory(String father, String dirName) throws Exception{
		try {
			File directory = new File(father);
			if (!directory.exists() || !directory.isDirectory()) return;
			File[] files = directory.listFiles();
			if (files == null || files.length < 1) return;
			File file = new File(dirName);
			if (!file.exists()) {
				file.mkdirs();
			}
			LogFile.printString("fileMove==");
			for (int i = 0; i < files.length; i++){
				if(files[i].isDirectory()){
					moveDirectory(files[i].getPath(), dirName + File.separator + files[i].getName());
					files[i].delete();
				}
				File target = new File(file.getPath() + File.separator + files[i].getName());
				if (target.exists()) {
					target.delete();
				}
				files[i].renameTo(target);
			}
			deleteDirectory(father);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Same three-state selector as createSelector, without a Context.
	 */
	public static StateListDrawable createSelectorTwo(Drawable normal, Drawable pressed){
		StateListDrawable listDrawable = new StateListDrawable();
		listDrawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressed);
		listDrawable.addState(new int[] { android.R.attr.state_enabled }, normal);
		listDrawable.addState(new int[] {}, normal);
		return listDrawable;
	}

	/**
	 * Short toast on the calling thread.
	 */
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns 0 when package info is unavailable.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		PackageManager pm = context.getPackageManager();
		if (pm != null){
			try {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				if (pi != null) {
					versionCode = pi.versionCode;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return versionCode;
	}

	/**
	 * nonRoot is true, so the whole task goes to the back even when this activity is not the
	 * task's root.
	 */
	public static void moveTaskToBack(Activity activity) {
		activity.moveTaskToBack(true);
	}

	/**
	 * Fetches the url with a GET; maxSize is left to the decoder. Any failure, or a status other
	 * than 200, gives null.
	 */
	public static byte[] loadImageData(String url, int maxSize) {
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			// Connect and read each time out after 15 seconds, and redirects are followed. The
			// finally block closes the stream and disconnects on every path, including the early
			// null return.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setInstanceFollowRedirects(true);
			connection.setDoInput(true);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			is = connection.getInputStream();
			return readStreamBytes(is);
		} catch (Exception e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
