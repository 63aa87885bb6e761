/*
 * Holds the build channel read from the manifest meta-data and, when it marks a debug build,
 * switches the device-bind URL; loadChannel must run before that URL is read.
 */
package com.dorrodex.bluecarkey;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * APP渠道
 */
public class AppChannel {

	public static String channel = "";   //渠道信息
	
	public static String getChannel(){
		return channel;
	}
	
	public static boolean isDebugChannel(){ //返回当前渠道是否是Debug渠道
		if(channel!=null){
			if(channel.contains("_dev"))
				return true;
		}
		return false;
	}
		
	public static void loadChannel(Context context){
		try{
			// Any failure here, including a missing package entry, leaves channel at its previous
			// value, which starts empty.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if(bundle!=null){
				channel = bundle.getString("MY_CHANNEL_VALUE","");			
			}
			
			//如果是Debug渠道，则修改Url地址
			if(isDebugChannel()){
				AppConstants.URL_DEVICE_BIND = "http://203.0.113.10/iot/device_bind_debug.php";
			}
			
		}catch(Exception _e){
		}
	}
	
}
