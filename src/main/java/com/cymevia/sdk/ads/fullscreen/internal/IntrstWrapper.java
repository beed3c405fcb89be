/*
 * Runs one full-screen interstitial or rewarded ad placement, from the server waterfall request
 * through HTML loading to launching the display activity. load() asks ContentLogicLoader for a
 * waterfall, and its callback resolves a URL for the first item and loads it into an HTML web
 * view. The web view callbacks then move the view state, fall through to later items on failure
 * and post EventMessages, tagged with uniquePlacementId, on the default EventBus. show() is
 * accepted only once the state is LOADED and starts CymeViaActivity. Failed loads feed an
 * exponential throttle that makes load() re-post the last error instead of requesting again, and
 * an Open Measurement session runs from HTML load until close or failure.
 */
package com.cymevia.sdk.ads.fullscreen.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.cymevia.general.EventMessage;
import com.cymevia.general.WidgetType;
import com.cymevia.general.assets_handling.StyleParser;
import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.structure.ContentData;
import com.cymevia.general.structure.ContentItem;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.PropertiesObj;
import com.cymevia.general.utils.SdkCookieManager;
import com.cymevia.general.utils.StorageLife;
import com.cymevia.sdk.CymeViaSDK;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.AdType;
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager;
import com.cymevia.sdk.ads.fullscreen.CymeViaActivity;
import com.cymevia.sdk.ads.internal.html_view.HtmlManager;
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;
import com.cymevia.sdk.ads.internal.html_view.IOnHtmlWebViewInterface;
import com.cymevia.sdk.ads.internal.uniqueplacement.UniqueInterstitialListener;
import com.cymevia.sdk.ads.internal.uniqueplacement.UniquePlacementHelper;
import com.cymevia.sdk.omid.OMService;
import com.cymevia.sdk.omid.OMSessionAdapter;
import com.cymevia.sdk.server.APIManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class IntrstWrapper {
    protected static final int REQUEST_FILTER_TIMEOUT = 5000;
    protected static IntrstWrapper mInstance;
    private final String mInstanceId;
    private final APIManager apiManager;
    private final OMService omidService;
    /**
     * Set to null by destroy(), so getPlacementHelper() returns null after that call.
     */
    private UniquePlacementHelper mUniquePlacementHelper;
    protected Activity mActivity;
    protected ContentLogicLoader mContentLogicLoader;
    protected ContentData mContentData;
    protected JSONObject mProperties;
    protected HtmlViewWrapper webView;
    /**
     * Filled from the web view's onAdLoaded callback and passed to the activity as
     * DISABLE_BACK_KEY when the ad is opened.
     */
    protected boolean mBackButtonDisabled;
    /**
     * Taken with tryLock in openView, so a launch attempt that cannot get the lock returns without
     * starting the activity.
     */
    protected Lock mLaunchLock;
    /**
     * Replaced by the STYLE_ID from stored server properties in validateLayoutAndAssets; it is
     * sent with every waterfall request and passed to the activity.
     */
    protected String mStyleId = "10";
    protected boolean mIsInitializationFinished = false;
    protected boolean mIsLoaded = false;
    /**
     * Set by show() and cleared by load() and onAdClose; while it is true, a web view error that
     * arrives outside SHOWING is reported as a show failure instead of a load failure.
     */
    protected boolean mIsShowRequested = false;
    protected boolean mIsLoadRequested = false;
    protected boolean mIsLoadRequestedWhileNotReady;
    protected long mLoadRequestTM = 0L;
    /**
     * Picks the widget type given to the web view and to cookie storage. It also picks the
     * waterfall flag, "0" for Interstitial and "1" otherwise.
     */
    protected AdType mAdRequestType = AdType.Interstitial;
    protected InnerHelperInterface mInnerHelperInterface;
    // State machine of the full screen ad: CLOSED -> LOADING -> LOADED -> SHOWING -> CLOSED
    private VIEW_STATE mViewState;
    /**
     * Waterfall items from the last onDataReady; mCurrentIndex is the item now loading, and later
     * items are tried in order when one fails.
     */
    private ArrayList<ContentItem> mContentList = new ArrayList<>();
    private int mCurrentIndex;
    /**
     * When true, a loaded ad is shown at once instead of posting READY, onAdOpen posts nothing,
     * and a failure on the last item only closes the state.
     */
    private boolean mIsLocal = false;
    /**
     * Refreshed from server properties on every canBlockCall, falling back to 30 seconds.
     */
    private int MAX_TIME_TO_BLOCK = 30; // seconds
    /**
     * Epoch seconds of the last failed response and the count of failures in a row; both go back
     * to zero on a successful load.
     */
    private long lastTryRequestTimeStamp = 0;
    private long requestTryNum = 0;
    /**
     * Attached to every posted event so listeners can tell this placement's events apart. It is
     * also handed to the web view and the activity.
     */
    private String uniquePlacementId;
    /**
     * The kind of the last failure, re-posted by sendErrorResponse when load() is throttled.
     */
    private LastError error;

    /**
     * Non-null only while a measurement session is running.
     */
    private OMSessionAdapter omSessionAdapter;

    public IntrstWrapper(Activity activity, String instanceId, APIManager apiManager, OMService omidService) {
        // Sets the state before anything else can query it, so the state checks never see an unset
        // state.
        setStateClosed();
        this.mActivity = activity;
        this.mInstanceId = instanceId;
        this.apiManager = apiManager;
        this.omidService = omidService;
        this.mUniquePlacementHelper = new UniquePlacementHelper();
        this.uniquePlacementId = mUniquePlacementHelper.getUniqueId();
        // A close reported through the placement helper finishes measurement, closes the state and
        // runs the same cleanup as onAdClose.
        this.mUniquePlacementHelper.setInternalInterstitialListener(new UniqueInterstitialListener() {
            @Override
            public void onInterstitialClose() {
                safeFinishOMSession();
                setStateClosed();
                if (mInnerHelperInterface != null) {
                    mInnerHelperInterface.onAdClose();
                }
            }
        });

        // greenrobot EventBus throws when the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        mLaunchLock = new ReentrantLock();

        // Exposed through getHelperInterface so other SDK code can report open and close of this
        // placement.
        mInnerHelperInterface = new InnerHelperInterface() {

            @Override
            public void onAdOpen() {
                if (!mIsLocal)
                    sendEventToEventBus(EventMessage.MessageType.ON_AD_SHOWN);
            }

            @Override
            public void onAdClose() {
                mIsShowRequested = false;
                mIsLoaded = false;
                // Clears the widget-lifetime cookie storage of the widget type this placement last
                // requested.
                if (mAdRequestType != null && mAdRequestType == AdType.Rewarded) {
                    SdkCookieManager.resetStorage(mActivity, WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue(), StorageLife.WIDGET);
                } else {
                    SdkCookieManager.resetStorage(mActivity, WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue(), StorageLife.WIDGET);
                }
            }
        };

        mContentLogicLoader = new ContentLogicLoader(apiManager, new ContentLogicLoader.IOnContentDataReadyCallback() {
            @Override
            public void onDataReady(ContentData data) {
                // Replaces any earlier waterfall and restarts at index 0. With an empty item list
                // nothing is posted and the state stays as load() left it.
                mContentData = data;
                String tempUrl = null;
                mContentList = new ArrayList<>();
                mContentList.addAll(data.getContentDataItems());
                if (mContentList.size() > 0) {
                    mCurrentIndex = 0;
                    ContentItem interstitialItem = mContentList.get(mCurrentIndex);
                    tempUrl = getUrlFromContent(interstitialItem);
                    PropertiesObj propertiesObj = ServerConfigStorage.getInstance().loadAppProperties();
                    // Per-item URL first, then the per-type default in getUrlFromContent, then the
                    // global interstitial link. If all are null, the load fails.
                    if (tempUrl == null && propertiesObj != null) {
                        tempUrl = propertiesObj.getInterstitialHtmlLink();
                    }
                    if (tempUrl != null) {
                        // The result is the web view's initialized flag after loadHtml; false is
                        // reported as loadFailedWebViewInit.
                        boolean success = prepareWebViewWithLink(tempUrl);
                        if (!success)
                            onLoadFailed(new KPError(KPError.Type.loadFailedWebViewInit));
                    } else
                        onLoadFailed(new KPError(KPError.Type.loadFailed));
                }
            }

            @Override
            public void onNoContentOffers() {
                // An empty waterfall counts as a failure for throttling and is posted as NO_OFFERS
                // with a noOffer error.
                setNegativeResponse(LastError.NO_OFFERS);
                sendEventToEventBusWithError(EventMessage.MessageType.NO_OFFERS, new KPError(KPError.Type.noOffer));
                setStateClosed();
            }

            @Override
            public void onLoadContentFailed(KPError error) {
                // Counts toward the throttle, posts LOAD_FAILED with the loader's own error, and
                // drops back to CLOSED so a later load() is accepted.
                setNegativeResponse(LastError.LOAD_FAILED);
                sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, error);
                setStateClosed();
            }

        });

        // INIT_SDK is posted once, so a wrapper made after init reads the stored style now.
        if (CymeViaSDK.isInitialised())
            validateLayoutAndAssets();
    }

    /**
     * Returns true, and re-posts the last error, when the previous failure is too recent. The wait
     * is 2^failures seconds, capped at the server maximum. A maximum of zero or less turns
     * throttling off.
     */
    private synchronized boolean canBlockCall() {
        MAX_TIME_TO_BLOCK = getMaxThrottleTime();
        if (MAX_TIME_TO_BLOCK > 0) {
            try {
                if (requestTryNum == 0 || lastTryRequestTimeStamp == 0) {
                    KPLogger.w("not blocking waterfall");
                    return false;
                }

                // Example: after 3 failures the delay is 8 s, so a call 5 s after the last failure
                // is blocked. After 6 failures the delay of 64 s is capped at 30 s.
                long seconds = getTimeStamp() - lastTryRequestTimeStamp;
                long delay = (long) Math.pow(2, requestTryNum);
                if (seconds < (delay > MAX_TIME_TO_BLOCK ? MAX_TIME_TO_BLOCK : delay)) {
                    // The error is posted 500 ms later instead of inside this synchronized call.
                    sendErrorResponse(error);
                    return true;
                }

            } catch (Exception e) {
                // Any failure here clears both counters, so the call goes through unthrottled.
                requestTryNum = 0;
                lastTryRequestTimeStamp = 0;
                KPLogger.w(e.toString());
            }
        }
        return false;
    }

    /**
     * skipClosingActivity travels as the event flag; a show failure passes true and a normal close
     * passes false.
     */
    private void closeFullScreenAd(boolean skipClosingActivity) {
        safeFinishOMSession();
        setStateClosed();
        sendEventToEventBus(EventMessage.MessageType.CLOSE_FULL_SCREEN_AD, skipClosingActivity);
    }

    /**
     * Without an activity or stored app properties the limit is 30 seconds.
     */
    private int getMaxThrottleTime() {
        if (mActivity == null) {
            return 30;
        } else {
            PropertiesObj propertiesObj = ServerConfigStorage.getInstance().loadAppProperties();
            int maxThrottleTime = 30;
            if (propertiesObj != null) {
                maxThrottleTime = propertiesObj.getMaxThrottleTime();
            }
            return maxThrottleTime;
        }
    }

    private long getTimeStamp() {

        // Whole seconds since the epoch, the unit used by the throttle counters.
        long t = System.currentTimeMillis();
        return TimeUnit.MILLISECONDS.toSeconds(t);
    }

    public InnerHelperInterface getHelperInterface() {
        return mInnerHelperInterface;
    }

    /**
     * Uses the item's own HTML URL first, then the server default for its HTML type. Types not
     * listed, or any exception, leave null, and the caller then tries the global link.
     */
    private String getUrlFromContent(ContentItem interstitialItem) {
        String tempUrl = null;
        try {
            PropertiesObj propertiesObj = ServerConfigStorage.getInstance().loadAppProperties();
            tempUrl = interstitialItem.getHTMLUrl();
            if (tempUrl == null && propertiesObj != null) {
                switch (interstitialItem.getHtmlType()) {
                    case VAST:
                        tempUrl = propertiesObj.getInterstitialDefaultLinkForType("vast");
                        break;
                    case DOUBLE_CLICK:
                        tempUrl = propertiesObj.getInterstitialDefaultLinkForType("double_click");
                        break;
                    case MRAID:
                        tempUrl = propertiesObj.getInterstitialDefaultLinkForType("mraid");
                        break;
                    case SUPER_AWESOME:
                        tempUrl = propertiesObj.getInterstitialDefaultLinkForType("super_awesome");
                        break;
                    case JAVASCRIPT:
                        tempUrl = propertiesObj.getInterstitialDefaultLinkForType("javascript");
                        break;
                }
            }
        } catch (Exception e) {
        }
        return tempUrl;
    }

    private boolean hasAnotherInterstitial() {
        // Example: with 3 items, index 1 gives true and index 2 gives false.
        if (mCurrentIndex < mContentList.size() - 1) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isStateClosed() {

        return (mViewState == VIEW_STATE.CLOSED) ? true : false;
    }

    private boolean isStateLoaded() {

        if (mViewState == VIEW_STATE.LOADED) {
            KPLogger.w(FullScreenAdManager.TAG, "isStateLoaded = true");
            return true;
        } else {
            KPLogger.w(FullScreenAdManager.TAG, "isStateLoaded = false");
            return false;
        }
    }

    private boolean isStateLoading() {
        if (mViewState == VIEW_STATE.LOADING) {
            KPLogger.w(FullScreenAdManager.TAG, "isStateLoading = true");
            return true;
        } else {
            KPLogger.w(FullScreenAdManager.TAG, "isStateLoading = false");
            return false;
        }
    }

    private boolean isStateShowing() {

        return (mViewState == VIEW_STATE.SHOWING) ? true : false;
    }

    private void loadNextInterstitial() {
        // The index moves forward before it is read; callers check hasAnotherInterstitial first so
        // it stays in range.
        ContentItem interstitialItem = mContentList.get(++mCurrentIndex);
        String tempUrl = getUrlFromContent(interstitialItem);
        PropertiesObj propertiesObj = ServerConfigStorage.getInstance().loadAppProperties();
        // Same fallback order as onDataReady: item URL, per-type default, then the global
        // interstitial link.
        if (tempUrl == null && propertiesObj != null) {
            tempUrl = propertiesObj.getInterstitialHtmlLink();
        }
        if (tempUrl != null) {
            boolean success = prepareWebViewWithLink(tempUrl);
            if (!success)
                onLoadFailed(new KPError(KPError.Type.loadFailedWebViewInit));
        } else
            onLoadFailed(new KPError(KPError.Type.loadFailed));
    }

    /**
     * Counts toward the throttle, posts LOAD_FAILED with the given error and returns to CLOSED.
     */
    private void onLoadFailed(KPError error) {
        setNegativeResponse(LastError.LOAD_FAILED);
        sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, error);
        setStateClosed();
    }

    private void onShowFailed(KPError error) {
        // Posts the failure first, then closes with skipClosingActivity set to true.
        sendEventToEventBusWithError(EventMessage.MessageType.ON_AD_FAILED_TO_SHOW, error);
        closeFullScreenAd(true);
    }

    /**
     * A new web view and listener are made only when there is none or it is not initialized.
     * Otherwise the existing view and listener are reused and only the URL is reloaded.
     */
    private synchronized boolean prepareWebViewWithLink(String tempUrl) {

        if (webView == null || !webView.webViewInitialized) {
            generateHtmlView();

            webView.setHtmlWebViewListener(new IOnHtmlWebViewInterface() {
                // methods from IOnHtmlWebViewInterface

                @Override
                public void onAdLoaded(boolean disableBack) {
                    mBackButtonDisabled = disableBack;
                    // A successful load resets the throttle counters for non-local requests and
                    // moves the state to LOADED before READY is posted.
                    mIsLoadRequested = false;
                    setStateLoaded();
                    if (!mIsLocal) {
                        setPositiveResponse();
                        sendEventToEventBus(EventMessage.MessageType.READY);
                    } else {
                        // Local requests open the ad as soon as it loads.
                        show();
                    }
                    if (mAdRequestType != null && mAdRequestType == AdType.Rewarded) {
                        webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue());
                    } else {
                        webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue());
                    }
                }

                @Override
                public void onAdStarted() {
                    sendEventToEventBus(EventMessage.MessageType.ON_AD_SHOWN);
                }

                @Override
                public void onErrorReceived(String msg) {
                    // Errors are routed by state. While SHOWING they close the ad, after show()
                    // they fail the show with 10500, during LOADING they fail the load with 10400,
                    // and otherwise ERROR_RECEIVED is posted and the state closes.
                    if (isStateShowing())
                        onClose();
                    else {
                        if (mIsShowRequested) {
                            onShowFailed(new KPError(10500, msg));
                        } else {
                            if (isStateLoading()) {
                                safeFinishOMSession();
                                mIsLoaded = false;
                                onLoadFailed(new KPError(10400, msg));
                            } else {
                                sendEventToEventBusWithError(EventMessage.MessageType.ERROR_RECEIVED, new KPError(10400, msg));
                                safeFinishOMSession();
                                setStateClosed();
                            }
                        }
                    }
                }

                @Override
                public void onAdImpression() {
                    sendEventToEventBus(EventMessage.MessageType.ON_AD_IMPRESSION);
                }

                @Override
                public void onAdFailedToLoad(KPError error) {
                    // The session is finished before the next item loads; it starts again when
                    // that item's HTML finishes.
                    safeFinishOMSession();
                    // A load failure falls through to the next waterfall item before reporting.
                    // Local requests never emit LOAD_FAILED; their state is only closed.
                    boolean hasMore = hasAnotherInterstitial();
                    // Only the last item's failure is reported, and only that one sets the
                    // throttle; earlier failures move on to the next item.
                    if (hasMore) {
                        loadNextInterstitial();
                    } else {
                        mIsLoaded = false;
                        if (!mIsLocal)
                            onLoadFailed(error);
                        else
                            setStateClosed();
                    }
                    if (mAdRequestType != null && mAdRequestType == AdType.Rewarded) {
                        webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue());
                    } else {
                        webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue());
                    }
                }

                @Override
                public void onClose() {
                    closeFullScreenAd(false);
                }

                @Override
                public void onAdFailedToStart(final int failCause, final String message) {
                    onShowFailed(new KPError(failCause, message));
                }

                @Override
                public void onHtmlFinishedLoading() {
                    // safeStartOMSession does nothing if a session already exists, so repeated
                    // finish events make one session.
                    safeStartOMSession();
                    super.onHtmlFinishedLoading();
                }

                @Override
                public void onRewarded() {
                    super.onRewarded();
                    sendEventToEventBus(EventMessage.MessageType.REWARDED);
                }

                @Override
                public void onViewReady() {
                    super.onViewReady();
                    // Sends the key map and the current item's JSON to the page once the view is
                    // ready. mIsInitializationFinished is set even if the index is out of range.
                    if (mContentList.size() > mCurrentIndex) {
                        ContentItem item = mContentList.get(mCurrentIndex);
                        String keysJson;
                        HashMap<String, Integer> keysMap = mContentData.getmKeysMap();
                        String jsonItem = item.getJSONitem().toString();
                        keysJson = new JSONObject(keysMap).toString();
                        webView.loadContent(keysJson, jsonItem);
                    }
                    mIsInitializationFinished = true;

                }

            });
        }
        if (mAdRequestType != null && mAdRequestType == AdType.Rewarded) {
            webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue());
        } else {
            webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue());
        }
        webView.loadHtml(tempUrl);
        return webView.webViewInitialized;
    }

    /**
     * Finishes and drops the session; calling it with no session does nothing, so close paths may
     * call it more than once.
     */
    private void safeFinishOMSession() {
        KPLogger.d(FullScreenAdManager.TAG, "startOMSession");
        if (omSessionAdapter != null) {
            omSessionAdapter.finish();
            omSessionAdapter = null;
        }
    }

    private void safeStartOMSession() {
        KPLogger.d(FullScreenAdManager.TAG, "startOMSession");
        if (omSessionAdapter != null) {
            return;
        }

        // createSession may return null; then no session runs and the next HTML finish tries
        // again.
        omSessionAdapter = omidService.createSession(webView.mWebView);
        if (omSessionAdapter != null) {
            omSessionAdapter.start();
        }
    }

    private void sendErrorResponse(final LastError error) {
        // The no-argument Handler binds to the calling thread's Looper, so the event is posted 500
        // ms later on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    switch (error) {
                        case LOAD_FAILED:
                            sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, new KPError(KPError.Type.loadFailed));
                            KPLogger.w("blocking waterfall LOAD_FAILED try = " + requestTryNum);
                            break;
                        case NO_OFFERS:
                            sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, new KPError(KPError.Type.noOffer));
                            KPLogger.w("blocking waterfall NO_OFFERS try = " + requestTryNum);
                            break;

                    }
                } else {
                    sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, new KPError(KPError.Type.loadFailed));
                    KPLogger.w("blocking waterfall LOAD_FAILED try = " + requestTryNum);
                }
            }
        }, 500);
    }

    private void sendEventToEventBus(EventMessage.MessageType messageType) {
        sendEventToEventBus(messageType, false);
    }

    /**
     * isFlag carries the skipClosingActivity value to listeners of CLOSE_FULL_SCREEN_AD.
     */
    private void sendEventToEventBus(EventMessage.MessageType messageType, boolean isFlag) {
        EventMessage msg = new EventMessage(messageType);
        msg.setAdditionalParam(uniquePlacementId);
        msg.setFlag(isFlag);
        EventBus.getDefault().post(msg);
    }

    private void sendEventToEventBusWithError(EventMessage.MessageType messageType, KPError error) {
        EventMessage msg = new EventMessage(messageType);
        msg.setAdditionalParam(uniquePlacementId);
        msg.setError(error);
        EventBus.getDefault().post(msg);
    }

    /**
     * Example: the third failure in a row leaves requestTryNum at 3, which makes the next throttle
     * window 8 seconds.
     */
    private synchronized void setNegativeResponse(LastError errorMessage) {
        requestTryNum++;
        lastTryRequestTimeStamp = getTimeStamp();
        error = errorMessage;
    }

    private synchronized void setPositiveResponse() {
        requestTryNum = 0;
        lastTryRequestTimeStamp = 0;
    }

    private void setStateClosed() {
        KPLogger.w(FullScreenAdManager.TAG, "setStateClosed");
        mViewState = VIEW_STATE.CLOSED;
    }

    private void setStateLoaded() {
        KPLogger.w(FullScreenAdManager.TAG, "setStateLoaded");
        mViewState = VIEW_STATE.LOADED;
    }

    private void setStateLoading() {
        KPLogger.w(FullScreenAdManager.TAG, "setStateLoading");
        mViewState = VIEW_STATE.LOADING;
    }

    private void setStateShowing() {
        KPLogger.w(FullScreenAdManager.TAG, "setStateShowing");
        mViewState = VIEW_STATE.SHOWING;
    }

    private void validateLayoutAndAssets() {
        // Reads the stored properties for this manager's tag. Without them, LOAD_FAILED is posted
        // with no error object and counts toward the throttle.
        mProperties = ServerConfigStorage.getInstance().loadProperties(FullScreenAdManager.TAG);
        if (mProperties != null) {
            mStyleId = mProperties.optString(StyleParser.STYLE_ID);
        } else {
            setNegativeResponse(LastError.LOAD_FAILED);
            sendEventToEventBus(EventMessage.MessageType.LOAD_FAILED);
        }
    }

    /**
     * Stops event delivery to this instance and releases the placement helper.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        mUniquePlacementHelper.destroy();
        mUniquePlacementHelper = null;
    }

    /**
     * Protected so a subclass can supply a different web view; it must set webView before
     * prepareWebViewWithLink attaches its listener.
     */
    protected void generateHtmlView() {
        webView = HtmlManager.initIntrstDefaultHtmlView(mActivity, uniquePlacementId, apiManager);
    }

    public AdType getAdType() {
        return mAdRequestType;
    }

    public boolean getIsLocal() {
        return mIsLocal;
    }

    public UniquePlacementHelper getPlacementHelper() {
        return mUniquePlacementHelper;
    }

    public boolean isInterstitialClosed() {
        return isStateClosed();
    }

    public boolean isInterstitialLoaded() {

        return isStateLoaded();
    }

    /**
     * Calls while SHOWING, LOADING or LOADED are ignored, and throttled calls re-post the last
     * error. Any type other than Interstitial, null included, requests the rewarded waterfall with
     * flag "1".
     */
    public synchronized void load(AdType type) {

        // ignore when showing ad
        if (isStateShowing())
            return;
        // ignore when loading in progress
        if (isStateLoading())
            return;

        if (isStateLoaded()) {
            return;
        }

        // delay call because of exceeding of max throttle time
        if (canBlockCall()) {
            return;
        }

        mIsShowRequested = false;

        mAdRequestType = type;

        if (type == AdType.Interstitial) {
            mContentLogicLoader.loadWaterfall(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue(), mStyleId, "0");
        } else {
            mContentLogicLoader.loadWaterfall(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue(), mStyleId, "1");
        }

        // The index and the LOADING state are set after the waterfall request has been issued.
        mCurrentIndex = 0;
        setStateLoading();
    }

    @Subscribe
    public void onHandleEvent(EventMessage event) {
        // Reloads the style once the SDK reports initialization; the constructor covers wrappers
        // made after that event.
        if (event.getMessageType() == EventMessage.MessageType.INIT_SDK) {
            validateLayoutAndAssets();
        }

    }

    public void setAdType(AdType adType) {
        mAdRequestType = adType;
    }

    public void setIsLocalRequest(boolean isLocal) {
        mIsLocal = isLocal;
    }

    /**
     * A second show() while a show is already requested is ignored. Calling show() before LOADED
     * fails with 10500 and closes.
     */
    public synchronized void show() {
        if (isStateLoaded()) {
            if (!mIsShowRequested) {
                mIsShowRequested = true;
                openView();
            }
        } else {
            onShowFailed(new KPError(10500, "Interstitial Ad is not loaded"));
            KPLogger.w(FullScreenAdManager.TAG, "Interstitial Ad is not loaded! Please call loadAd() first.");
        }
    }

    protected synchronized void openView() {
        // If the lock is held, the call returns at once without posting any event.
        if (mLaunchLock.tryLock()) {
            try {
                try {
                    Intent i = new Intent(mActivity, CymeViaActivity.class);
                    i.putExtra(CymeViaActivity.STYLE_ID_KEY, mStyleId);
                    i.putExtra(CymeViaActivity.UNIQUE_PLACEMENT_ID_KEY, uniquePlacementId);
                    i.putExtra(CymeViaActivity.DISABLE_BACK_KEY, mBackButtonDisabled);
                    // SINGLE_TOP and REORDER_TO_FRONT reuse an existing ad activity instead of
                    // stacking another; NEW_TASK lets the launch work from the given context.
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    mActivity.startActivity(i);
                    // The state becomes SHOWING only after startActivity returns. If it throws,
                    // the state goes back to CLOSED and ON_AD_FAILED_TO_SHOW is posted.
                    setStateShowing();
                } catch (Exception e) {
                    Log.e(FullScreenAdManager.TAG, e.getMessage());
                    setStateClosed();
                    KPError error = new KPError(10500, "Failed to launch activity");
                    sendEventToEventBusWithError(EventMessage.MessageType.ON_AD_FAILED_TO_SHOW, error);
                }
            } finally {
                mLaunchLock.unlock();
            }
        }
    }

    /**
     * Kinds of load failure kept in error for re-posting while throttled.
     */
    private enum LastError {
        LOAD_FAILED, NO_OFFERS
    }

    /**
     * Callbacks other SDK code uses to report that this placement's ad opened or closed.
     */
    public interface InnerHelperInterface {
        void onAdOpen();

        void onAdClose();
    }

    public enum VIEW_STATE {
        CLOSED, LOADING, LOADED, SHOWING
    }

}
