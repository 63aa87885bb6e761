/*
 * Declares the callbacks a page receives from its host, PageActivity or PageLayout, which forward
 * them only to their top page: the newest overlay, or the main page when no overlay is shown. The
 * boolean callbacks report whether the page consumed the event, and the host falls back to its own
 * handling on false.
 */
package com.dorrodex.framework;

import android.content.Intent;
import android.view.KeyEvent;

import com.dorrodex.framework.module.PluginModule;

/**
 * Interface for creating Pages in a PageLayout or a PageActivity
 */
public interface Page extends PluginModule {


	/**
	 * 
	 * This will be called when BOTH of the following are met by the Page:
	 * 
	 * 1) The Page is set as the top Page
	 * 2) The ParentActivity's onResume() is being called 
	 * 
	 * No need for onResume() to call super.onResume()
	 * 
	 */
	void onResume();

	/**
	 * This will be called when the Back button is pressed.  The Page has the option to handle the back press
	 * and return true, or false to let the default behavior occur.
	 * 
	 * No need for handleBackPress() to call super.handleBackPress()
	 * 
	 * @return true if back press is handled, false to allow default behavior
	 * 
	 */
	boolean handleBackPress();
	
	/**
	 * This will be called when BOTH of the following are met by the Page:
	 * 
	 * 1) The Page is set as the top Page
	 * 2) The ParentActivity's onStart() is being called 
	 * 
	 * No need for onStart() to call super.onStart()
	 * 
	 */
	void onStart();

	/**
	 * No need for onDestroy() to call super.onDestroy()
	 */
	void onDestroy();

	/**
	 * See {@link android.app.Activity#onActivityResult(int, int, Intent)}
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return true if the result was handled
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
	
	
	/**
	 * No need for onNewIntent() to call super.onNewIntent()
	 * 
	 * @param intent
	 */
	void onNewIntent(Intent intent);
	
	
	/**
	 * No need for onRestart() to call super.onRestart()
	 */
	void onRestart();
	/**
	 * No need for onHide() to call super.onHide()
	 */
	void onHide();
	
	/**
	 * No need for onKeyUp() to call super.onKeyUp()
	 * 
	 * @param keyCode
	 * @param event
	 * @return true if the key event was handled
	 */
	boolean onKeyUp(int keyCode, KeyEvent event);
	
	/**
	 * This will be called immediately after the Page is created.
	 * A way of distinguishing onInit() from first-time onResume's.
	 */
	void onInit();
	
	/**
	 * Same signature as android.view.View.onKeyDown, so a View that implements Page already has
	 * View's version unless it overrides it; returning true stops the host from passing the event
	 * on.
	 */
	boolean onKeyDown(int keyCode, KeyEvent event);
	/**
	 * Hosts call this on the page that loses the top, when an overlay covers it or when the host
	 * itself pauses.
	 */
	void onPause();
	/**
	 * Called after onPause when the page is covered or the host stops, and on the modal just
	 * before it is destroyed.
	 */
	void onStop();
}
