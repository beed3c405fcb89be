package com.cymevia.general;

/**
 * The ad widgets, named as the ad server and the ad pages name them.
 */
public enum WidgetType {
	/**
	 * These strings are the names used with the server and the pages. Changing one changes what
	 * they see.
	 */
	WIDGET_TYPE_INTERSTITIAL("interstitial"),
	WIDGET_TYPE_INTERSTITIAL_REWARDED("interstitial_rewarded"),
	WIDGET_TYPE_BANNER("banner");

	private final String mStringValue;

	WidgetType(String stringValue) {
		mStringValue = stringValue;
	}

	public String getStringValue() {
		return mStringValue;
	}
}
