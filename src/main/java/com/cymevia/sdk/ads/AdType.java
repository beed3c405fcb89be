package com.cymevia.sdk.ads;

/**
 * The kinds of full-screen ad.
 */
public enum AdType {
	/**
	 * Its name() is the placement name a KPFullScreenAd gives IntrstWrapper.
	 */
	Interstitial,
	Rewarded
}
