/*
 * Configures a WebView for HTML ad content with scrolling suppressed: scrollTo and computeScroll
 * do nothing, and overScrollBy always returns false. The constructor chosen decides the setup. The
 * attribute constructor only blocks mixed content, and the boolean one applies video-oriented
 * settings including cookies. The context-only constructor runs initWebView, which also wires a
 * ViewVisibilityEventListener that forwards visibility changes to a WebViewVisibilityListener set
 * later. applyProperties maps JSON flags onto WebSettings with defaults, and stopAndReleaseWebView
 * blanks and clears the view.
 */
package com.cymevia.sdk.ads.internal.html_view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cymevia.general.IViewVisibilityEventListener;
import com.cymevia.general.ViewVisibilityEventListener;
import com.cymevia.general.utils.ConstantDef;

import org.json.JSONObject;

public class HtmlFiveWebView extends WebView {
    private static final String TAG = HtmlFiveWebView.class.getSimpleName();
    /**
     * Created once in initWebView; its callback reads mWebViewVisibilityListener at call time, so
     * the listener can be attached after construction.
     */
    private ViewVisibilityEventListener mViewVisibilityEventListener;
    private WebViewVisibilityListener mWebViewVisibilityListener;

    /**
     * Empty override, so neither page scripts nor the framework can move the content.
     */
    @Override
    public void scrollTo(int x, int y) {
    }

    public HtmlFiveWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    /**
     * The boolean's value is never read; choosing this overload is what selects the video
     * settings.
     */
    public HtmlFiveWebView(Context context, boolean setSettings) {
        super(context);
        initWorkingSettingsForVideoInWebView();
    }

    public HtmlFiveWebView(Context context) {
        super(context);
        // A failure in initWebView is only logged; the mixed-content block below still runs.
        try {
            initWebView(context);
        } catch (Exception e) {
            String message = "HtmlFiveWebView | Constructor | Exception: " + e.getLocalizedMessage();
            Log.d(TAG, message);
        }
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    private void initWebView(Context context) {
        if (mViewVisibilityEventListener == null) {
            mViewVisibilityEventListener = new ViewVisibilityEventListener(this);
            mViewVisibilityEventListener.setViewVisibilityEventListener(new IViewVisibilityEventListener() {

                @Override
                public void onViewBecameVisible(boolean isVisible) {
                    if (mWebViewVisibilityListener != null) {
                        mWebViewVisibilityListener.onWebViewBecameVisible(isVisible);
                    }
                }
            });
        }

        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        WebView.setWebContentsDebuggingEnabled(ConstantDef.DGM);
        setDrawingCacheBackgroundColor(0);
        // An alpha of 1 out of 255 makes the background almost fully transparent black, not
        // zero-alpha.
        setBackgroundColor(Color.argb(1, 0, 0, 0));

        setFocusableInTouchMode(true);
        setFocusable(true);

        // The animation cache is enabled only below API level 23.
        if (Build.VERSION.SDK_INT < 23) {
            setAnimationCacheEnabled(true);
        }

        setBackground(null);
        getRootView().setBackground(null);

        getSettings().setDatabaseEnabled(true);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);
        getSettings().setGeolocationDatabasePath(context.getFilesDir().toString());
        getSettings().setAllowContentAccess(false);
        getSettings().setDefaultTextEncodingName("utf-8");
        getSettings().setGeolocationEnabled(true);
        getSettings().setSupportMultipleWindows(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setBlockNetworkImage(false);

        // An empty object makes applyProperties apply each default: gesture not required, DOM
        // storage and file access on, zoom off, hardware layer and no cache. The explicit calls
        // that follow set the same values again.
        JSONObject jsonObject = new JSONObject();
        applyProperties(jsonObject);

        getSettings().setMediaPlaybackRequiresUserGesture(false);

        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);

        getSettings().setSupportZoom(false);

        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setSaveFormData(false);

        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);

