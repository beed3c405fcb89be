/*
 * Applies each kind of server style block. Global params can set the parental lock default,
 * interstitial params are stored as they are, and banner params are stored only after
 * AssetUtil.loadAsset accepts an html_url candidate. Storage goes through ServerConfigStorage,
 * under the TAG of the ad class that uses the params.
 */
package com.cymevia.general.assets_handling;

import android.content.Context;

import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.parentalLock.ParentalLockDialog;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.sdk.ads.banner.KPBannerPresenter;
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager;

import org.json.JSONObject;

public final class StyleParser {

	public static final String BANNER_HTML_URL = "html_url";
	public static final String CHILD_LOCK_DEFAULT_STATE = "enableParentalLockByDefault";
	public static final String STYLE_ID = "style_id";

	/**
	 * Apply the global style data
	 */
	public static boolean parseGlobalStyleData(Context context, JSONObject props) {
		try {
			if (props != null) {
				// Child Lock Default State
				if (props.has(CHILD_LOCK_DEFAULT_STATE)) {
					// The server default applies only while isLockStateChanged is false, so a
					// state already changed is kept. A value of 1 means enabled and any other
					// value means disabled, and the method returns true even when this fails.
					if (!ParentalLockDialog.isLockStateChanged(context)) {
						ParentalLockDialog.saveParentalLockState(context, props.optInt(CHILD_LOCK_DEFAULT_STATE, 0) == 1);
					}
				}
			}
		} catch (Exception e) {
			KPLogger.e("", "Error when trying to parse global style properties" + e.getMessage());
		}
		return true;
	}

	/**
	 * Store the Interstitial properties.
	 */
	public static boolean parseInterstitialData(Context context, JSONObject props) {
		boolean isSuccess = false;
		if (props != null) {
			try {
				// Params are stored without inspection under FullScreenAdManager.TAG.
				ServerConfigStorage.getInstance().insertProperties(FullScreenAdManager.TAG, props);
				isSuccess = true;
			} catch (Exception e) {
				KPLogger.e("", "Error when trying to parse interstitial view properties" + e.getMessage());
			}
		}
		return isSuccess;
	}

	/**
	 * Load and store the Banner properties.
	 */
	public static boolean parseBannerData(Context context, JSONObject props) {
		boolean isSuccess = false;
		if (props != null) {
			try {
				JSONObject prevStyleParams = ServerConfigStorage.getInstance().loadProperties(KPBannerPresenter.TAG);
				// loadAsset may rewrite html_url in props with the accepted candidate, so the
				// stored params carry that name. On false, the previous params stay stored.
				isSuccess = AssetUtil.loadAsset(context, prevStyleParams, props, BANNER_HTML_URL);
				if (isSuccess) {
					// Store the new params as the current ones
					ServerConfigStorage.getInstance().insertProperties(KPBannerPresenter.TAG, props);
				}
			} catch (Exception e) {
				KPLogger.e(KPBannerPresenter.TAG, "Error when trying to parse banner properties: " + e.getMessage());
			}
		}
		return isSuccess;
	}

}
