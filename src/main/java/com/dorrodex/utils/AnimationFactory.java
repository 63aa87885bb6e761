/*
 * Builds single-animation sets for hiding and showing a view: a fade to transparent and vertical
 * slides measured in the view's own height.
 */
package com.dorrodex.utils;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class AnimationFactory {

	public static AnimationSet fadeOut(int duration) {
		AnimationSet as = new AnimationSet(true);
		
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0);
		alpha.setDuration(duration);
		as.addAnimation(alpha);
		
		return as;
	}

	public static AnimationSet slideInFromTop(int duration) {
		AnimationSet as = new AnimationSet(true);
		// Y runs from -1.0 (one view height above) to 0, dropping the view into place at an
		// accelerating pace.
		Animation translation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		translation.setDuration(duration);
		translation.setInterpolator(new AccelerateInterpolator());
		// Fill-after keeps the last frame applied when the run ends; fadeOut has none, so its view
		// turns opaque again afterwards.
		as.setFillAfter(true);
		as.addAnimation(translation);
		
		return as;
	}

	public static AnimationSet slideOutToTop(int duration) {
		AnimationSet as = new AnimationSet(true);
		// Y runs from 0 to -1.0, lifting the view one full height up.
		Animation translation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				-1.0f);
		translation.setDuration(duration);
		translation.setInterpolator(new AccelerateInterpolator());
		as.setFillAfter(true);
		as.addAnimation(translation);
		
		return as;
	}

}
