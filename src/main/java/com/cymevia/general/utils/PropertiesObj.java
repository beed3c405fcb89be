package com.cymevia.general.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app properties: the "data" object of the server's init answer.
 */
public class PropertiesObj {

	private static final String GLOBAL_STYLE_PARAMS = "globalStyleParams";
	private static final String INTERSTITIAL = "interstitial";
	private static final String BANNER = "banner";
	private static final String INTERSTITIAL_HTML_LINK = "interstitial_html_link";
	private static final String INTERSTITIAL_DEFAULT_LINKS = "interstitial_default_links";
	private static final String MAX_THROTTLE_TIME = "max_throttle_time";
	private static final int DEFAULT_MAX_THROTTLE_TIME = 30; // seconds

	private final JSONObject mData;

	public PropertiesObj(JSONObject data) {
		// Null becomes an empty object, so every getter falls back to its default.
		mData = (data != null) ? data : new JSONObject();
	}

	public JSONObject getData() {
		return mData;
	}

	/**
	 * The style section under key as the JSON string that AssetUtil.parseAssets reads, e.g.
	 * {"banner":{...}}; null when the server gave none.
	 */
	private String getStyle(String key) {
		JSONObject style = mData.optJSONObject(key);
		if (style == null) {
			return null;
		}
		try {
			// Wraps the section under its own key. For example, {"color":"red"} under banner
			// becomes {"banner":{"color":"red"}}.
			return new JSONObject().put(key, style).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	public String getGlobalPropertiesStyle() {
		return getStyle(GLOBAL_STYLE_PARAMS);
	}

	public String getInterstitialViewStyle() {
		return getStyle(INTERSTITIAL);
	}

	public String getBannerViewStyle() {
		return getStyle(BANNER);
	}

	public String getInterstitialHtmlLink() {
		return mData.optString(INTERSTITIAL_HTML_LINK, null);
	}

	/**
	 * @param type - vast, double_click, mraid, super_awesome or javascript
	 */
	public String getInterstitialDefaultLinkForType(String type) {
		JSONObject links = mData.optJSONObject(INTERSTITIAL_DEFAULT_LINKS);
		return (links != null) ? links.optString(type, null) : null;
	}

	/**
	 * In seconds.
	 */
	public int getMaxThrottleTime() {
		// A missing or non-numeric value gives 30 seconds.
		return mData.optInt(MAX_THROTTLE_TIME, DEFAULT_MAX_THROTTLE_TIME);
	}
}
