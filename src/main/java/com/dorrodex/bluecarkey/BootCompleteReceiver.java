/*
 * On each broadcast it receives, whatever the action, it starts BLEService as a foreground service
 * on Android O and later; older versions only log the call.
 */
package com.dorrodex.bluecarkey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("hwq","BootCompleteReceiver onReceive");
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            context.startForegroundService(new Intent(context,BLEService.class));
        }
    }
}
