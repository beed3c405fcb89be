// Stand-in for the Open Measurement SDK's ad session (the SDK is not served): it only logs its
// start and finish.
package com.iab.omid.library.cymevia.adsession;

import android.util.Log;
import android.webkit.WebView;

public class AdSession {
    private static final String TAG = "OMSDK";

    private final WebView adView;

    /**
     * Real OMSDK sessions come from createAdSession instead.
     */
    public AdSession(WebView adView) {
        this.adView = adView;
    }

    public void start() {
        Log.d(TAG, "session started for " + adView);
    }

    public void finish() {
        Log.d(TAG, "session finished for " + adView);
    }
}
