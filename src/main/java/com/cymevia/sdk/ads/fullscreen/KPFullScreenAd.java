package com.cymevia.sdk.ads.fullscreen;

import android.app.Activity;

import com.cymevia.sdk.CymeViaSDK;
import com.cymevia.sdk.ads.AdType;
import com.cymevia.sdk.ads.fullscreen.internal.IntrstWrapper;
import com.cymevia.sdk.ads.internal.uniqueplacement.UniquePlacementHelper;

/**
 * A full-screen ad of one type, interstitial or rewarded. Its listeners are set through its
 * placement helper: setExternalInterstitialListener and, for a rewarded ad,
 * setExternalRewardedListener.
 */
public class KPFullScreenAd {

	private final AdType mAdType;
	private final IntrstWrapper mIntrstWrapper;

	/**
	 * Made after the SDK's initialize.
	 */
	public KPFullScreenAd(Activity activity, AdType adType) {
		mAdType = adType;
		// Reads the SDK's API manager and OM service once; a later initialize doesn't reach this
		// ad.
		mIntrstWrapper = new IntrstWrapper(activity, adType.name(), CymeViaSDK.getAPIManager(), CymeViaSDK.getOMService());
		mIntrstWrapper.setAdType(adType);
	}

	public UniquePlacementHelper getPlacementHelper() {
		return mIntrstWrapper.getPlacementHelper();
	}

	public void load() {
		// Loads with the type given at construction.
		mIntrstWrapper.load(mAdType);
	}

	public void show() {
		mIntrstWrapper.show();
	}

	public boolean isLoaded() {
		return mIntrstWrapper.isInterstitialLoaded();
	}
}
