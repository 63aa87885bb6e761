/*
 * Declares one callback that receives the view that was clicked.
 */
package com.dorrodex.bluecarkey;

import android.view.View;

public interface ViewClickHandler {
	public void onViewClick(View view);
}
