/*
 * Keeps the app's persisted settings in static state and round-trips them through an XML file in
 * the private config directory. load parses that file with a pull parser into the shared
 * DeviceSettings, DeviceInfo and device-name map, then loads the build channel. save rebuilds the
 * whole file from the same static objects by string concatenation. Other code reads and changes
 * the static state through the getters and setters between those calls, so an in-memory change is
 * lost unless save runs afterwards. A value survives a restart only if the element name save
 * writes matches one that load looks for.
 */
package com.dorrodex.bluecarkey;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.utils.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 配置存储
 * 包括首次运行标记，上次登录信息，设备备注信息
 */
public class ConfigStore {

    protected static final String CONFIG_FILE_NAME = "config.xml";



    /**
     * Shared login, UI and flag state; getState returns this same instance and load fills it.
     */
    protected static DeviceSettings state = new DeviceSettings();
    /**
     * Settings of the paired key device; load fills it from children of app_info and save writes
     * them back.
     */
    protected static DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Maps a device uid to the user's label; stored in the file as item elements whose first
     * attribute holds the uid.
     */
    protected static HashMap<String, String> deviceNames = new HashMap<String, String>();
    protected static String flagList = null;
	
    

    public static DeviceSettings getState() {
        return state;
    }

    /**
     * Returns the camera folder on external storage, creating it if absent, or null when storage
     * is not mounted or the folder cannot be created. For one manufacturer a root-level Camera
     * folder is used when it already exists; otherwise the usual DCIM/Camera path is used.
     */
    public static String getCameraDir(){
    	File sdRoot = Environment.getExternalStorageDirectory();
        if (sdRoot == null || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return null;
    	String cameraDir = sdRoot.getAbsolutePath() + "/DCIM/Camera";
    	if(Build.MANUFACTURER!=null && Build.MANUFACTURER.toLowerCase().contains("meizu")){
    		cameraDir = sdRoot.getAbsolutePath() + "/Camera";
    		if(!(new File(cameraDir)).exists())
    			cameraDir = sdRoot.getAbsolutePath() + "/DCIM/Camera";
    	}
        File f = new File(cameraDir);
        if (!f.exists()) {
            if (!f.mkdirs()) {
            	cameraDir = null;
            }
        }
    	return cameraDir;
    }
    
    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
    
    /**
     * Falls back to the uid itself when no label is stored, so the result is non-null whenever uid
     * is; lookupDeviceName instead returns null for an unknown uid.
     */
    public static String getDeviceName(String uid){
    	String devicename = uid;
    	if(deviceNames.containsKey(uid)){
    		devicename = deviceNames.get(uid);
    	}
    	return devicename;
    }
    
    public static String lookupDeviceName(String uid){
    	return deviceNames.get(uid);
    }
   

    public static String getToken() {
        return state.token;
    }

    public static final boolean isFirstRun() {
        return state.firstRun;
    }

    /**
     * Both uid and token must be non-null and non-empty; if either is missing the user counts as
     * logged out.
     */
    public static boolean isLoggedIn() {
        if (state.uid == null || state.uid.length() == 0 || state.token == null || state.token.length() == 0)
            return false;
        return true;
    }

    /**
     * Flags live in one string as colon-terminated keys, e.g. adding tip then help gives
     * tip:help:; a key counts as set when the key plus a colon appears anywhere in that string.
     */
    public static boolean isFlagUnset(String key){
    	key += ":";
    	if(state.flags.indexOf(key)!=-1)
    		return false;
    	return true;
    }
    
    /**
     * Appends the key only once, so calling this again with the same key leaves the string
     * unchanged.
     */
    public static void addFlag(String key){
    	key += ":";
    	if(state.flags.indexOf(key)==-1)
    		state.flags += key;
    }
    
    public static void setDeviceName(String uid, String devicename) {
        deviceNames.put(uid, devicename);
    }

    public static void setToken(String token) {
        state.token = token;
    }

    /**
     * Parses only when the file exists; on a first install the static defaults stay in place, but
     * the channel is still loaded.
     */
    public static void load(Context context) throws Exception {
        String config = context.getDir("config", Context.MODE_PRIVATE).getAbsolutePath();
        File configure = new File(config, CONFIG_FILE_NAME);
        if (configure.exists()) {

            FileInputStream fis = new FileInputStream(configure);
            InputStreamReader isr = new InputStreamReader(fis);
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(isr);
            String key;
            // section remembers the last recognised group element, so each child is routed by the
            // group it sits in; elements seen before any group match no branch.
            String section = "";
            int eventType = xmlParser.getEventType();
            // Visits every parser event once; only START_TAG does work, and every other event just
            // advances.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        key = xmlParser.getName();
                        if (key.equals("login_info") || key.equals("app_info") || key.equals("devicenames"))
                            section = key;
                        if (section.equals("login_info")) {
                            if (key.equals("uid")) {
                                state.uid = xmlParser.nextText();
                            } else if (key.equals("token")) {
                                state.token = xmlParser.nextText();
                            }
                        }
                        if(section.equals("devicenames")){
                        	if(key.equals("item")){
                        		// Takes the first attribute as the uid, which relies on save
                        		// writing name as the only attribute of item.
                        		String devid = xmlParser.getAttributeValue(0);
                        		deviceNames.put(devid, xmlParser.nextText());
                        	}
                        }
                        if (section.equals("app_info")) {
                            // Skips the app_info element itself, because nextText fails on an
                            // element that has child elements.
                            if (!key.equals(section)) {
                                // nextText leaves the parser on the element's end tag, so the
                                // next() at the bottom of the loop moves past it.
                                String val = xmlParser.nextText();
                                if (key.equals("first_run")) {
                                	// Any value other than 0 means first run; save always writes
                                	// 0, so after a save the next load no longer reports a first
                                	// run.
                                	state.firstRun = !val.equals("0");
                                } else if (key.equals("authPassword")) {
                                    deviceInfo.md5Token = val;
                                } else if (key.equals("autoCloseWindow")) {
                                    deviceInfo.autoCloseWindow = val.equals("1");
                                } else if (key.equals("closerSWEnabled")) {
                                    deviceInfo.closerSwitchEnabled = val.equals("1");
                                } else if (key.equals("closerSWPassword")) {
                                    deviceInfo.closerPassword = val;
                                } else if (key.equals("closerSWUnlockSensi")) {
                                    // Integer.parseInt throws on non-numeric text; the exception
                                    // leaves load with fields filled only up to that element and
                                    // skips the channel load at the end.
                                    deviceInfo.closerUnlockSensitivity = Integer.parseInt(val);
                                } else if (key.equals("closerSWLockSensi")) {
                                    deviceInfo.closerLockSensitivity = Integer.parseInt(val);
                                } else if (key.equals("closerSWUnlockEnabled")) {
                                    deviceInfo.closerUnlockEnabled = val.equals("1");
                                } else if (key.equals("closerSWLockEnabled")) {
                                    deviceInfo.closerLockEnabled = val.equals("1");
                                }
                                else if (key.equals("deviceName")) {
                                    deviceInfo.model = val;
                                } else if (key.equals("addr")) {
                                    deviceInfo.serialNumber = val;
                                } else if (key.equals("firmwareVer")) {
                                    // firmwareVer is read into sdkInt, the same field save writes
                                    // under that name.
                                    deviceInfo.sdkInt = Integer.parseInt(val);
                                } else if (key.equals("keyTrunkEnabled")){
                                	deviceInfo.trunkKeyEnabled = val.equals("1");
                                } else if (key.equals("keyPanicEnabled")){
                                	deviceInfo.panicKeyEnabled = val.equals("1");
                                } else if (key.equals("key1Type")) {
                                    deviceInfo.key1Type = Integer.parseInt(val);
                                } else if (key.equals("key2Type")) {
                                    deviceInfo.key2Type = Integer.parseInt(val);
                                } else if (key.equals("key1Action")) {
                                    deviceInfo.key1Action = Integer.parseInt(val);
                                } else if (key.equals("key2Action")) {
                                    deviceInfo.key2Action = Integer.parseInt(val);
                                } else if (key.equals("key1Index")) {
                                    deviceInfo.key1Index = Integer.parseInt(val);
                                } else if (key.equals("key2Index")) {
                                    deviceInfo.key2Index = Integer.parseInt(val);
                                } else if (key.equals("key1Name")) {
                                    deviceInfo.key1Name = val;
                                } else if (key.equals("key2Name")) {
                                    deviceInfo.key2Name = val;
                                }
                                else if (key.equals("shakeType")){
                                	state.shakeType = Integer.parseInt(val);
                                } else if (key.equals("uiLayout")){
                                	state.uiLayout = Integer.parseInt(val);
                                }
                                else if (key.equals("shakeEnabled")) {
                                    state.shakeEnabled = val.equals("1");
                                } else if (key.equals("lockunlocksound")){
                                	state.lockSoundEnabled = val.equals("1");//是否开启门锁开锁提示声
                                } else if (key.equals("actived")){
                                	state.keylessEnabled = val.equals("1");//是否激活蓝牙免钥匙
                                } else if (key.equals("activemsg")){
                                	state.extraInfo = val;//激活信息
                                }
                            }
                        }


                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.START_DOCUMENT:
                    default:
                        break;
                }
                eventType = xmlParser.next();
            }


            isr.close();
            fis.close();

        }
        
