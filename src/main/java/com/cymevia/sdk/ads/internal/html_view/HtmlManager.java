package com.cymevia.sdk.ads.internal.html_view;

import android.app.Activity;

import com.cymevia.sdk.server.APIManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the player view of each full-screen placement, so that the ad's activity shows the view
 * that loaded the ad.
 */
public class HtmlManager {

    /**
     * One view per placement id; an entry stays until it is replaced.
     */
    private static final Map<String, HtmlViewWrapper> sIntrstHtmlViews = new ConcurrentHashMap<>();

    /**
     * Makes the placement's player view, in place of any earlier one.
     */
    public static HtmlViewWrapper initIntrstDefaultHtmlView(Activity activity, String placementId, APIManager apiManager) {
        HtmlViewWrapper htmlView = new HtmlViewWrapper(activity, apiManager);
        // An earlier view of the same id is replaced, not destroyed.
        sIntrstHtmlViews.put(placementId, htmlView);
        return htmlView;
    }

    /**
     * @return the placement's player view, or null
     */
    public static HtmlViewWrapper getIntrstDefaultHtmlView(String placementId) {
        return sIntrstHtmlViews.get(placementId);
    }
}
