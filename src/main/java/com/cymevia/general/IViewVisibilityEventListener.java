package com.cymevia.general;

/**
 * ViewVisibilityEventListener reports only changes, never the same value twice in a row.
 */
public interface IViewVisibilityEventListener {
	/**
	 * Called whenever the view's being shown on screen changes.
	 */
	void onViewBecameVisible(boolean isVisible);
}
