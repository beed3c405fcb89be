package com.cymevia.sdk.ads.fullscreen;

import com.cymevia.sdk.KPError;

/**
 * The full-screen ads' name (their properties are stored under TAG) and listeners.
 */
public class FullScreenAdManager {

	/**
	 * Also the log tag of the full-screen ads.
	 */
	public static final String TAG = "FullScreenAdManager";

	/**
	 * Events of both interstitial and rewarded ads.
	 */
	public interface IOnInterstitialEventListener {
		void onAdLoaded();

		void onFailedToLoad(KPError error);

		void onErrorReceived(KPError error);

		void onAdShown();

		void onAdFailedToShow(KPError error);

		void onAdImpression();

		void onClosed();
	}

	/**
	 * Only rewarded ads take this listener.
	 */
	public interface IOnInterstitialRewardedEventListener {
		void onRewardReceived();
	}
}
