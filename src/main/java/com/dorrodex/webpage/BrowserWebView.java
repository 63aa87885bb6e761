/*
 * The constructor does all the wiring. It turns on JavaScript and DOM storage, creates the
 * WebViewBridge for this view, exposes a JsObject to page scripts and installs a chrome client for
 * titles and file pickers. Page scripts call JsObject, which passes values and message queues on
 * to the bridge. The page listener is held here for title changes and also handed to the bridge. A
 * picker's callback waits in fileCallback between onShowFileChooser and handleActivityResult, so
 * the owning activity must forward its activity results to this view.
 */
package com.dorrodex.webpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONException;

/**
 * WebView with JavaScript on, driven by a WebViewBridge. Page JavaScript reaches the bridge
 * through the object named WebViewBridge.JS_OBJECT_NAME; titles come from the chrome client, and
 * a page's file picker is answered through handleActivityResult.
 */
public class BrowserWebView extends WebView {

	/**
	 * The request code that ties an activity result to this view's file picker.
	 */
	private static final int FILE_CHOOSER_REQUEST = 7301;

	private WebViewBridge bridge;
	private WebViewBridge.PageLoadListener pageListener;
	private ValueCallback<Uri[]> fileCallback;

	/**
	 * The context must be an Activity: the bridge and the file picker both use it as one.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
	public BrowserWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		bridge = new WebViewBridge(context, this);
		addJavascriptInterface(new JsObject(), WebViewBridge.JS_OBJECT_NAME);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (pageListener != null) {
					// The listener stays null until setOnPageLoadListener runs, and release sets
					// it back to null.
					pageListener.onTitleChanged(title);
				}
			}

			@SuppressLint("NewApi")
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Only one picker at a time: an unanswered one is cancelled.
				if (fileCallback != null) {
					// Passing null tells the WebView that the earlier picker ended with no files
					// chosen.
					fileCallback.onReceiveValue(null);
				}
				fileCallback = filePathCallback;
				// A context that is not an Activity, or no app to handle the picker intent, both
				// end up in the catch below.
				try {
					((Activity) getContext()).startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
				} catch (Exception e) {
					// No picker could be started; false tells the WebView the callback is unused.
					fileCallback = null;
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * Methods page JavaScript calls on window[JS_OBJECT_NAME]. They run on a WebView thread; the
	 * bridge hands their results to the main thread.
	 */
	private class JsObject {
		@JavascriptInterface
		public void setValue(String value) {
			bridge.finishEvaluation(value);
		}

		@JavascriptInterface
		public void fetchQueue(String messageQueueString) {
			try {
				bridge.fetchQueue(messageQueueString);
			} catch (JSONException e) {
				// A malformed queue is logged and dropped; nothing is reported back to the page.
				e.printStackTrace();
			}
		}
	}

	public void setOnPageLoadListener(WebViewBridge.PageLoadListener listener) {
		pageListener = listener;
		// The view and the bridge keep the same listener, so passing null silences both.
		bridge.setPageListener(listener);
	}

	/**
	 * Returns true when there was history to go back in.
	 */
	public boolean goBackIfPossible() {
		if (canGoBack()) {
			goBack();
			return true;
		}
		return false;
	}

	/**
	 * Detaches the bridge and destroys the WebView; it cannot be used afterwards.
	 */
	public void release() {
		// The bridge is released first. Then loading stops, and the view leaves its parent before
		// destroy runs.
		bridge.release();
		pageListener = null;
		stopLoading();
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		destroy();
	}

	/**
	 * Returns true only for the result of a file picker this view started.
	 */
	@SuppressLint("NewApi")
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != FILE_CHOOSER_REQUEST || fileCallback == null) {
			return false;
		}
		// parseResult turns the result code and intent into the URI array for the page; the
		// callback is then cleared so it is answered only once.
		fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
		fileCallback = null;
		return true;
	}
}
