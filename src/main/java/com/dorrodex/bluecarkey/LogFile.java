/*
 * Keeps one in-memory copy of a text log in the static logBuffer, filled from a fixed file under
 * external storage on the first readLog or writeLog call. On that first call, a file over 100 KB
 * is deleted instead of read. Each writeLog appends the entry and a blank line, then rewrites the
 * whole file from the buffer. writeLog and the print methods act only when
 * AppChannel.isDebugChannel() is true; readLog has no such check.
 */
package com.dorrodex.bluecarkey;

import android.util.Log;

import com.dorrodex.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LogFile
{
	private static StringBuffer logBuffer = new StringBuffer();
	/**
	 * Set before the load is tried, so a failed or skipped load is not repeated and later entries
	 * start from an empty buffer.
	 */
	private static boolean logLoaded = false;
	
	public static String readLog()
	{
		String filePath = ViewUtils.getExternalStoragePath()+"/GreenULink/appdata/log.txt";
		if(!logLoaded)
		{
			logLoaded = true;
			
			// File.length() is 0 for a missing file, so a first run takes the read branch, and its
			// failure is caught and ignored.
			if(new File(filePath).length()>100*1024)
			{
				new File(filePath).delete();
			}
			else
			{
				try
				{
					byte buff[] = new byte[1024*10];
					FileInputStream in = new FileInputStream(filePath);
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					
					// Reads in 10 KB chunks until the end, so the whole file is loaded.
					int len;
					while((len = in.read(buff))>0)
					{
						o.write(buff, 0, len);
					}
					
					logBuffer.append(new String(o.toByteArray()));
					
					o.close();
					in.close();
				}
				catch(Exception e){}
			}
		}
		
		return logBuffer.toString();
	}
	
	/**
	 * 这个log文件增加了判断是否是正式版本，正式版本不写log到文本，直接退出方法。
	 */
	public static void writeLog(String s)
	{
		if(!AppChannel.isDebugChannel())return;
		
		if(s==null)
		{
			s = "null";
		}
		
		String filePath = ViewUtils.getExternalStoragePath()+"/GreenULink/appdata/log.txt";
		if(!logLoaded)
		{
			logLoaded = true;
			
			if(new File(filePath).length()>100*1024)
			{
				new File(filePath).delete();
			}
			else
			{
				try
				{
					byte buff[] = new byte[1024*10];
					FileInputStream in = new FileInputStream(filePath);
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					
					int len;
					while((len = in.read(buff))>0)
					{
						o.write(buff, 0, len);
					}
					
					logBuffer.append(new String(o.toByteArray()));
					
					o.close();
					in.close();
				}
				catch(Exception e){}
			}
		}
		
		logBuffer.append(s);
		logBuffer.append("\r\n\r\n");
		
		try(FileOutputStream out = new FileOutputStream(filePath))
		{
			// The whole buffer is written each time, replacing the file; getBytes() here and new
			// String at load both use the platform default charset.
			out.write(logBuffer.toString().getBytes());
		}catch(Exception e){}
	}
	
	public static void printInt(int i)
	{
		if(!AppChannel.isDebugChannel())return;
		
		System.out.println(i);
	}
	
	public static void printObject(Object o)
	{
		if(!AppChannel.isDebugChannel())return;
		
		System.out.println(o);
	}
	
	public static void printString(String s)
	{
		if(!AppChannel.isDebugChannel())return;
		
		if(s==null)
		{
			s = "null";
		}
		
		System.out.println(s);
	}
	
	public static void logDebug(String tag, String s)
	{
		if(!AppChannel.isDebugChannel())return;
		
		if(s==null)
		{
			s = "null";
		}
		
		Log.d(tag, s);
	}
}
