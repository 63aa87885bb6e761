/*
 * Appends timestamped lines to one text file per day in the log folder under the app cache
 * directory, and starts each new file with device build details. init must run first, because
 * listLogFiles and prepareLogFile build their paths from the stored application context. On each
 * call, writeLog compares the current day with logDate. When the day has changed, it switches
 * files through prepareLogFile, which also deletes old files before creating the new one.
 */
package com.dorrodex.bluecarkey;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppLogger {
    private static Context appContext;
    private static File logFile;
    private static String logDate;

    public static void init(Context context){
        // Keeps the application context rather than the caller's, so the static field does not
        // hold on to an activity.
        appContext = context.getApplicationContext();
        prepareLogFile();
    }

    public static File[] listLogFiles(){
        File dir = new File(appContext.getCacheDir().getAbsolutePath() + "/log");
        return dir.listFiles();
    }

    public static void writeLog(String log){
        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        String date = formatter.format(new Date());
        // logFile is cleared first because prepareLogFile returns at once while a file is still
        // set.
        if (!date.equals(logDate)){
            logFile = null;
            prepareLogFile();
        }
        if (logFile == null)
            return;
        String logLine;
        formatter = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
        date = formatter.format(new Date());
        // Each entry becomes "MM-dd HH:mm:ss: text" followed by CRLF, and any write error is
        // discarded along with the line.
        logLine = date + ": " + log + "\r\n";
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.append(logLine);
        }catch (Exception e){
        }
    }

    private static void prepareLogFile(){
        if (logFile != null)
            return;
        File dir = new File(appContext.getCacheDir().getAbsolutePath() + "/log");
        if (!dir.exists())
            dir.mkdir();

        // keep at most four log files: drop the oldest one
        File[] files = dir.listFiles();
        // With four or more files, only the single oldest by lastModified is deleted, so when
        // today's file is new the folder holds four again after it is created.
        if (files != null && files.length >= 4) {
            File earliest = null;
            long t = 140737488355327L;
            for (int i = 0; i < files.length; i++) {
                long lastModified = files[i].lastModified();
                if (lastModified < t){
                    earliest = files[i];
                    t = lastModified;
                }
            }

            if (earliest != null)
                earliest.delete();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        logDate = formatter.format(new Date());

        String path = dir.getAbsolutePath() + "/" + logDate + ".txt";
        try {
            logFile = new File(path);
            if (!logFile.exists())
                logFile.createNewFile();

            // The header is written only into an empty file, so reopening the same day's file
            // later does not repeat it.
            if (logFile.length() == 0) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("MANUFACTURER：" + Build.MANUFACTURER)
                        .append("\r\nMODEL：" + Build.MODEL)
                        .append("\r\nDEVICE：" + Build.DEVICE)
                        .append("\r\nBOARD：" + Build.BOARD)
                        .append("\r\nSDK_INT：" + Build.VERSION.SDK_INT)
                        .append("\r\nDISPLAY：" + Build.DISPLAY)
                        .append("\r\nRELEASE：" + Build.VERSION.RELEASE)
                        .append("\r\nFINGERPRINT：" + Build.FINGERPRINT)
                        .append("\r\n");

                try (FileWriter writer = new FileWriter(logFile, true)) {
                    writer.append(buffer);
                }
            }
        }catch (Exception e){

        }
    }
}
