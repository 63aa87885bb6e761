/*
 * Displays a log file as scrollable text under a title bar and lets the user upload it over HTTP
 * or share it through another app. setFile stores the path and fills the text view, and both
 * upload and the long-press share use that stored path. upload shows a dimmed mask with a TipView
 * and runs the POST on a new thread. Progress and the final result are handed back to the UI
 * thread with post, so only the UI thread touches the views.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.HttpHelper;
import com.dorrodex.utils.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class LogPage extends BasePage {
    private ImageButton backButton;

    private RelativeLayout titleBar;
    private TextView uploadButton;
    private ScrollView scrollView;
    private TextView logText;

    private RelativeLayout uploadMask;
    private TipView uploadTip;

    private String filePath;


    /**
     * One listener serves both title-bar buttons and tells them apart by reference identity.
     */
    private OnClickListener clickListener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast assumes the page was built with an Activity context; back navigation is
            // then left to the Activity and its page container.
            if(v==backButton){
                ((Activity)getContext()).onBackPressed();
            }
            else if(v==uploadButton){
                upload();
            }
        }
    };

    public LogPage(Context context) {
        super(context);
        initView(context);
    }
    private void initView(Context context) {
        this.setBackgroundColor(0xffebebeb);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
        titleBar=new RelativeLayout(context);
        // A generated id lets the scroll view and the upload mask be placed BELOW the title bar.
        titleBar.setId(ViewUtils.nextId());
        titleBar.setBackgroundColor(0xff020a12);
        addView(titleBar, params);
        params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView text=new TextView(getContext());
        text.setText("查看日志");
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        text.setTextColor(0xffffffff);
        titleBar.addView(text,params);
        params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin=ViewUtils.scaleToScreenWidth(13);
        backButton=new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal,R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        titleBar.addView(backButton,params);
        params=new LayoutParams(LayoutParams.WRAP_CONTENT,ViewUtils.scaleToScreenWidth(80));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin=ViewUtils.scaleToScreenWidth(30);
        uploadButton=new TextView(getContext());
        uploadButton.setTextColor(0xffffffff);
        uploadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        uploadButton.setGravity(Gravity.CENTER);
        uploadButton.setText("上传");
        uploadButton.setOnClickListener(clickListener);
        // A long press shares the log file through the FileProvider.
        uploadButton.setOnLongClickListener(v -> { shareFile(filePath); return true; });
        titleBar.addView(uploadButton, params);

        params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW,titleBar.getId());
        scrollView=new ScrollView(context);
        addView(scrollView, params);

        FrameLayout.LayoutParams params2=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        params2.topMargin=ViewUtils.scaleToScreenWidth(30);
        logText=new TextView(context);
        scrollView.addView(logText, params2);
        logText.setTextColor(0xff000000);
        logText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);

        // The mask covers only the area below the title bar, so the back button stays usable while
        // an upload runs.
        params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW,titleBar.getId());
        uploadMask=new RelativeLayout(context);
        uploadMask.setBackgroundColor(0x60000000);
        addView(uploadMask, params);
        // A clickable view consumes touches, so the log behind the mask cannot be scrolled or
        // tapped during an upload.
        uploadMask.setClickable(true);

        params=new LayoutParams(ViewUtils.scaleToScreenWidth(240),ViewUtils.scaleToScreenWidth(170));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        uploadTip=new TipView(context);
        uploadMask.addView(uploadTip, params);
        // Hidden until showUploadStatus makes it visible; the upload result handler hides it
        // again.
        uploadMask.setVisibility(GONE);

    }
    /**
     * Sends the file with ACTION_SEND as text/plain, so the user can pick a receiving app.
     */
    private void shareFile(String file){
        Uri fileUrl;
        File file1 = new File(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUrl = FileProvider.getUriForFile(getContext().getApplicationContext(), "com.dorrodex.bluecarkey.fileprovider", file1);
        }
        else{
            fileUrl = Uri.fromFile(file1);
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUrl);
        shareIntent.setType("text/plain");
        // NEW_TASK lets startActivity work even when the context is not an Activity.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(shareIntent);
    }
    /**
     * Called both for the first message and for every progress update; each call makes the mask
     * visible again. It must run on the UI thread.
     */
    private void showUploadStatus(String status){
        uploadMask.setVisibility(VISIBLE);
        uploadTip.setText(status);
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

    /**
     * Returning false means the page does not consume back. MainLayout then pops or dismisses it,
     * or falls back to its double-press exit.
     */
    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onInit() {

    }

    /**
     * filePath is set before the read, so upload and share still use the new path even if reading
     * fails and the old text stays shown.
     */
    public void setFile(String file){
        filePath=file;
        try {
            File file1=new File(file);
            // The buffer is sized from File.length(), and the bytes are decoded with the platform
            // default charset.
            byte []data=new byte[(int)file1.length()];
            FileInputStream fileInputStream=new FileInputStream(file);
            fileInputStream.read(data);
            fileInputStream.close();
            String txt=new String(data);
            logText.setText(txt);
        }
        catch (Exception e){
        }
    }
    /**
     * Does nothing until setFile has supplied a path.
     */
    public void upload(){
        if(filePath==null){
            return;
        }
        showUploadStatus("上传中....");
        // The network request blocks, so it runs on its own thread rather than the UI thread.
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                File f=new File(filePath);
                HttpHelper httpHelper=new HttpHelper();
                final ArrayList<Pair<String,String>>params=new ArrayList<>();
                ArrayList<Pair<String,String>>files=new ArrayList<>();
                // The one upload entry pairs the file's name with its full path; the form-field
                // list stays empty.
                files.add(new Pair<>(f.getName(),filePath));
                final String result=httpHelper.request("https://www.carkey.example/uplog.php","POST",params,files,new HttpHelper.ProgressListener() {
                    @Override
                    public void onProgress(final int total,final int current) {
                        // Progress may be reported off the UI thread, so the text update is posted
                        // to the view.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // 100L makes the product a long, so large files do not overflow
                                // int. Example: total 2048 and current 512 give 51200/2048 = 25,
                                // which shows 25%.
                                showUploadStatus("上传中"+current*100L/total+"%...");
                            }
                        });
                    }

                    @Override
                    public void onStatus(int status, int code) {

                    }
                });
                // Posted after request returns, so the mask is hidden and the toast shown on the
                // UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        uploadMask.setVisibility(GONE);
                        Log.d("AppLog",String.valueOf(result));
                        // A null result or the literal text "false" counts as failure; any other
                        // response counts as success.
                        if(result==null||result.equals("false")){
                            ViewUtils.showToast(getContext(),"上传失败！");
                        }
                        else{
                            ViewUtils.showToast(getContext(),"上传完毕！");
                        }
                    }
                });
            }
        });
        thread.start();
    }
}