        // Pages load from the network without using the HTTP cache.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    /**
     * Differs from initWebView in four ways: it accepts first- and third-party cookies and uses
     * the NORMAL layout algorithm. It also skips the visibility listener and applyProperties, and
     * it leaves the scroll bars enabled.
     */
    private void initWorkingSettingsForVideoInWebView() {
        getSettings().setJavaScriptEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it applies only to this instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        setDrawingCacheBackgroundColor(0);
        setBackgroundColor(Color.argb(1, 0, 0, 0));

        setFocusableInTouchMode(true);
        setFocusable(true);

        if (Build.VERSION.SDK_INT < 23) {
            setAnimationCacheEnabled(true);
        }
        getSettings().setDatabaseEnabled(true);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);
        getSettings().setGeolocationDatabasePath(getContext().getFilesDir().toString());
        getSettings().setAllowContentAccess(false);
        getSettings().setDefaultTextEncodingName("utf-8");
        getSettings().setGeolocationEnabled(true);
        getSettings().setSupportMultipleWindows(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setBlockNetworkImage(false);

        getSettings().setMediaPlaybackRequiresUserGesture(false);

        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);

        getSettings().setSupportZoom(false);

        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setSaveFormData(false);

        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);

        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        WebView.setWebContentsDebuggingEnabled(ConstantDef.DGM);

        getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * Each setting is read with optBoolean or optInt, so a missing key falls back to the default
     * shown. For example, {"setHardwareAcceleration":false} switches to a software layer while
     * every other value takes its default. A null object skips every setting, and setCacheMode
     * expects a WebSettings cache-mode int.
     */
    public void applyProperties(JSONObject jsonObject) {
        if (jsonObject != null) {
            getSettings().setMediaPlaybackRequiresUserGesture(jsonObject.optBoolean("setMediaPlaybackRequiersGesture", false));
            getSettings().setDomStorageEnabled(jsonObject.optBoolean("setDomStorageEnabled", true));

            getSettings().setAllowFileAccess(jsonObject.optBoolean("setAllowFileAccess", true));

            getSettings().setSupportZoom(jsonObject.optBoolean("setZoomSupport", false));

            getSettings().setAllowFileAccessFromFileURLs(jsonObject.optBoolean("setAllowFileAccessFromFileUrls", false));
            getSettings().setAllowUniversalAccessFromFileURLs(jsonObject.optBoolean("setAllowUniversalAccessFromFileURLs", false));

            if (jsonObject.optBoolean("setHardwareAcceleration", true)) {
                setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            } else {
                setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }

            getSettings().setSaveFormData(jsonObject.optBoolean("setSaveFormData", false));

            getSettings().setLoadWithOverviewMode(jsonObject.optBoolean("setLoadWithOverviewMode", false));
            getSettings().setUseWideViewPort(jsonObject.optBoolean("setUseWideViewPort", false));

            getSettings().setCacheMode(jsonObject.optInt("setCacheMode", WebSettings.LOAD_NO_CACHE));

            // The key's value is not read; whether the key is present or not, the same
            // near-transparent background is set again below.
            if (jsonObject.has("setBackgroundColor")) {
                try {
                    setBackgroundColor(Color.argb(1, 0, 0, 0));
                } catch (Exception ignored) {
                }
            }
        }
        // Runs even for a null argument, so every call ends with this background.
        setBackgroundColor(Color.argb(1, 0, 0, 0));
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return false;
    }

    @Override
    public void computeScroll() {
    }

    /**
     * Synchronized on this instance. It loads an empty URL, stops loading and clears the
     * back/forward history and child views, but it does not call destroy().
     */
    public synchronized void stopAndReleaseWebView() {
        this.loadUrl("");
        this.stopLoading();
        this.clearHistory();
        this.removeAllViews();
        this.destroyDrawingCache();
    }

    /**
     * May be set or replaced at any time; while it is null, visibility changes are dropped.
     */
    public void setWebViewVisibilityListener(WebViewVisibilityListener webViewVisibilityListener) {
        mWebViewVisibilityListener = webViewVisibilityListener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public interface WebViewVisibilityListener {
        /**
         * Will be triggered every time the WebView will be on background or on foreground.
         *
         * @param isVisible true if WebView is on foreground
         */
        void onWebViewBecameVisible(boolean isVisible);
    }
}
