package com.cymevia.sdk.ads.internal.html_view;

import com.cymevia.sdk.KPError;

/**
 * The ad page's callbacks, each on the main thread; a listener overrides those it needs.
 */
public abstract class IOnHtmlWebViewInterface {

    public void onViewReady() {
    }

    public void onAdLoaded(boolean disableBack) {
    }

    public void onAdStarted() {
    }

    public void onAdImpression() {
    }

    public void onAdFailedToLoad(KPError error) {
    }

    public void onAdFailedToStart(int failCause, String message) {
    }

    public void onErrorReceived(String message) {
    }

    public void onRewarded() {
    }

    public void onClose() {
    }

    /**
     * Comes from the WebViewClient's onPageFinished, not from a page call, so every loaded page
     * fires it.
     */
    public void onHtmlFinishedLoading() {
    }
}
