/*
 * Hosts one WebView for an ad page and carries calls in both directions. Outgoing calls are
 * JavaScript strings prefixed with the page object and evaluated on the main thread. Incoming
 * calls arrive on PageBridge, which posts each one to the main thread before it reaches the
 * listener or the pending banner callback. Banner load and show each keep only their latest
 * callback, so a second request replaces the first. The widget type and style id set on the view
 * feed the page's parameters and its stored values; after destroy, calls from the SDK to the page
 * do nothing.
 */
package com.cymevia.sdk.ads.internal.html_view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cymevia.general.parentalLock.ParentalLockDialog;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.SdkCookieManager;
import com.cymevia.general.utils.StorageLife;
import com.cymevia.sdk.CymeViaSDK;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.server.APIManager;

import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * The view of an ad page and the bridge between the page and the SDK. The SDK calls the page's
 * functions on window.cymevia; the page calls the SDK through the JavaScript interface
 * CymeViaBridge, whose calls reach the listener on the main thread.
 */
public class HtmlViewWrapper extends FrameLayout {

    public static final String JAVASCRIPT_INTERFACE_NAME = "CymeViaBridge";
    private static final String PAGE_OBJECT = "cymevia";
    private static final String TAG = HtmlViewWrapper.class.getSimpleName();

    /**
     * Null when the WebView could not be made, and again after destroy; webViewInitialized is true
     * only between a successful construction and destroy.
     */
    public HtmlFiveWebView mWebView;
    public boolean webViewInitialized;

    private final APIManager mApiManager;
    /**
     * JavaScript interface methods run on a WebView background thread, and WebView calls belong on
     * the main thread, so traffic in both directions is posted through this handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IOnHtmlWebViewInterface mHtmlWebViewListener;
    private Activity mInFocusActivity;
    private String mWidgetType;
    private String mStyleId;
    private BannerLoadJSInterface mBannerLoadCallback;
    private BannerShowJSInterface mBannerShowCallback;

    /**
     * The page's answer to loadBanner.
     */
    public interface BannerLoadJSInterface {
        void onSuccess();

        void onError(KPError error);
    }

    /**
     * The page's answers to showBanner.
     */
    public interface BannerShowJSInterface {
        void onSuccess();

        void onImpression();

        void onError(int errType, String message);
    }

