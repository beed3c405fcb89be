package com.cymevia.sdk.ads.internal.uniqueplacement;

/**
 * The placement's own listener, told when its full-screen ad closed.
 */
public interface UniqueInterstitialListener {
    /**
     * Just the close; it carries no error and no reward.
     */
    void onInterstitialClose();
}
