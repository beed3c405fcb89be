package com.cymevia.sdk.omid;

import android.webkit.WebView;

import com.iab.omid.library.cymevia.adsession.AdSession;

/**
 * Makes the Open Measurement sessions of the ad pages.
 */
public class OMService {

    /**
     * A session of the page in the WebView, whose start and finish come in order at most once.
     */
    public OMSessionAdapter createSession(WebView webView) {
        // A new session per call, tied to this WebView; it is made here but only started through
        // the adapter.
        final AdSession adSession = new AdSession(webView);
        return new OMSessionAdapterSafeStateDecorator(new OMSessionAdapter() {
            @Override
            public void start() {
                adSession.start();
            }

            @Override
            public void finish() {
                adSession.finish();
            }
        });
    }
}