    public HtmlViewWrapper(Activity activity, APIManager apiManager) {
        super(activity);
        mInFocusActivity = activity;
        mApiManager = apiManager;
        // Making a WebView can throw, for example when the system WebView is unavailable. The
        // error is logged and the wrapper stays empty instead of failing the host.
        try {
            mWebView = new HtmlFiveWebView(activity);
            // The bridge is added before any page loads, because an added interface becomes
            // visible to a page only from the next load.
            mWebView.addJavascriptInterface(new PageBridge(), JAVASCRIPT_INTERFACE_NAME);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    notifyListener(listener -> listener.onHtmlFinishedLoading());
                }
            });
            // Visibility changes of the WebView are passed on to the page; for example, hiding it
            // runs cymevia.setVisible(false).
            mWebView.setWebViewVisibilityListener(isVisible -> callPage("setVisible(" + isVisible + ")"));
            addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            webViewInitialized = true;
        } catch (Exception e) {
            KPLogger.e(TAG, "Error when trying to make the ad's WebView: " + e.getMessage());
        }
    }

    /**
     * Runs the page's function, for example "startAd()".
     */
    private void callPage(final String call) {
        // Posted even when already on the main thread, so calls run in the order they were made. A
        // call after destroy finds no WebView and is dropped, and the page's return value is
        // ignored.
        mHandler.post(() -> {
            if (mWebView != null) {
                mWebView.evaluateJavascript(PAGE_OBJECT + "." + call, null);
            }
        });
    }

    private void notifyListener(final Consumer<IOnHtmlWebViewInterface> callback) {
        // The listener is read when the post runs, not when the page called, so a listener cleared
        // by destroy in the meantime hears nothing.
        mHandler.post(() -> {
            if (mHtmlWebViewListener != null) {
                callback.accept(mHtmlWebViewListener);
            }
        });
    }

    /**
     * Opens an outside link; while the parental lock is active, only after its gate is passed.
     */
    private void openLink(final String url) {
        // While the lock is active, the link opens only after the gate is passed; failing the gate
        // or closing the dialog opens nothing.
        if (ParentalLockDialog.isParentalLockActive(mInFocusActivity)) {
            ParentalLockDialog.startParentalDialog(mInFocusActivity, true, ParentalLockDialog.PIVOT_X_FACTOR,
                    ParentalLockDialog.PIVOT_Y_FACTOR, new ParentalLockDialog.IOnParentalDialogListener() {
                        @Override
                        public void onCloseDialog() {
                        }

                        @Override
                        public void onInputPass(boolean isPassed) {
                            if (isPassed) {
                                startLinkActivity(url);
                            }
                        }
                    });
        } else {
            startLinkActivity(url);
        }
    }

    private void startLinkActivity(String url) {
        try {
            // A failure to open the link, such as no app that handles it, is logged rather than
            // thrown back into the page's call.
            mInFocusActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            KPLogger.e(TAG, "Error when trying to open a link: " + e.getMessage());
        }
    }

    public void loadHtml(String url) {
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Hands the page the waterfall's keys (name to index) and the item to show.
     */
    public void loadContent(String keysJson, String itemJson) {
        // Both arguments are inserted as JavaScript source, so they must already be JSON text;
        // keys {"a":0} and item {"b":1} become cymevia.loadContent({"a":0}, {"b":1}).
        callPage("loadContent(" + keysJson + ", " + itemJson + ")");
    }

    public void startAd() {
        callPage("startAd()");
    }

    public void pauseVastAd() {
        callPage("pauseVastAd()");
    }

    public void resumeVastAd() {
        callPage("resumeVastAd()");
    }

    public void stopVastAd() {
        callPage("stopVastAd()");
    }

    /**
     * Asks the page to load the banner with its properties; the page answers through
     * onBannerLoaded or onBannerLoadFailed.
     */
    public void loadBanner(JSONObject properties, BannerLoadJSInterface callback) {
        // The callback is stored before the request goes out, so the page's answer through
        // PageBridge finds it; a later loadBanner replaces it.
        mBannerLoadCallback = callback;
        // JSONObject's text form is an object literal, so the page receives
        // cymevia.loadBanner({...}).
        callPage("loadBanner(" + properties + ")");
    }

    /**
     * Asks the page to show the banner; the page answers through onBannerShown or
     * onBannerShowFailed, and onBannerImpression.
     */
    public void showBanner(BannerShowJSInterface callback) {
        mBannerShowCallback = callback;
        callPage("showBanner()");
    }

    public void hideBanner() {
        callPage("hideBanner()");
    }

    /**
     * Asks the page to close the widget; the page answers through onClose.
     */
    public void requestWidgetClose(String widgetType) {
        // quote turns the type into a JavaScript string literal with quotes and escapes; for
        // example, x becomes "x".
        callPage("requestWidgetClose(" + JSONObject.quote(widgetType) + ")");
    }

    public void setHtmlWebViewListener(IOnHtmlWebViewInterface htmlWebViewListener) {
        mHtmlWebViewListener = htmlWebViewListener;
    }

    public String getWidgetType() {
        return mWidgetType;
    }

    public void setWidgetType(String widgetType) {
        mWidgetType = widgetType;
    }

    public void setStyleID(String styleId) {
        mStyleId = styleId;
    }

    public void setInFocusActivityContext(Activity activity) {
        mInFocusActivity = activity;
    }

    /**
     * Releases the WebView; a new view is needed for the next ad.
     */
    public void destroy() {
        // The listener is cleared first, so any page calls already queued reach no one.
        mHtmlWebViewListener = null;
        webViewInitialized = false;
        if (mWebView != null) {
            // Once destroyed, the WebView cannot be reused, so the field is set to null and a new
            // wrapper is needed for the next page.
            mWebView.stopAndReleaseWebView();
            removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * The page's calls: the JavaScript interface CymeViaBridge.
     */
    public class PageBridge {

        @JavascriptInterface
        public void onViewReady() {
            notifyListener(listener -> listener.onViewReady());
        }

        @JavascriptInterface
        public void onAdLoaded(boolean disableBack) {
            notifyListener(listener -> listener.onAdLoaded(disableBack));
        }

        @JavascriptInterface
        public void onAdStarted() {
            notifyListener(listener -> listener.onAdStarted());
        }

        @JavascriptInterface
        public void onAdImpression() {
            notifyListener(listener -> listener.onAdImpression());
        }

        @JavascriptInterface
        public void onAdFailedToLoad(int code, String message) {
            notifyListener(listener -> listener.onAdFailedToLoad(new KPError(code, message)));
        }

        @JavascriptInterface
        public void onAdFailedToStart(int code, String message) {
            notifyListener(listener -> listener.onAdFailedToStart(code, message));
        }

        @JavascriptInterface
        public void onErrorReceived(String message) {
            notifyListener(listener -> listener.onErrorReceived(message));
        }

        @JavascriptInterface
        public void onRewarded() {
            notifyListener(listener -> listener.onRewarded());
        }

        @JavascriptInterface
        public void onClose() {
            notifyListener(listener -> listener.onClose());
        }

        @JavascriptInterface
        public void onBannerLoaded() {
            // Banner answers go to the callback stored by loadBanner or showBanner, not to the
            // listener.
            mHandler.post(() -> mBannerLoadCallback.onSuccess());
        }

        @JavascriptInterface
        public void onBannerLoadFailed(int code, String message) {
            mHandler.post(() -> mBannerLoadCallback.onError(new KPError(code, message)));
        }

        @JavascriptInterface
        public void onBannerShown() {
            mHandler.post(() -> mBannerShowCallback.onSuccess());
        }

        @JavascriptInterface
        public void onBannerImpression() {
            mHandler.post(() -> mBannerShowCallback.onImpression());
        }

        @JavascriptInterface
        public void onBannerShowFailed(int code, String message) {
            mHandler.post(() -> mBannerShowCallback.onError(code, message));
        }

        /**
         * What the page needs to call the ad server itself, as JSON. A view made before init has
         * no API manager of its own and asks the SDK's.
         */
        @JavascriptInterface
        public String getParameters() {
            try {
                // The manager is read at call time, so a view made before init uses the SDK's
                // manager once it exists.
                APIManager apiManager = mApiManager != null ? mApiManager : CymeViaSDK.getAPIManager();
                // style_id is added to the manager's parameters; if no style id was set,
                // JSONObject.put with null leaves the key out.
                return new JSONObject(apiManager.getWebViewParameters(mWidgetType)).put("style_id", mStyleId).toString();
            } catch (Exception e) {
                KPLogger.e(TAG, "Error when trying to make the page's parameters: " + e.getMessage());
                return "{}";
            }
        }

        /**
         * Stores a value for the page's widget type, until its ad closes.
         */
        @JavascriptInterface
        public void setValue(String key, String value) {
            // Values are scoped by the widget type set through setWidgetType, which is null until
            // it is set.
            SdkCookieManager.setValue(getContext(), mWidgetType, StorageLife.WIDGET, key, value);
        }

        @JavascriptInterface
        public String getValue(String key) {
            return SdkCookieManager.getValue(getContext(), mWidgetType, StorageLife.WIDGET, key);
        }

        @JavascriptInterface
        public void openLink(String url) {
            // Posted because the dialog and startActivity need the main thread.
            // HtmlViewWrapper.this selects the outer method, since this bridge method has the same
            // name.
            mHandler.post(() -> HtmlViewWrapper.this.openLink(url));
        }
    }
}