        // Runs after parsing, so the channel is set on every load that gets this far, whether or
        // not the file existed.
        AppChannel.loadChannel(context);
    }

    /**
     * Builds the full file from the in-memory state and returns whatever the file write reports;
     * nothing is read first, so an element not written here disappears from the file.
     */
    public static boolean save(Context context) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<config>\n");

        buffer.append("\t<login_info>\n");
        buffer.append("\t\t<uid><![CDATA[" + state.uid + "]]></uid>\n");
        buffer.append("\t\t<token>" + state.token + "</token>\n");
        buffer.append("\t</login_info>\n");
        buffer.append("\t<devicenames>\n");
        Iterator it = deviceNames.entrySet().iterator();
    	while(it.hasNext()){
    		Map.Entry m = (Map.Entry)it.next();
            String uid = (String)m.getKey();
    		String devicename = (String)m.getValue();
    		// The uid goes into the name attribute, which load reads back with
    		// getAttributeValue(0).
    		buffer.append("\t\t<item name=\""+uid+"\"><![CDATA["+devicename+"]]></item>\n");
    	}
    	buffer.append("\t</devicenames>\n");

        buffer.append("\t<app_info>\n");
        // first_run is always written as 0, so saving marks the first run as done.
        buffer.append("\t\t<first_run>0</first_run>\n");
        // app_ver is written to the file, but load has no branch that reads it back.
        buffer.append("\t\t<app_ver>" + ViewUtils.getVersionName(context) + "</app_ver>\n");

        buffer.append("\t\t<autoCloseWindow>" + (deviceInfo.autoCloseWindow ? "1" : "0") + "</autoCloseWindow>\n");
        buffer.append("\t\t<authPassword><![CDATA[" + deviceInfo.md5Token + "]]></authPassword>\n");
        
        buffer.append("\t\t<closerSWEnabled>" + (deviceInfo.closerSwitchEnabled ? "1" : "0") + "</closerSWEnabled>\n");
        buffer.append("\t\t<closerSWUnlockEnabled>" + (deviceInfo.closerUnlockEnabled ? "1" : "0") + "</closerSWUnlockEnabled>\n");
        buffer.append("\t\t<closerSWLockEnabled>" + (deviceInfo.closerLockEnabled ? "1" : "0") + "</closerSWLockEnabled>\n");
        
        buffer.append("\t\t<closerSWUnlockSensi><![CDATA[" + deviceInfo.closerUnlockSensitivity + "]]></closerSWUnlockSensi>\n");
        buffer.append("\t\t<closerSWLockSensi>" + deviceInfo.closerLockSensitivity + "</closerSWLockSensi>\n");
        // The password and key names are HTML-escaped so characters such as < or & keep the file
        // valid XML.
        buffer.append("\t\t<closerSWPassword>" + TextUtils.htmlEncode(String.valueOf(deviceInfo.closerPassword)) + "</closerSWPassword>\n");
        
        
        buffer.append("\t\t<deviceName><![CDATA[" + deviceInfo.model + "]]></deviceName>\n");
        buffer.append("\t\t<addr><![CDATA[" + deviceInfo.serialNumber + "]]></addr>\n");
        buffer.append("\t\t<firmwareVer>" + deviceInfo.sdkInt + "</firmwareVer>\n");
        buffer.append("\t\t<keyPanicEnabled>" + (deviceInfo.panicKeyEnabled ? "1" : "0") + "</keyPanicEnabled>\n");
        buffer.append("\t\t<keyTrunkEnabled>" + (deviceInfo.trunkKeyEnabled ? "1" : "0") + "</keyTrunkEnabled>\n");
        
        buffer.append("\t\t<key1Type>" + deviceInfo.key1Type + "</key1Type>\n");
        buffer.append("\t\t<key1Action>" + deviceInfo.key1Action + "</key1Action>\n");
        buffer.append("\t\t<key1Index>" + deviceInfo.key1Index + "</key1Index>\n");
        buffer.append("\t\t<key1Name>" + TextUtils.htmlEncode(String.valueOf(deviceInfo.key1Name)) + "</key1Name>\n");

        buffer.append("\t\t<key2Type>" + deviceInfo.key2Type + "</key2Type>\n");
        buffer.append("\t\t<key2Action>" + deviceInfo.key2Action + "</key2Action>\n");
        buffer.append("\t\t<key2Index>" + deviceInfo.key2Index + "</key2Index>\n");
        buffer.append("\t\t<key2Name>" + TextUtils.htmlEncode(String.valueOf(deviceInfo.key2Name)) + "</key2Name>\n");
        
        buffer.append("\t\t<shakeEnabled>" + (state.shakeEnabled ? "1" : "0") + "</shakeEnabled>\n");
        buffer.append("\t\t<shakeType>" + state.shakeType + "</shakeType>\n");
        buffer.append("\t\t<uiLayout>" + state.uiLayout + "</uiLayout>\n");
        
        buffer.append("\t\t<lockunlocksound>" + (state.lockSoundEnabled ? "1" : "0") + "</lockunlocksound>\n");
        buffer.append("\t\t<actived>" + (state.keylessEnabled ? "1" : "0") + "</actived>\n");//是否激活蓝牙免钥匙
        buffer.append("\t\t<activemsg><![CDATA[" + state.extraInfo + "]]></activemsg>\n");//激活信息
        buffer.append("\t</app_info>\n");

        buffer.append("</config>");
        buffer.toString().getBytes();
        // Uses the same directory and file name that load reads.
        return ViewUtils.writeStringToFile(context.getDir("config", Context.MODE_PRIVATE).getAbsolutePath() + "/" + CONFIG_FILE_NAME, buffer.toString());
    }


}
