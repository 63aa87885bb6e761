/*
 * Settings screen with three tappable rows stacked in a ScrollView under a title bar. Each row
 * sends the user elsewhere: the autostart row to a system settings screen, the battery row to a
 * battery-optimisation screen, and the lock row to a web page. A single listener dispatches all
 * clicks by view identity. The battery row's status text is set from PowerManager once, when the
 * view is built.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.framework.BasePage;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;

public class SettingPage extends BasePage {
    private ImageButton backButton;

    private RelativeLayout titleBar;
    private ScrollView scrollView;
    private LinearLayout itemContainer;
    private ArrowSettingItem autoStartItem;
    private ArrowSettingItem batteryItem;
    private ArrowSettingItem lockItem;
    /**
     * Compares the clicked view against each stored row and button reference.
     */
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v==backButton){
                ((Activity)getContext()).onBackPressed();
            }
            else if(v==lockItem){
                // Opens a fixed web page through ViewUtils.openUrl.
                ViewUtils.openUrl(getContext(),"http://www.carkey.example/teach.php?f=lockapp&from=android");
            }
            else if(v==autoStartItem){
                openAutoStartSettings(getContext());
            }
            else if(v==batteryItem){
                // Tries two battery screens in order, starting each only if ViewUtils finds it
                // resolvable. The general ignore-optimisation list is tried first; if it is found,
                // the method returns before the toast.
                try {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    intent.setData(Uri.parse("package:"+getContext().getPackageName()));
                    if (ViewUtils.isIntentResolvable(getContext(),intent)) {
                        getContext().startActivity(intent);
                        return;
                    }
                    //跳转电池设置界面
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // The second attempt names a settings activity directly by its flattened
                    // component string.
                    ComponentName cn = ComponentName.unflattenFromString("com.android.settings/.Settings$HighPowerApplicationsActivity");
                    intent.setComponent(cn);
                    if (ViewUtils.isIntentResolvable(getContext(),intent)) {
                        getContext().startActivity(intent);
                        return;
                    }
                } catch (Exception e) {
                }
                // Reached when neither intent resolves or either attempt throws.
                ViewUtils.showToast(getContext(),getResources().getString(R.string.ndsjwfzd));
            }
        }
    };

    public SettingPage(Context context) {
        super(context);
        initView(context);
    }
    /**
     * Below Android M, PowerManager has no isIgnoringBatteryOptimizations, so the result stays
     * false.
     */
    private boolean isIgnoringBatteryOptimization() {
        boolean isIgnoring = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager=(PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());
        }
        return isIgnoring;
    }
    private void initView(Context context) {
        this.setBackgroundColor(0xffebebeb);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
        titleBar=new RelativeLayout(context);
        // The generated id lets the scroll view be placed BELOW the title bar.
        titleBar.setId(ViewUtils.nextId());
        titleBar.setBackgroundColor(0xff020a12);
        addView(titleBar, params);
        params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        TextView text=new TextView(getContext());
        text.setText(getResources().getString(R.string.szhtyx));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        text.setTextColor(0xffffffff);
        titleBar.addView(text,params);
        params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(CENTER_VERTICAL);
        params.leftMargin=ViewUtils.scaleToScreenWidth(13);
        backButton=new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal,R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        titleBar.addView(backButton,params);
        params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        params.addRule(BELOW,titleBar.getId());
        scrollView=new ScrollView(context);
        addView(scrollView, params);

        FrameLayout.LayoutParams params3=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        itemContainer=new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(itemContainer,params3);
        LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,ViewUtils.scaleToScreenWidth(110));
        autoStartItem=new ArrowSettingItem(context);
        autoStartItem.setTitle(getResources().getString(R.string.kjzdyx));
        autoStartItem.setOnClickListener(clickListener);
        // The initial message and colour are the "not set" state; refreshBatteryItem may replace
        // them for the battery row only.
        autoStartItem.setMessage(getResources().getString(R.string.qsz));
        autoStartItem.setMessageTextColor(0xff0000ff);
        itemContainer.addView(autoStartItem,params2);

        params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,ViewUtils.scaleToScreenWidth(110));
        batteryItem = new ArrowSettingItem(context);
        batteryItem.setTitle(getResources().getString(R.string.gbdlyh));
        batteryItem.setMessage(getResources().getString(R.string.qsz));
        batteryItem.setMessageTextColor(0xff0000ff);
        batteryItem.setOnClickListener(clickListener);
        itemContainer.addView(batteryItem, params2);


        params2=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,ViewUtils.scaleToScreenWidth(110));
        lockItem=new ArrowSettingItem(context);
        lockItem.setTitle(getResources().getString(R.string.drwjmsd));
        lockItem.setMessage(getResources().getString(R.string.djckjc));
        lockItem.setMessageTextColor(0xff0000ff);
        lockItem.setOnClickListener(clickListener);
        itemContainer.addView(lockItem,params2);

        // Must run after batteryItem is created, because refreshBatteryItem writes to it.
        refreshBatteryItem();
    }
    /**
     * Static and context-based, so it can be called without a page instance. Two manufacturer
     * names, matched exactly and case-sensitively, get a vendor component; every other device gets
     * the app-details screen for this package.
     */
    public static void openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        try {
            // NEW_TASK lets the start work from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.MANUFACTURER.equals("Xiaomi")) {
                ComponentName componentName = new ComponentName("com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity");
                intent.setComponent(componentName);
            }
            else if(Build.MANUFACTURER.equals("Meizu")){
                ComponentName componentName=ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity");
                intent.setComponent(componentName);
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            }
            // If the start throws, the catch block sets the app-details action and package data on
            // the same intent and starts it again.
            context.startActivity(intent);
        } catch (Exception e) {
            //抛出异常就直接打开设置页面
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        }
    }
    /**
     * Only initView calls this, so the row shows the state at the time the page was built. Below
     * Android M the initial message stays.
     */
    private void refreshBatteryItem(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (!isIgnoringBatteryOptimization()) {
                batteryItem.setMessage(getResources().getString(R.string.qsz));
                batteryItem.setMessageTextColor(0xff0000ff);
            } else {
                batteryItem.setMessage(getResources().getString(R.string.ysz));
                batteryItem.setMessageTextColor(0xffff6600);
            }
        }
    }
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean handleBackPress() {
        // Returning false leaves back handling to MainLayout, which pops this page.
        return false;
    }

    @Override
    public void onInit() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
