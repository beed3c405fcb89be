package com.cymevia.general;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches one view and tells its listener whenever the view's being shown on screen (it and its
 * parents visible in a window) changes: checked before each draw, and when the view leaves its
 * window.
 */
public class ViewVisibilityEventListener implements View.OnAttachStateChangeListener,
		ViewTreeObserver.OnPreDrawListener {

	private final View mView;
	private IViewVisibilityEventListener mListener;
	/**
	 * Starts false, so the first report while shown is true.
	 */
	private boolean mIsVisible;

	public ViewVisibilityEventListener(View view) {
		mView = view;
		view.addOnAttachStateChangeListener(this);
		// A view that is already attached gets no attach callback, so the pre-draw check is
		// registered now.
		if (view.isAttachedToWindow()) {
			onViewAttachedToWindow(view);
		}
	}

	public void setViewVisibilityEventListener(IViewVisibilityEventListener listener) {
		mListener = listener;
	}

	private void setVisible(boolean isVisible) {
		if (isVisible != mIsVisible) {
			mIsVisible = isVisible;
			if (mListener != null) {
				mListener.onViewBecameVisible(isVisible);
			}
		}
	}

	@Override
	public void onViewAttachedToWindow(View view) {
		view.getViewTreeObserver().addOnPreDrawListener(this);
	}

	@Override
	public void onViewDetachedFromWindow(View view) {
		// No draws follow detaching, so hidden is reported here.
		view.getViewTreeObserver().removeOnPreDrawListener(this);
		setVisible(false);
	}

	@Override
	public boolean onPreDraw() {
		setVisible(mView.isShown());
		// True lets the draw go ahead. This listener only watches.
		return true;
	}
}
