package com.cymevia.general.utils;

/**
 * How long a value that an ad page stores lives: WIDGET values last until the widget's ad closes.
 */
public enum StorageLife {
	/**
	 * The only lifetime, passed with every setValue and getValue of the page bridge.
	 */
	WIDGET
}
