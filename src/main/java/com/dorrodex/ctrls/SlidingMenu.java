/*
 * Builds a side drawer on a horizontal scroll view: one LinearLayout holds the menu at index 0 and
 * the content after it. Scroll x 0 means open, and x equal to menuOffset means closed, with the
 * content filling the screen. Each scroll change drives scale, alpha and translation effects and,
 * unless ignoreScroll is set, snaps back to the resting position of the current state. Touch
 * release, the open/close/toggle methods and a tap on the shadow overlay all pick a state and
 * scroll to it. Both setMenu and setContent must be called before any scroll, since
 * onScrollChanged uses both views.
 */
package com.dorrodex.ctrls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dorrodex.utils.ViewUtils;

public class SlidingMenu extends HorizontalScrollView {
	private boolean laidOut;
	private ViewGroup menuView;
	private ViewGroup contentView;
	private boolean menuOpen;
	private int menuOffset;
	private LinearLayout container;
	/**
	 * While true, scroll changes are not snapped back; touches and animations set it, and
	 * resetScrollRunnable clears it after a delay.
	 */
	private boolean ignoreScroll;
	private Handler handler = new Handler();
	private int menuMargin;
	private View shadowView;
	/**
	 * Shorter screen side, used as the content width.
	 */
	private int screenWidth;
	private int snapThreshold;

	public SlidingMenu(Context context) {
		this(context, null, 0);
	}
	
	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		container = new LinearLayout(context);
		addView(container);
		
