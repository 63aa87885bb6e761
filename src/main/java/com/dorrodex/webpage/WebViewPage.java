/*
 * A page that shows a dark title bar, holding a back button and a centered title, above a
 * BrowserWebView that fills the rest. Every constructor builds the same layout through initViews.
 * The title follows the page through the load listener, and back presses and activity results are
 * handed to the web view. onDestroy hides the soft keyboard and releases the web view.
 */
package com.dorrodex.webpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.bluecarkey.LogFile;
import com.dorrodex.bluecarkey.R;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.ViewUtils;

public class WebViewPage extends BasePage {
	private BrowserWebView webView;
	private RelativeLayout titleBar;
	private ImageButton backButton;
	private TextView titleView;
	private Handler handler=new Handler();
	/**
	 * The title comes from onTitleChanged or, once a page finishes, from the web view's getTitle.
	 * Page-start and error events are ignored.
	 */
	private WebViewBridge.PageLoadListener pageListener=new WebViewBridge.PageLoadListener() {
		@Override
		public void onTitleChanged(String title) {
			if(titleView!=null){
				titleView.setText(title);
			}
		}

		@Override
		public void onPageFinished(String url) {
			if(titleView!=null){
				titleView.setText(webView.getTitle());
			}
		}

		@Override
		public void onPageStarted(String url) {
		}

		@Override
		public void onReceivedError(String failingUrl) {
		}
	};
	
	@SuppressLint("JavascriptInterface")
	private void initViews(Context context) {
		LayoutParams webParam=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The top margin equals the title bar height, both scaleByDensity(100), so the web area
		// begins just below the bar.
		webParam.topMargin=ViewUtils.scaleByDensity(100);
		LinearLayout bg=new LinearLayout(context);
		bg.setOrientation(LinearLayout.VERTICAL);
		bg.setBackgroundColor(Color.WHITE);
		this.addView(bg,webParam);
		
		LayoutParams titleParams=new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(100));
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBar=new RelativeLayout(context);
		titleBar.setId(ViewUtils.nextId());
		// A fixed dark color for the title bar, drawn over the white background.
		titleBar.setBackgroundColor(0xFF020A12);
		this.addView(titleBar,titleParams);
		
		LayoutParams backParams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backParams.leftMargin=ViewUtils.scaleByDensity(13);
		backButton=new ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		backButton.setOnClickListener(backClickListener);
		titleBar.addView(backButton,backParams);
		
		LayoutParams titleViewParams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		titleView=new TextView(context);
		titleView.setSingleLine();
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(18);
		titleView.setText("");
		titleView.setGravity(Gravity.CENTER);
		titleBar.addView(titleView,titleViewParams);
		
		LayoutParams ll = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The web view fills bg, so it takes the whole area under the title bar.
		webView=new BrowserWebView(context);
		bg.addView(webView,ll);
		webView.setOnPageLoadListener(pageListener);
	}
	
	public WebViewPage(Context context){
		super(context);
		initViews(context);
	}
	
	public WebViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public WebViewPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void clearState(){
		
	}
	
	@Override
	public boolean handleBackPress() {
		// Returns goBackIfPossible's result; webView is set in every constructor, so it is
		// non-null here.
		return webView.goBackIfPossible();
	}

	@Override
	public void onDestroy() {
		// The cast requires the page to be created with an Activity context.
		ViewUtils.hideSoftKeyboard((Activity) this.getContext());
		super.onDestroy();
		if(this.webView!=null){
			// The web view is released after the base class's onDestroy has run.
			webView.release();
		}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whether the result was handled is decided entirely by the web view.
		return webView.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onInit() {
	}
	
	/**
	 * A tap on the back button calls the Activity's onBackPressed, the same path a hardware back
	 * press takes.
	 */
	private OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v==backButton){
				((Activity) getContext()).onBackPressed();
			}
		}
	};

	public boolean canGoBack(){
		// Reports false when there is no web view.
		return (webView!=null && webView.canGoBack());
	}
	
	public void loadUrl(String url){
		LogFile.printString("loadUrl:"+url);
		if(webView!=null){
			webView.loadUrl(url);
		}
	}
	
	public void setTitle(String title){
		// A title set here is replaced when the next page finishes or its title changes.
		titleView.setText(title);
	}
}
