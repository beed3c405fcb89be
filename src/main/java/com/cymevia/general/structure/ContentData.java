/*
 * Parses the answer in two passes. First the keys go into a name-to-index map, then each item row
 * is wrapped as a ContentItem that shares that map. decodeResponse throws JSONException when keys
 * or items are missing. A second call appends rows and overwrites indexes instead of starting
 * over.
 */
package com.cymevia.general.structure;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The waterfall answer: {"keys": [field names], "items": [[values in the keys' order], ...]}.
 */
public class ContentData {

	private static final String KEYS = "keys";
	private static final String ITEMS = "items";

	private final HashMap<String, Integer> mKeysMap = new HashMap<>();
	private final ArrayList<ContentItem> mContentDataItems = new ArrayList<>();

	public void decodeResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		JSONArray keys = json.getJSONArray(KEYS);
		for (int i = 0; i < keys.length(); i++) {
			// With a duplicate key name, the later index wins.
			mKeysMap.put(keys.getString(i), i);
		}
		JSONArray items = json.getJSONArray(ITEMS);
		for (int i = 0; i < items.length(); i++) {
			mContentDataItems.add(new ContentItem(items.getJSONArray(i), mKeysMap));
		}
	}

	public ArrayList<ContentItem> getContentDataItems() {
		return mContentDataItems;
	}

	/**
	 * Each key's index in the items.
	 */
	public HashMap<String, Integer> getmKeysMap() {
		return mKeysMap;
	}
}
