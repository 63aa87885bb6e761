/*
 * Main activity: it styles the window, starts crash reporting and logging, requests the required
 * permissions, and only then builds MainLayout as its content. Until that page exists, lifecycle,
 * key, back and result callbacks check for null and fall back to the default handling. After that
 * they are forwarded to the page. A refused permission shows a dialog whose single button closes
 * the activity.
 */
package com.dorrodex.bluecarkey;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import android.support.annotation.NonNull;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.imagecache.ImageCache;
import com.dorrodex.framework.Page;
import com.dorrodex.permissions.PermissionRequest;
import com.dorrodex.utils.ViewUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class BlueCarKey extends Activity{
    /**
     * This guard is process-wide and shared with BlueCarKeyApplication, which calls initConfig
     * first. Later calls from the activity therefore return at once.
     */
    private static boolean cacheInitialized = false;
    private boolean started;

    private String[] requiredPermissions = new String[]{Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.VIBRATE};

    private Page mainPage = null;
    public static void initConfig(Context context){
        if(cacheInitialized){
            return;
        }
        // The flag is set before loading, so a failed load is reported once and not attempted
        // again in this process.
        cacheInitialized = true;
        File imageCacheDir = context.getDir("imagecache", Context.MODE_PRIVATE);
        ImageCache.setDefaultDir(imageCacheDir.getAbsolutePath());
        // 500*1024*1024 is 524,288,000 bytes, a 500 MiB ceiling for the image cache.
        ImageCache.setDefaultMaxSize(500*1024*1024);
        try {
            ConfigStore.load(context);
        }catch (Exception e){
            Toast.makeText(context,"读取配置文件失败！",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * This runs from the permission callback. If onStart has already passed, the new page would
     * miss it, so started triggers the page's onStart by hand.
     */
    private void showMainPage() {
        initConfig(this);
        mainPage = new MainLayout(this);
        setContentView((View) mainPage);
        if(started) {
            mainPage.onStart();
        }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        // The page gets the result first; only a false return lets the activity's default handling
        // run.
        if(mainPage!=null && !mainPage.onActivityResult(requestCode,resultCode,data))
            super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onBackPressed(){
        if(mainPage==null || !mainPage.handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before any content is set, and showMainPage sets the content
        // later.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(0xFF020A12);
                getWindow().setNavigationBarColor(0xFFFFFFFF);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        CrashReport.initCrashReport(getApplicationContext(),"YOUR_BUGLY_APP_ID",false);
        // Cleared so that showMainPage does not start the page before the activity itself has
        // started.
        started = false;
        AppLogger.init(this);
        ViewUtils.initScreenMetrics(this);

        new PermissionRequest(this, requiredPermissions, new PermissionRequest.Callback() {
            @Override
            public void onFinished(boolean result) {
                if(result){
                    showMainPage();
                }else {
                    AlertDialog dialog = new AlertDialog(BlueCarKey.this);
                    dialog.setText("权限申请","未开启所需权限,软件无法正常工作");
                    dialog.setCancelableOnTouchOutside(false);
                    dialog.setNegativeButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        }).requestPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mainPage!=null) {
            mainPage.onDestroy();
        }
        AppLogger.writeLog("APP销毁");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("hwq","keyCode:"+keyCode);
        return (mainPage!=null && mainPage.onKeyDown(keyCode,event)) || super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (mainPage!=null && mainPage.onKeyUp(keyCode,event)) || super.onKeyUp(keyCode,event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(mainPage!=null) {
            mainPage.onNewIntent(intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mainPage!=null) {
            mainPage.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest.dispatchResult(requestCode,permissions,grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try{
            super.onRestoreInstanceState(savedInstanceState);
        }catch (Exception e){}
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mainPage!=null){
            mainPage.onResume();
        }
    }

    @Override
    protected void onStart() {
        // Set before the page exists, so a permission grant that arrives later knows onStart has
        // already passed. The page receives onRestart on every start, the first included.
        started = true;
        super.onStart();
        if(mainPage!=null) {
            mainPage.onStart();
            mainPage.onRestart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mainPage!=null) {
            // Every stop also reports onHide to the page.
            mainPage.onStop();
            mainPage.onHide();
        }
    }
}
