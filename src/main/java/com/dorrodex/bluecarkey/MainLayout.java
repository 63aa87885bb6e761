/*
 * Acts as the app's root page container: it builds the first screen, routes back presses and
 * links, and controls how the process ends. buildLayers runs from the constructor. It records the
 * static instance, loads ConfigStore, tries to enable hardware acceleration, and then shows either
 * ProvacyPage on first run or the home page, id 3. Back presses go first to a modal page, then to
 * the top page, then to a pop. On the home screen they use a double-press rule that moves the task
 * to the background. onDestroy schedules a delayed process kill gated by the static exiting flag,
 * which the next buildLayers clears.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.framework.Page;
import com.dorrodex.framework.PageLayout;
import com.dorrodex.framework.module.PageModuleManager;
import com.dorrodex.utils.ViewUtils;
import com.dorrodex.webpage.WebViewPage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainLayout extends PageLayout {
    /**
     * Set in buildLayers, so getInstance returns the most recently constructed layout, or null
     * before any exists.
     */
    private static MainLayout instance;
    private HomePage homePage;

    /**
     * True during the 3-second window after the first back press.
     */
    private boolean backPending=false;
    private Handler handler=new Handler();

    /**
     * Static, so it is shared with killProcessTask across instances. buildLayers resets it, which
     * cancels a pending kill if a new layout appears within the delay.
     */
    private static boolean exiting =false;
    /**
     * Static, so the privacy page is skipped for the rest of the process once its cancel-button
     * handler has run.
     */
    private static boolean privacyAccepted=false;

    private EventDispatcher.EventListener emptyListener=new EventDispatcher.EventListener() {
        @Override
        public void onEvent(EventType type, Object[] params) {

        }
    };
    private boolean handleIntent(Intent intent){
        return false;
    }
    public static MainLayout getInstance(){
        return instance;
    }
    public MainLayout(Context context){
        super(context);
        buildLayers(context);
    }
    private Runnable resetBackFlag=new Runnable() {
        public void run() {
            backPending =false;
        }
    };
    /**
     * Checks exiting again when it fires, so a reset in the meantime stops the kill.
     */
    private Runnable killProcessTask=new Runnable() {
        @Override
        public void run() {
            if(exiting){
                Log.d("AppLog","kill process");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };

    private void scheduleKill(){
        // Removing first keeps at most one pending kill; repeated calls just restart the 100 ms
        // delay.
        handler.removeCallbacks(killProcessTask);
        handler.postDelayed(killProcessTask,100);
    }
    private void buildLayers(final Context context) {
        exiting =false;
        instance = this;
        AppLogger.writeLog("APP启动...");
        Activity activity = (Activity) context;
        try {
            ConfigStore.load(context);
            // Hardware acceleration is turned on through reflection, and any failure is ignored.
            // ConfigStore.load shares the same try, so an exception while loading also skips the
            // window flag.
            Field field = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED");
            if (field != null) {
                Method m = Window.class.getMethod("setFlags", int.class, int.class);
                if (m != null) {
                    int flags = field.getInt(null);
                    m.invoke(activity.getWindow(), flags, flags);
                }
            }
        } catch (Exception e) {
        }
        ViewUtils.initScreenMetrics((Activity) context);
        // The privacy page appears only when ConfigStore reports a first run and its cancel
        // handler has not yet run in this process.
        if(ConfigStore.isFirstRun() && privacyAccepted==false) {
            final ProvacyPage privacyPage=new ProvacyPage(context);
            privacyPage.setCancelButton(getResources().getString(R.string.tybjx),new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This handler marks acceptance, saves the config, removes the overlay and
                    // goes on to the home page.
                    privacyAccepted=true;
                    ConfigStore.save(context);
                    removeOverlay(privacyPage);
                    showHome();
                }
            });
            privacyPage.setConfirmButton(getResources().getString(R.string.bty),new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This handler removes the overlay and shows a dialog that cannot be dismissed
                    // by an outside touch; its only button ends the process.
                    removeOverlay(privacyPage);
                    AlertDialog dialog=new AlertDialog(getContext());
                    dialog.setCancelableOnTouchOutside(false);
                    dialog.setText("",getResources().getString(R.string.btyjwf));
                    dialog.setNegativeTextColor(0xffffd05e);
                    dialog.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    dialog.show();
                }
            });
            showPage(privacyPage);
        }
        else{
            showHome();
        }
    }
    @Override
    protected Page createPage(int page, Object args[]) {
        return navigate(page,args);
    }

    /**
     * Example: the first press shows a toast and sets backPending; a second press within 3000 ms
     * calls moveToBackground; after 3000 ms resetBackFlag clears the flag and the cycle restarts.
     */
    public void exitOnSecondPress() {
        if (!backPending) {
            Toast.makeText(getContext(), getResources().getString(R.string.zayc), Toast.LENGTH_SHORT).show();
            backPending = true;
            new Handler().postDelayed(resetBackFlag, 3000);
        }
        else{
            moveToBackground();
        }
    }
    /**
     * The task moves to the back instead of finishing, after config is saved. exiting is set so a
     * later onDestroy kill proceeds.
     */
    public void moveToBackground(){
        exiting=true;
        ConfigStore.save(getContext());
        ((Activity)getContext()).moveTaskToBack(true);
    }
    public void showHome() {
        navigate(3, null);
    }
    public void openUrl(String url){
        if (!url.startsWith("http") && url.contains("www.")) {
            url = "http://" + url;
        }
        // These two domains open in an in-app WebViewPage; any other URL goes to an external
        // ACTION_VIEW handler.
        if (url.contains("keyframework.example") || url.contains("carkey.example")) {
            WebViewPage webViewPage = new WebViewPage(getContext());
            webViewPage.loadUrl(url);
            showPage(webViewPage);
        } else {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // An exception from startActivity, such as no app that can handle the URI, is
            // swallowed.
            try {
                getContext().startActivity(it);
            } catch (Exception e) {
            }
        }
    }
    @Override
    public boolean handleBackPress(){
        // A modal page that does not consume back is dismissed. The method always returns true, so
        // back is never passed on to the Activity.
        if(modalPage!=null){
            if(!modalPage.handleBackPress()){
                dismissModal();
            }
            return true;
        }
        boolean handled=false;
        if(topPage!=null){
            if(!topPage.handleBackPress()){
                handled=false;
            }
            else{
                handled=true;
            }
        }
        else{
            handled=false;
        }
        if(!handled){
            int page=getCurrentPageId();
            // On page 3, the home page, and page 9, an unhandled back press uses the double-press
            // rule instead of popping.
            if(page==3 || page==9) {
                exitOnSecondPress();
            }
            else {
                // Elsewhere, a failed dismissOrPop falls back to the double-press rule.
                if (!dismissOrPop()) {
                    exitOnSecondPress();
                }
            }
        }
        return true;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Listeners are cleared before the kill is scheduled, so none receive events while the
        // process winds down.
        EventDispatcher.clearListeners();
        exiting =true;
        scheduleKill();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        return super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent){
        handleIntent(intent);
    }

    public HomePage getHomePage(){
        return homePage;
    }

    @Override
    public Object invoke(String name,Object... args){
        // Dispatches by method name on this layout through ViewUtils.invokeMethod.
        return ViewUtils.invokeMethod(this,name,args);
    }

    @Override
    protected Page createPageView(int page){
        // Page 3 is built here and kept, so getHomePage returns null until it is first created.
        // Other ids come from PageModuleManager.
        if(page==3){
            homePage=new HomePage(getContext());
            return homePage;
        }
        return PageModuleManager.getPage(page,getContext());
    }
}
