/*
 * Holds one press-animation helper.
 */
package com.cymevia.general.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class SdkAnimationsUtils {

	private static final long CLICK_DURATION = 150; // ms
	private static final float CLICK_SCALE = 0.85f;

	/**
	 * A short press: the view shrinks and grows back, reporting to the listener.
	 */
	public static void animateClick(View view, Animator.AnimatorListener listener) {
		AnimatorSet click = new AnimatorSet();
		// Both axes scale 1 to 0.85 and back to 1 together over 150 ms, so the view is at 85%
		// halfway through and ends at full size.
		click.playTogether(
				ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, CLICK_SCALE, 1f),
				ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, CLICK_SCALE, 1f));
		click.setDuration(CLICK_DURATION);
		// The listener, when given, gets the whole set's events, such as its end, rather than each
		// single animator's.
		if (listener != null) {
			click.addListener(listener);
		}
		click.start();
	}
}
