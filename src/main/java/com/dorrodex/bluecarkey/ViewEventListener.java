package com.dorrodex.bluecarkey;

import android.view.View;

/**
 * Receives press and release of a view, and a selected index.
 */
interface ViewEventListener
{
	public void onViewPressed(View view);
	public void onViewReleased(View view);
	public void onIndexSelected(int index);
}
