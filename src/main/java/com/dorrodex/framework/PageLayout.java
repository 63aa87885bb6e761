/*
 * Provides the same main-page-plus-overlays navigation as PageActivity, but as a FrameLayout that
 * is itself a Page, so it can be nested in an activity or in another PageLayout. Its constructors
 * build a content container with an overlay container drawn above it, and navigateTo, pushOverlay
 * and removeOverlay fill them. Every Page callback it receives is forwarded to topPage, the newest
 * overlay while any exist, otherwise the main page. Its started flag follows only the onStart and
 * onStop calls its host makes, and it decides whether newly shown pages are started at once.
 */
package com.dorrodex.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Convenience class that contains framework for transitioning between
 * Pages and extends FrameLayout.
 * 
 * The PageLayout is itself a Page and forwards its lifecycle calls
 * to its top Page.
 * 
 * With the implementation of modals, the currentPage is not always the top Page,
 * which the top Page receiving onResume and onStart, etc.  This can also be
 * accessed via topPage.
 */
public abstract class PageLayout extends FrameLayout implements Page{
	
	//creates the Page for the given id with its stored arguments
	protected abstract Page createPage(int pageId, Object[] args);
	
	//the two content containers that all Pages must adhere to
	private FrameLayout contentContainer;
	/**
	 * Holds overlay views in the same order as overlayPages; GONE while that list is empty.
	 */
	private FrameLayout overlayContainer;
	
	//id of the current main page
	private int currentPageId = -1;
	
	//current top level Page                  
	protected Page currentPage = null;
	
	//page currently receiving lifecycle and input events
	protected Page topPage = null;
	
	/**
	 * Modal Page. This will be prioritized as the very top page and 
	 * the onBackPressed() will call dismiss() and return to the top normal
	 * page
	 */
	protected Page modalPage = null;
	
	/**
	 * Retrieve whether or not the ParentActivity has called onStart
	 */
	private boolean started = false;
	
	//Stack for main pageIds
	protected ArrayList<Integer> pageIdStack = new ArrayList<Integer>();
	
	//keep track of all overlay pages currently on display
	protected ArrayList<Page> overlayPages = new ArrayList<Page>();
	
	//keep any/all parameters passed to each page
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer,Object[]> pageArgs = new HashMap<Integer,Object[]>();	
	
