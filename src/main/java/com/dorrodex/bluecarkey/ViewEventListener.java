package com.dorrodex.bluecarkey;

import android.view.View;

/**
 * Receives press and release of a view, and the number of quick taps.
 */
interface ViewEventListener
{
	public void onViewPressed(View view);
	public void onViewReleased(View view);
	public void onTaps(int count);
}
