package com.cymevia.general.structure;

import android.text.TextUtils;

import org.json.JSONArray;

import java.util.Map;

/**
 * One waterfall item: an array of values, read through the keys' indexes.
 */
public class ContentItem {

	private static final String HTML_URL = "html_url";
	private static final String HTML_TYPE = "html_type";

	public enum HtmlType {
		VAST("vast"),
		DOUBLE_CLICK("double_click"),
		MRAID("mraid"),
		SUPER_AWESOME("super_awesome"),
		JAVASCRIPT("javascript");

		private final String mName;

		HtmlType(String name) {
			mName = name;
		}

		/**
		 * An exact, case-sensitive match. A null or unknown name gives null.
		 */
		static HtmlType fromName(String name) {
			for (HtmlType type : values()) {
				if (type.mName.equals(name)) {
					return type;
				}
			}
			return null;
		}
	}

	private final JSONArray mItem;
	private final Map<String, Integer> mKeysMap;

	public ContentItem(JSONArray item, Map<String, Integer> keysMap) {
		mItem = item;
		mKeysMap = keysMap;
	}

	private String getField(String key) {
		Integer index = mKeysMap.get(key);
		// An unknown key, a JSON null or an index past the item's end all give null. Other values
		// come back as strings.
		return (index == null || mItem.isNull(index)) ? null : mItem.optString(index);
	}

	public JSONArray getJSONitem() {
		return mItem;
	}

	/**
	 * @return the item's page, or null when it names none
	 */
	public String getHTMLUrl() {
		String url = getField(HTML_URL);
		// An empty string counts as no page.
		return TextUtils.isEmpty(url) ? null : url;
	}

	/**
	 * @return the item's type, or null when it is missing or unknown
	 */
	public HtmlType getHtmlType() {
		return HtmlType.fromName(getField(HTML_TYPE));
	}
}