	public PageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor builds both containers, so they exist before any navigation whichever
		// constructor inflation or code uses.
		buildLayers(context);
	}
	
	public PageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildLayers(context);
	}
	
	public PageLayout(Context context) {
		super(context);
		buildLayers(context);
	}
	
	private void buildLayers(Context context) {
		FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
				);
		contentContainer = new FrameLayout(context);
		addView(contentContainer, contentParams);
		
		//default set the overlay to MATCH_PARENT
		FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
				);
		overlayContainer = new FrameLayout(context);
		// Added after contentContainer so that overlays draw over the main page.
		addView(overlayContainer, overlayParams);
		overlayContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Push the Page onto the overlayPages stack, but do not animate
	 * 
	 * @see #pushOverlay(Page, boolean)
	 * 
	 */
	public void showPage(Page page) {
		pushOverlay(page, false);
	}
	
	/**
	 * Pushes Page onto overlayPages stack (removes the oldest page if the stack
	 * size is 5 or greater), makes it clickable, optionally slides it in from
	 * the right, and adds it to the visible overlayContainer.
	 */
	public void pushOverlay(final Page page, boolean animate) {

		if(page == null) {
			return;
		}

		//don't present if the page is already the modal
		if(page == modalPage) {
			// A page already on top is not pushed again, which would otherwise pause it and add it
			// twice.
			return;
		}
		
		//pause and stop the previous top page
		if(null != topPage) {
			// Whichever page held the top, main or overlay, is paused and stopped before being
			// covered.
			topPage.onPause();
			topPage.onStop();
		}
		
		//remove the oldest page once 5 or more are stacked
		if(overlayPages.size() >= 5) {
			// The oldest overlay sits at index 0; when a sixth is pushed onto five, it is
			// destroyed and detached so five remain.
			Page lastPage = overlayPages.get(0);
			lastPage.onPause();
			lastPage.onStop();
			lastPage.onDestroy();
			overlayPages.remove(lastPage);
			overlayContainer.removeView((View) lastPage);
		}

		//the new page becomes both modal and top page
		modalPage = page;
		topPage = page;
		
		//start and resume new page
		if(started) {
			// If this layout is not started, its own onStart later forwards to this page through
			// topPage.
			topPage.onStart();
			topPage.onResume();
		}
		
		//add as latest modal overlay
		overlayPages.add(page);
		
		//add the actual view to overlay at end of array
		final View view = (View) page;
		
		//params passed into the overlayContainer
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
				);
		
		//assure clickable
		view.setClickable(true);
		
		if(animate) {
			//make it not visible - the animation will determine better visibility
			view.setVisibility(View.INVISIBLE);
			
			// Enters from one full own width to the right over 300 ms, mirroring the exit slide in
			// removeOverlay.
			TranslateAnimation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f
			);
			anim.setFillAfter(false);
			anim.setFillBefore(true);
			anim.setDuration(300);
			anim.setInterpolator(new DecelerateInterpolator());
			view.startAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation a) {}
				@Override
				public void onAnimationRepeat(Animation a) {}
				@Override public void onAnimationStart(Animation a) {
					// Kept INVISIBLE until the slide starts, then shown.
					view.setVisibility(View.VISIBLE);
				}
			});
			// Marks the view so removeOverlay animates its exit as well.
			view.setTag(Boolean.TRUE);
			overlayContainer.addView(view,params);
		}
		else {
			overlayContainer.addView(view,params);
		}
		
		//assure that the overlayContainer is visible if not already
		if(overlayContainer.getVisibility() != View.VISIBLE) {
			overlayContainer.setVisibility(View.VISIBLE);
		}
	}
	
	public void pushPageId(int targetPageId) {
		if(pageIdStack.contains(targetPageId)) {
			// Moves an existing id to the top rather than duplicating it; [4, 8, 6] pushed 8
			// becomes [4, 6, 8].
			pageIdStack.remove(pageIdStack.indexOf(targetPageId));
		}
		pageIdStack.add(targetPageId);
	}
	
	/**
	 * Recreates the page for currentPageId without changing the id stack or stored arguments.
	 */
	public void reloadMainPage() {
		//pause, stop, destroy the current Page and remove its corresponding View
		if(null != currentPage) {
			
			//only pause and stop if currentPage == topPage
			if(currentPage == topPage && started) {
				// A covered main page was already paused and stopped when the overlay was pushed,
				// so it only gets onDestroy.
				currentPage.onPause();
				currentPage.onStop();
			}
			currentPage.onDestroy();
			contentContainer.removeAllViews();
		}
		
		//create the Page for the current pageId
		View contentView = (View) createPageView(currentPageId);
		
		//if retrieved Page and its View are not null, add it as the new currentPage
		if(null != contentView) {
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT
					);
			
			contentContainer.addView(contentView, params);
			currentPage = (Page) contentView;
			
			//if there is currently no modalPage, the new currentPage is the same as topPage
			if(modalPage == null) {
				// An open overlay keeps the top, and the rebuilt page is not started until the
				// overlays are gone.
				topPage = currentPage;
			}
			
			//if there is no modal and we are started, resume the new currentPage
			if(currentPage == topPage && started) {
				currentPage.onStart();
				currentPage.onResume();
			}
		}
	}
	
	/**
	 * Re-opens the given page with its stored arguments and calls onInit() on the result.
	 */
	protected void startPage(int nextPageId) {
		// Unlike navigateTo, this does not tear down the current main page or change
		// currentPageId; createPage must return a non-null Page for onInit.
		createPage(nextPageId, getPageArgs(nextPageId)).onInit();
	}
	
	/**
	 * Navigates to pageId and pushes it on the pageId stack.
	 * 
	 * @param pageId
	 */
	public Page navigate(int pageId, Object[] args) {
		// Always pushes the id; navigateTo with pushPage false skips the back history.
		return navigateTo(pageId, args, true);
	}
	
	/**
	 * Navigates to the requestedPageId, optionally pushing it on the pageId stack.
	 * 
	 * @param requestedPageId
	 * @param argsArray
	 * @param pushPage
	 * @return the current Page
	 */
	public Page navigateTo(int requestedPageId, Object[] argsArray, boolean pushPage) {
		
		//preliminaries - if pageId == -1 or currentPageId, leave navigateTo()
		if(requestedPageId == -1 || requestedPageId == currentPageId
				) {
			// Requests for -1 or for the current id return the existing page without storing the
			// new arguments.
			return currentPage;
		}
		
		//pause, stop, destroy the current Page and remove its corresponding View
		if(null != currentPage) {
			
			//only pause and stop if currentPage == topPage
			if(currentPage == topPage && started) {
				currentPage.onPause();
				currentPage.onStop();
			}
			currentPage.onDestroy();
			// The old page is destroyed and detached before createPageView runs.
			contentContainer.removeAllViews();
		}
		
		//if pushPage, push the new requestedPageId
		if(pushPage) {
			pushPageId(requestedPageId);
		}
		
		//create the requested Page
		currentPageId = requestedPageId;
		// currentPageId is already the new id at this point, even if createPageView then returns
		// null.
		View contentView = (View) createPageView(requestedPageId);
		
		//if retrieved Page and its View are not null, add it as the new currentPage
		if(null != contentView) {
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT
					);
			
			contentContainer.addView(contentView, params);
			currentPage = (Page) contentView;
			
			//if there is currently no modalPage, the new currentPage is the same as topPage
			if(modalPage == null) {
				// While an overlay is shown it stays top, and removeOverlayView or clearOverlays
				// starts this page once the last overlay is gone.
				topPage = currentPage;
			}

			//if there is no modal and we are started, resume the new currentPage
			if(currentPage == topPage && started) {
				currentPage.onStart();
				currentPage.onResume();
			}
			
			//save the passed in arguments
			putPageArgs(requestedPageId, argsArray);
		}
		
		//return the current (possibly new) page in order to chain compose
		return currentPage;
	}
	
	public void putPageArgs(int pageId, Object[] data) {
		// Overwrites any earlier arguments for the id; getPageArgs returns these on the next
		// startPage for it.
		pageArgs.put(pageId, data);
	}
	
	/* (non-Javadoc)
	 * @see com.dorrodex.framework.Page#onResume()
	 */
	@Override
	public void onResume() {
		if(null != topPage) {
			// Only the top page resumes; covered pages stay paused.
			topPage.onResume();
		}
	}

	/* (non-Javadoc)
	 * @see com.dorrodex.framework.Page#handleBackPress()
	 */
	@Override
	public boolean handleBackPress() {
		// Returns true when the top page handled the press or dismissOrPop dismissed a modal or
		// popped a page, so a host falls back to its own back handling only when nothing here
		// changed.
		if(!(topPage != null && true == topPage.handleBackPress())) {
			//if not handled, dismiss any existing overlays
			if(!dismissOrPop()) {
				return false;
			}
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.dorrodex.framework.Page#onStart()
	 */
	@Override
	public void onStart() {
		// Set before forwarding and kept until onStop; while true, newly shown pages are started
		// and resumed immediately.
		started = true;
		if(topPage != null) {
			topPage.onStart();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dorrodex.framework.Page#onDestroy()
	 */
	@Override
	public void onDestroy() {
		//destroy the overlays and the current page that are not on top, then the top page
		for(int i = 0; i < overlayPages.size(); i++) {
			// The top page is skipped here and destroyed last below, so each page gets onDestroy
			// once.
			if(overlayPages.get(i) != topPage) {
				overlayPages.get(i).onDestroy();
			}
		}
		if(currentPage != null && currentPage != topPage) {
			currentPage.onDestroy();
		}
		if(topPage != null) {
    		topPage.onDestroy();
    	}
		// Clears the id stack and stored arguments, but leaves overlayPages and their views in
		// place; unlike PageActivity, no superclass onDestroy is called.
		clearPageIds();
		clearPageArgs();
	}
	
	/* (non-Javadoc)
	 * @see com.dorrodex.framework.Page#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns the top page's answer, or false when there is no top page, so the host can
		// handle the result itself.
		return (topPage != null)?
					topPage.onActivityResult(requestCode, resultCode, data) :
						false;
	}

	@Override
	public void onRestart() {
		if(null != topPage) {
			// Only the top page is told; covered pages are started again through onStart when they
			// regain the top.
			topPage.onRestart();
		}
	}

	public int getCurrentPageId() {
		return currentPageId;
	}

	public Page getTopPage() {
		// The overlay on top while any exist, otherwise the main page, or null before the first
		// navigation.
		return topPage;
	}

	@Override
	public void onHide() {
		if(null != topPage) {
			topPage.onHide();
		}
	}

	@Override
	public boolean onKeyUp(int key, KeyEvent event) {
		// True only when the top page consumes the key-up. This overrides View.onKeyUp and never
		// falls back to the View's own key handling.
		if(!(topPage != null && true == topPage.onKeyUp(key, event))) {
			return false;
		}
		return true;
	}
	
	@Override
	public void onInit() {
		//override to control normal behavior 
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		// Same rule as onKeyUp: true only when the top page consumes the event, false with no top
		// page, and View.onKeyDown is never called.
		boolean dispatchResult = (topPage != null)?
				topPage.onKeyDown(key, event) : false;
		return true == dispatchResult ?
				true : false;
	}
	
	/**
	 * Default behavior for popping back to the previous page on a back press.
	 * A modal is dismissed before any pop is performed.
	 * 
	 * @return true if a modal is dismissed or a pop is executed, false otherwise
	 */
	protected boolean dismissOrPop() {
		//if modal, dismiss
		if(null != modalPage) {
			// modalPage is still set while its exit slide runs, so a back press then reaches here,
			// removes nothing in dismissModal, and is still reported as handled.
			dismissModal();
			return true;
		}
		else {
			//if nothing on overlays, pops from topmost pageId to the one below
			int newPageId = popToPreviousPageId();
			// Fewer than two ids on the stack gives -1, and handleBackPress then returns false.
			if(-1 == newPageId) {
				return false;
			}
			else {
				// The previous page is rebuilt through createPage with its stored arguments; the
				// id stack was already popped by popToPreviousPageId.
				startPage(newPageId);
				return true;
			}
		}
	}
	
	/**
	 * Clears the entire pageId list.
	 */
	public void clearPageIds() {
		// Afterwards back presses with no modal return false from handleBackPress until two ids
		// are pushed again.
		pageIdStack.clear();
	}
	
	/**
	 * Clears all stored page arguments
	 */
	public void clearPageArgs() {
		pageArgs.clear();
	}
	
	@Override
	public void onPause() {
		//also pause the current overlay
		if(null != topPage) {
			// Only topPage is paused; pages below it were already paused when they were covered.
			topPage.onPause();
		}
	}

	@Override
	public void onStop() {
		if(null != topPage) {
			topPage.onStop();
		}
		// Cleared after forwarding, so pages shown while stopped wait for the next onStart.
		started = false;
	}

	/**
	 * Pauses and stops the modal page, destroys all overlays without animation
	 * and hides the overlay container.
	 */
	public void clearOverlays() {
		//pause and stop any existing modal
		if(null != modalPage) {
			// Only the modal was receiving events, so only it is paused and stopped; every overlay
			// is destroyed in the loop below.
			modalPage.onPause();
			modalPage.onStop();
		}
		
		//destroy every overlay page
		for(int i = 0; i < overlayPages.size(); i++) {
			overlayPages.get(i).onDestroy();
		}
		
		//if any overlays were removed, call onStart()/onResume for current page
		if(overlayPages.size() > 0 
				&& topPage != currentPage
				&& null != currentPage
				&& started) {
			currentPage.onStart();
			currentPage.onResume();
		}
		
		// Views are dropped immediately, without the exit slide, even for overlays tagged for
		// animation.
		overlayContainer.removeAllViews();
		overlayPages.clear();
		
		modalPage = null;
		topPage = currentPage;
		overlayContainer.setVisibility(View.GONE);
	}

	/**
	 * Pops the Page to the parent, calls {@link #removeOverlayView(Page)} to handle the pause/stop/destroy
	 * of the overlay.
	 *  
	 * If it is a modal, top page and dismiss are one in the same.
	 * 
	 * @see #dismissModal()
	 * @param page
	 */
	public void removeOverlay(final Page page) {
		// Ignores pages not in overlayPages, so a second call during the exit slide does nothing.
		if(page == null || !overlayPages.contains(page)) {return;}
		final View view = (View)page;
		Object tag = view.getTag();
		
		//remove from list immediately
		overlayPages.remove(page);
		
		//animate the pop if tagged to be animating
		if(null != tag && tag instanceof Boolean && (Boolean)tag == true) {
			// Slides one full own width to the right over 300 ms; with no fill kept, the view is
			// detached in onAnimationEnd rather than left displaced.
			TranslateAnimation anim = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f
					);
			anim.setFillAfter(false);
			anim.setFillBefore(false);
			anim.setDuration(300);
			anim.setInterpolator(new DecelerateInterpolator());
			view.startAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation a) {
					// Until this runs, modalPage and topPage still refer to the leaving page.
					removeOverlayView(page);
				}
				@Override
				public void onAnimationRepeat(Animation a) {}
				@Override
				public void onAnimationStart(Animation a) {}
			});
		}
		else {
			removeOverlayView(page);
		}
	}
	
	/**
	 * Callback for {@link #removeOverlay(Page)}
	 * @param page
	 */
	
	public void removeOverlayView(Page page) {
		if(page == null) {
			return;
		}
		
		//remove from our overlay list
		overlayPages.remove(page);
		
		View view = (View)page;
		
		//if modal, notify that its no longer top and stopped
		if(page == modalPage) {
			// Only the modal had been started and resumed, so it alone is paused and stopped
			// before destruction.
			page.onPause();
			page.onStop();
		}
		
		//regardless, destroy the Page
		page.onDestroy();
		// Stops any running slide before the view is detached.
		view.clearAnimation();
		overlayContainer.removeView(view);
		
		//if no overlays, currentPage is topPage
		if(overlayPages.size() == 0) {
			modalPage = null;
			// The main page is started and resumed only if an overlay held the top and this layout
			// is started.
			if(topPage != currentPage && null != currentPage && started) {
				currentPage.onStart();
				currentPage.onResume();
			}
			topPage = currentPage;
			overlayContainer.setVisibility(View.GONE);
		}
		
		//if overlays left, redirect to top overlay
		else if(page == modalPage) {
			// When the modal leaves but overlays remain, the newest remaining one becomes modal
			// and top and is started and resumed at once; removing a covered overlay changes
			// neither role.
			modalPage = overlayPages.get(overlayPages.size()-1);
			topPage = modalPage;
			modalPage.onStart();
			modalPage.onResume();
		}
	}
	
	/**
	 * Generically finds a Page by Class reference
	 * 
	 * @param clz
	 * @return the found Page or null if unable to locate it
	 */
	public Page findPage(Class<?> clz) {
		// Searches overlays oldest first and compares exact classes, so a subclass of clz does not
		// match; with two overlays of one class, the older is returned.
		for(Page page : overlayPages) {
			if(page.getClass() == clz)
				return page;
		}
		// A main page is found only while it is top; once covered by an overlay it is not
		// returned.
		if(topPage != null && topPage.getClass() == clz) {
			return topPage;
		}
		return null;
	}
	
	/**
	 * Retrieve the previous pageId prior to the current navigation
	 * @return the previous pageId, or -1 if there is none
	 */
	public int getPreviousPageId() {
		int pageIdStackSize = pageIdStack.size();
		if(pageIdStackSize < 2) {
			return -1 ;
		}
		// Peeks without popping; for [3, 7, 1] it returns 7.
		return pageIdStack.get(pageIdStackSize - 2);
	}
	
	/**
	 * Pops pageIdStack, returns new current page before
	 * @return -1 if there is no page before, otherwise returns next page id
	 */
	public int popToPreviousPageId() {
		int pageStackSize = pageIdStack.size();
		if(pageStackSize < 2) {
			return -1 ;
		}
		// For [3, 7, 1], drops 1 and returns 7, leaving [3, 7]; a single-id stack is left as it is
		// and -1 is returned.
		pageIdStack.remove(pageStackSize - 1);
		pageStackSize = pageIdStack.size();
		return pageIdStack.get(pageStackSize - 1);
		
	}
	
	/**
	 * Removes the modal page if it is among the overlays.
	 */
	public void dismissModal() {
		// Skips the removal when the modal is already leaving, since removeOverlay took it out of
		// overlayPages.
		if(overlayPages.contains(modalPage)) {
			removeOverlay(modalPage);
		}
	}
	
	/**
	 * Removes the last pageId from the pageIdStack and returns it,
	 * or -1 if the stack is empty.
	 */
	public int popPageId() {
		int pageStackSize = pageIdStack.size();
		int poppedPageId;
		if(pageStackSize >= 1) {
			// Removes even the last id: for [3] it returns 3 and leaves the stack empty.
			poppedPageId = pageIdStack.get(pageStackSize-1);
			pageIdStack.remove(pageStackSize-1);
		}
		else {
			return -1;
		}
		return poppedPageId;
	}
	
	/**
	 * Create an instance of the Page to be navigated to with id pageId
	 * 
	 * @param pageId
	 * @return corresponding Page that this id refers to
	 */
	protected abstract Page createPageView(int pageId);
	
	public Object[] getPageArgs(int pageId) {
		// Returns null for an id with no stored arguments.
		return pageArgs.get(pageId);
	}
}
