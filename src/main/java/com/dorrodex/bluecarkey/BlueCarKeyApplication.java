/*
 * Loads configuration once per process and tracks whether the app is in the foreground. On each
 * switch it tells the BLE service, through BleServiceClient, whether it now runs in the
 * background. On going to the background it also asks the home page to mark a pending connection.
 */
package com.dorrodex.bluecarkey;

import android.app.Application;
import android.util.Log;

public class BlueCarKeyApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("hwq","Application onCreate");
        BlueCarKey.initConfig(this);
        ForegroundTracker tracker = new ForegroundTracker();
        tracker.register(this, new ForegroundTracker.ForegroundListener() {
            @Override
            public void onForeground() {
                // When isServiceAlive reports false, the call is skipped.
                BleServiceClient client = BleServiceClient.getInstance(getApplicationContext());
                if(client.isServiceAlive()){
                    client.setRunningInBackground(false);
                }
            }

            @Override
            public void onBackground() {
                BleServiceClient client = BleServiceClient.getInstance(getApplicationContext());
                if(client.isServiceAlive()){
                    client.setRunningInBackground(true);
                }
                // MainLayout and its home page may not exist yet, for example before permissions
                // are granted, so both lookups are checked for null.
                if(MainLayout.getInstance()!=null){
                    HomePage homePage = MainLayout.getInstance().getHomePage();
                    if(homePage!=null){
                        homePage.markPendingConnect();
                    }
                }
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d("hwq","Application onTrimMemory:"+level);
        super.onTrimMemory(level);
    }
}