		screenWidth = ViewUtils.getShortSide();
		menuMargin = ViewUtils.scaleToScreenWidth(200);
	}
	
	private boolean touching;
	private boolean slidingEnabled = true;
	/**
	 * The menu is the screen width minus menuMargin wide; e.g. 1080 and 200 give menuOffset 880
	 * and snapThreshold 440. This only edits existing layout params, which the views get when
	 * added to container.
	 */
	private void updateWidths() {
		menuOffset = screenWidth - menuMargin;
		snapThreshold = menuOffset / 2;
		if (menuView != null) {
			ViewGroup.LayoutParams lp = menuView.getLayoutParams();
			lp.width = menuOffset;
		}
		if (contentView != null) {
			ViewGroup.LayoutParams lp = contentView.getLayoutParams();
			lp.width = screenWidth;
		}
	}
	
	private void animateTo(int position) {
		ignoreScroll = true;
		smoothScrollTo(position, 0);
		
		// An earlier pending reset is cancelled first so it cannot end the one-second hold early
		// while the smooth scroll is still running.
		handler.removeCallbacks(resetScrollRunnable);
		handler.postDelayed(resetScrollRunnable, 1000);
	}
	
	public void closeMenu() {
		if (menuOpen) {
			animateTo(menuOffset);
			menuOpen = false;
		}
		
		// Runs even when the menu was already closed.
		shadowView.setVisibility(GONE);
	}
	
	/**
	 * Jumps without animation, so a 100 ms hold before snapping resumes is enough.
	 */
	public void snapClosed() {
		if (menuOpen) {
			ignoreScroll = true;
			scrollTo(menuOffset, 0);
			
			handler.removeCallbacks(resetScrollRunnable);
			handler.postDelayed(resetScrollRunnable, 100);
			
			menuOpen = false;
			shadowView.setVisibility(GONE);
		}
	}
	
	public void openMenu() {
		if (menuOpen) return;
		animateTo(0);
		menuOpen = true;
		// Brought to the front inside the content, so it covers the content's other children and
		// catches the tap that closes the menu.
		shadowView.bringToFront();
		shadowView.setVisibility(VISIBLE);
	}
	
	public void toggleMenu() {
		if (menuOpen) {
			closeMenu();
		} else {
			openMenu();
		}
	}
	
	/**
	 * Scroll position and time at touch down, used on release to compute drag speed.
	 */
	private int downScrollX = 0;
	private long downTime = 0;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Recorded here as well as in onTouchEvent, because the down event may arrive through
			// either path.
			downTime = System.currentTimeMillis();
			downScrollX = getScrollX();
			touching = true;
			ignoreScroll = true;
			break;
		case MotionEvent.ACTION_UP:
			touching = false;
			handler.removeCallbacks(resetScrollRunnable);
			handler.postDelayed(resetScrollRunnable, 1000);
			break;
		}
		// With the menu closed and sliding disabled, touches are not intercepted, so no drag can
		// open the menu; an open menu can still be dragged closed.
		if (!menuOpen && !slidingEnabled)
			return false;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Every layout change resets the view to the closed position.
		if (changed) {
			scrollTo(menuOffset, 0);
			laidOut = true;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before the first layout, widths are set here; after it, setMenu and setContent update
		// them.
		if (!laidOut) {
			updateWidths();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private Runnable resetScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// Does nothing while a finger is down; the next ACTION_UP posts it again.
			if (!touching) ignoreScroll = false;
		}
	};
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (!ignoreScroll) {
			if (menuOpen) {
				if (l != 0) {
					scrollTo(0, 0);
					l = 0;
				}
			} else {
				if (l != menuOffset) {
					scrollTo(menuOffset, 0);
					l = menuOffset;
				}
			}
		}

		// 0 when the menu is fully open, 1 when it is fully closed
		final float progress = 1.0f * l / menuOffset;
		// At l = 0 the menu is full size, opaque and in place, and the content is scaled to 0.8.
		// At l = menuOffset the menu is at 0.7 scale and 0.6 alpha, shifted 0.7 × menuOffset to
		// the right, and the content is full size.
		final float menuScale = 1.0f - 0.3f * progress;
		final float contentScale = 0.2f * progress + 0.8f;
		menuView.setScaleX(menuScale);
		menuView.setScaleY(menuScale);
		menuView.setAlpha((1.0f - progress) * 0.4f + 0.6f);
		menuView.setTranslationX(menuOffset * progress * 0.7f);
		// The content scales around the middle of its left edge, so it stays against the menu.
		contentView.setPivotX(0);
		contentView.setPivotY(contentView.getHeight() / 2);
		contentView.setScaleX(contentScale);
		contentView.setScaleY(contentScale);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downTime = System.currentTimeMillis();
			downScrollX = getScrollX();
			ignoreScroll = true;
			touching = true;
			break;
		case MotionEvent.ACTION_UP:
			touching = false;
			// The release position decides first: with a threshold of 440, x ≤ 440 means open. If
			// that matches the current state, the speed in pixels per millisecond can still flip
			// it. Dragging from 0 to 300 in 200 ms gives 1.5, above 0.5, so an open menu closes.
			final int x = getScrollX();
			boolean open = (x > snapThreshold) ? false : true;
			
			if (open != menuOpen) {
				menuOpen = open;
			} else {
				float v = (float)(x - downScrollX) / (int)(System.currentTimeMillis() - downTime);
				if (v > 0.5 && menuOpen) {
					menuOpen = false;
				} else if (v < -0.5 && !menuOpen) {
					menuOpen = true;
				}
			}
			
			if (!menuOpen) {
				animateTo(menuOffset);
				shadowView.setVisibility(GONE);
			} else {
				animateTo(0);
				shadowView.bringToFront();
				shadowView.setVisibility(VISIBLE);
			}
			
			// Consuming the release keeps the base class from starting its own fling.
			return true;
		}
		return super.onTouchEvent(ev);
	}
	
	public void setContent(ViewGroup contentView) {
		// Removes the previous content and the shadow inside it. One shadow view is reused and
		// added last, so it overlays the new content.
		if (shadowView != null && this.contentView != null) {
			this.contentView.removeView(shadowView);
			container.removeView(this.contentView);
		}
		this.contentView = contentView;
		if (contentView != null) {
			if (shadowView == null) {
				shadowView = new View(getContext());
				shadowView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						closeMenu();
					}
				});
			}
			this.contentView.removeView(shadowView);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.contentView.addView(shadowView, lp);
			shadowView.setVisibility(GONE);
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Appended after the menu, so it sits to the menu's right.
		container.addView(this.contentView, container.getChildCount(), lp);
		if (laidOut)
			updateWidths();
	}

	public void setMenu(ViewGroup menuView) {
		this.menuView = menuView;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Index 0 places the menu left of the content, where it shows at scroll x 0.
		container.addView(this.menuView, 0, lp);
		if (laidOut)
			updateWidths();
	}

	public void setSlidingForOpen(boolean enabled) {
		this.slidingEnabled = enabled;
	}
}
