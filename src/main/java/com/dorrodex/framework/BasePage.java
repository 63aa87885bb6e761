/*
 * Gives every Page callback an empty body or a false result, so a subclass overrides only what it
 * needs and otherwise behaves as a plain RelativeLayout that a host can add to its containers.
 */
package com.dorrodex.framework;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.dorrodex.utils.ViewUtils;

/**
 * Convenience base class for subclassing a Page that has no support for a PageLayout (for use in a PageActivity)
 * 
 * Can also be used as a plain RelativeLayout if no convenience is needed.
 */
public class BasePage extends RelativeLayout implements Page{

	public BasePage(Context context) {
		super(context);
	}

	public BasePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BasePage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onResume() {
	}

	@Override
	public boolean handleBackPress() {
		// Returning false lets the host go on to dismiss an overlay or pop to the previous page
		// id.
		return false;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onNewIntent(Intent data) {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// This and onKeyDown override RelativeLayout's own key methods, so the View's default key
		// handling never runs for this page.
		return false;
	}

	@Override
	public Object invoke(String methodName, Object... args) {
		// Delegates to ViewUtils.invokeMethod with this page as the target.
		return ViewUtils.invokeMethod(this, methodName, args);
	}

	@Override
	public void onInit() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

}
