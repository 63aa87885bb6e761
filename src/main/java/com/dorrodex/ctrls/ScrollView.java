/*
 * Extends the platform scroll view so that every scroll-position change, after the base class has
 * handled it, is passed on to one optional listener.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView {
	/**
	 * Holds only one listener; a later setter call or a direct assignment replaces it.
	 */
	public OnScrollChangedListener scrollListener;
	
	public static interface OnScrollChangedListener {
		void onScroll(int l, int t, int oldl, int oldt);
	}
	
	public ScrollView(Context context) {
		super(context);
	}
	
	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override 
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) scrollListener.onScroll(l, t, oldl, oldt);
	}
	
	public void setOnScrollChangedListener(OnScrollChangedListener l) {
		scrollListener = l;
	}
}
