/*
 * Links a WebView page's JavaScript to native code. The constructor installs a WebViewClient that
 * forwards load events to a PageLoadListener, rewrites cookies on each page start, cancels on SSL
 * errors, and turns a special queue URL into a call that makes the page flush its queue. Queued
 * messages handed to fetchQueue are parsed and posted to the MessageHandler on the main thread,
 * and replies return through respond and dispatchToJs as javascript: URLs. evaluate keeps a single
 * pending callback, which finishEvaluation completes either with a result or, after a 1000 ms
 * timeout, with null.
 */
package com.dorrodex.webpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrodex.bluecarkey.LogFile;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBridge {

	/**
	 * Name of the page-side global whose setValue the script built by evaluate calls.
	 */
	public static final String JS_OBJECT_NAME="wst";
	private static final String TAG = "JavascriptWebViewBridge";
	private static final String SCHEME = "wvjbscheme"; 
	private static final String QUEUE_MESSAGE_HOST = "__WVJB_QUEUE_MESSAGE__"; 
	
	private Context context;
	private WebView webView;
	/**
	 * Bound to the main looper, so message handling and evaluation callbacks run on the main
	 * thread whatever thread calls fetchQueue or finishEvaluation.
	 */
	private Handler handler=new Handler(Looper.getMainLooper());
	/**
	 * Only one evaluation can be pending; each evaluate call replaces this callback.
	 */
	private ResultCallback pendingCallback=null;
	private Runnable timeoutRunnable=new Runnable() {
		@Override
		public void run() {
			finishEvaluation(null);
		}
	};
	private MessageHandler messageHandler;
	private PageLoadListener pageListener;
	
	public interface MessageHandler {
		public void handle(String handlerName,JSONObject message,String callbackId);
	}

	public interface ResultCallback {
		public void onResult(String result);
	}
	
	public interface PageLoadListener {
		public void onPageFinished(String url);
		public void onTitleChanged(String title);
		public void onPageStarted(String url);
		public void onReceivedError(String failingUrl);
	}
	
	public WebViewBridge(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
		this.webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.i(TAG, "onPageFinished " + url);
				if(pageListener!=null){
					pageListener.onPageFinished(url);
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Reads the stored cookie for the URL and writes it back with cookies enabled,
				// then syncs; third-party cookies are allowed from Lollipop onward.
				CookieSyncManager.createInstance(WebViewBridge.this.context);
				CookieManager cookieManager = CookieManager.getInstance();
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
					cookieManager.setAcceptThirdPartyCookies(WebViewBridge.this.webView, true);
				}
				String oldCookie = cookieManager.getCookie(url);
				cookieManager.setAcceptCookie(true);
				cookieManager.setCookie(url, oldCookie);
				CookieSyncManager.getInstance().sync();

				Log.i(TAG, "onPageStarted " + url);
				if(pageListener!=null){
					pageListener.onPageStarted(url);
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError (WebView view, int errorCode,
					String description, String failingUrl){
				LogFile.logDebug("dbg","onReceivedError:"+failingUrl);
				if(pageListener!=null){
					pageListener.onReceivedError(failingUrl);
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.i(TAG, "onReceivedSslError");
				// Cancelling stops the load for every SSL error, and no listener is told.
				handler.cancel();
			}

			@SuppressLint("NewApi") 
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,	String url) {
				return super.shouldInterceptRequest(view, url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "shouldOverrideUrlLoading " + url);
				if (url.startsWith(SCHEME + "://" +QUEUE_MESSAGE_HOST)){
					// Instead of navigating, asks the page to run its _fetchQueue; returning true
					// keeps the WebView from loading the signal URL.
					view.loadUrl("javascript: PocoWebViewJavascriptBridge._fetchQueue();");
					return true;
				} else if (!url.startsWith("http") && !url.startsWith("https")
						&& !url.startsWith("ftp")) {
					// Schemes other than http and ftp, such as tel: or mailto:, go to an
					// ACTION_VIEW intent. A failure to start one is ignored, and true is still
					// returned so the WebView does not try to load it.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						context.startActivity(intent);
					} catch (Exception e) {
					}
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}
		});
	}

	/**
	 * Returns null when the text is not a valid JSON array.
	 */
	private JSONArray parseJsonArray(String messageQueueString){
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(messageQueueString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	private void dispatchToJs(JSONObject message) {
		// Escaping lets the JSON sit inside a single-quoted JS string in the URL; for example,
		// it's becomes it\'s, and a newline becomes \n.
		final String messageJSON = message.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("\f", "\\f");
		final String js = String.format("javascript:PocoWebViewJavascriptBridge._handleMessageFromObjC('%s');", messageJSON);
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(webView!=null){
					webView.loadUrl(js);
				}
			}
		});
	}

	/**
	 * Builds {"responseId": id, "responseData": {"code": errorMsg, ...entries}}; the entries go in
	 * after code, so a "code" key in responseData replaces errorMsg.
	 */
	public void respond(String responseId,
							   String errorMsg,
							   HashMap<String, Object> responseData) {
		try {
			JSONObject responseDataJson = new JSONObject();
			responseDataJson.put("code", errorMsg);
			if(responseData!=null){
				Set<Map.Entry<String, Object>> entrys=responseData.entrySet();
				for(Map.Entry<String, Object> entry:entrys){
					responseDataJson.put(entry.getKey(), entry.getValue());
				}
			}
			JSONObject responseJson = new JSONObject();

			responseJson.put("responseId", responseId);
			responseJson.put("responseData", responseDataJson);
			dispatchToJs(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * After this call, dispatches and evaluations load nothing and page events are no longer
	 * forwarded, although the WebViewClient stays installed.
	 */
	public void release(){
		this.webView=null;
		this.pageListener=null;
	}
	
	public void fetchQueue(String messageQueueString) throws JSONException {
		Log.i(TAG, "fetchQueue" + messageQueueString);

		JSONArray messages = parseJsonArray(messageQueueString);
		// Each message needs callbackId, handlerName and data. A missing one throws JSONException
		// out of this method, while messages before it have already been posted.
		for (int i = 0; i < messages.length(); i++) {
			JSONObject msg = (JSONObject) messages.get(i);
			final String callbackId = msg.getString("callbackId");
			final String handlerName = msg.getString("handlerName");
			final JSONObject data = msg.getJSONObject("data");
			if (messageHandler != null && handlerName != null) {
				// Posting defers handle to the main thread, so it runs after fetchQueue returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						messageHandler.handle(handlerName, data, callbackId);
					}
				});
			}
		}
	}
	
	public void evaluate(String func,ResultCallback callback){
		pendingCallback=callback;
		// Wraps func in a try/catch function and appends "" to get a string; a JS exception yields
		// ''. Example: func "document.title" calls setValue(document.title+"").
		String js="javascript:window."+JS_OBJECT_NAME
				+".setValue((function(){try{return "+func+"+\"\";}catch(js_eval_err){return '';}})());";
		if(webView!=null){
			webView.loadUrl(js);
		}
		// An earlier evaluation's timeout would otherwise end this one early.
		handler.removeCallbacks(timeoutRunnable);
		// If no result arrives within 1000 ms, timeoutRunnable delivers null.
		handler.postDelayed(timeoutRunnable,1000);
	}
	
	public void setMessageHandler(MessageHandler handler){
		this.messageHandler=handler;
	}
	
	public void setPageListener(PageLoadListener listener){
		this.pageListener=listener;
	}
	
	/**
	 * The callback fires at most once and is then cleared, so a result arriving after the timeout
	 * finds no pending callback and is dropped.
	 */
	public void finishEvaluation(final String result){
		handler.post(new Runnable(){
			
			@Override
			public void run() {
				handler.removeCallbacks(timeoutRunnable);
				if(pendingCallback!=null){
					pendingCallback.onResult(result);
					pendingCallback=null;
				}
			}});
	}
}
