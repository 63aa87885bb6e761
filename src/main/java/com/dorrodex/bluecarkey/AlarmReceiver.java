/*
 * Logs each broadcast it receives with the receiving process id after initialising the logger,
 * then sends the BLECore.ACTION_BACKGROUND_CONNECT broadcast to any receivers registered for it.
 */
package com.dorrodex.bluecarkey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.init(context);
        AppLogger.writeLog("收到定时广播:"+Process.myPid());
        context.sendBroadcast(new Intent(BLECore.ACTION_BACKGROUND_CONNECT));
    }
}
