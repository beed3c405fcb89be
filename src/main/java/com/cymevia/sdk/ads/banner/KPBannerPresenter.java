/*
 * Runs one banner ad through a state machine and reports each outcome to an optional
 * KPBannerListener. init, called directly or after an INIT_SDK event, loads the stored server
 * properties, reads the banner HTML url from them and asks the view to start its web logic with
 * it. The web view's callbacks come through getHtmlWebViewInterface; they set the view-ready flag,
 * reset the state on errors and closes, and forward to the listener. load waits for that flag and
 * then asks the wrapper to load with the properties; show asks it to display; close hides the
 * banner and later destroys the wrapper. Delayed work goes through a Handler on the activity's
 * main looper.
 */
package com.cymevia.sdk.ads.banner;

import android.os.Handler;
import android.text.TextUtils;

import com.cymevia.general.EventMessage;
import com.cymevia.general.WidgetType;
import com.cymevia.general.assets_handling.StyleParser;
import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.internal.banner.KPBannerListener;
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;
import com.cymevia.sdk.ads.internal.html_view.IOnHtmlWebViewInterface;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class KPBannerPresenter {

    /**
     * Also passed to ServerConfigStorage.loadProperties in validateAndLoadAssets, as well as used
     * as the log tag.
     */
    public static final String TAG = "KPBannerPresenter";

    private static final String VIEW_ALREADY_LOADED = "banner already loaded, no need to load again.";
    private static final String VIEW_ALREADY_SHOWING = "Banner is already showing";
    private static final String VIEW_ALREADY_LOADING = "Banner already loading, please wait.";
    private static final String VIEW_NOT_LOADED_PLEASE_LOAD = "Banner not loaded, please load before showing.";
    private static final String VIEW_STILL_LOADING_PLEASE_WAIT = "Banner is still loading, please wait for load to finish.";
    private static final String VIEW_NOTHING_TO_HIDE = "Banner not shown, there is nothing to hide.";
    private static final String VIEW_IN_ERROR_STATE_CANNOT_SHOW = "Cannot show banner, banner is in ERROR state.";
    private static final String BANNER_LOAD_FAILED_EMPTY_URL = "Cannot load banner content. Configuration url is empty.";
    private static final String BANNER_LOAD_FAILED_STYLE_ERROR = "Cannot load banner content. Style parsing failed.";
    private static final String VIEW_INIT_FAILED = "Banner init timeout";
    private static final String SDK_NOT_INIT = "SDK not initialized";
    /**
     * Set only by extractParamsFromConfig; an empty value stops init in the ERROR state.
     */
    private String mBannerHtmlUrl;


    private KPBannerView bannerView;
    /**
     * Bound to the activity's main looper in the constructor, so the retry polling and the delayed
     * destroy both run on the main thread.
     */
    Handler mHandler;
    /**
     * The state of the current view.
     */
    private VIEW_STATE mViewState = VIEW_STATE.CLOSED;
    /**
     * Becomes true only when the web view calls onViewReady, and nothing here resets it; load
     * either proceeds at once or polls this flag.
     */
    private boolean mDidGetOnViewReady;
    /**
     * Non-null once validateAndLoadAssets has found stored properties; it is handed unchanged to
     * wrapper.loadBanner.
     */
    private JSONObject mProperties;
    private KPBannerListener mKPBannerListener;

    /**
     * Built lazily once, so every caller of getHtmlWebViewInterface gets the same callback object
     * bound to this presenter's state.
     */
    private IOnHtmlWebViewInterface mHtmlWebViewListener;

    public KPBannerPresenter(KPBannerView bannerView) {
        this.bannerView = bannerView;
        mDidGetOnViewReady = false;
        // The view must already return an activity here, because the handler takes that activity's
        // main looper.
        mHandler = new Handler(bannerView.getActivity().getMainLooper());
    }

    /**
     * optString yields an empty string for a missing key, which onStyleSuccess then rejects with
     * TextUtils.isEmpty; with null properties the previous url is kept.
     */
    private void extractParamsFromConfig() {
        if (mProperties != null) {
            mBannerHtmlUrl = mProperties.optString(StyleParser.BANNER_HTML_URL);
        }
    }

    /**
     * The state becomes LOADING before the wrapper call, so another load() returns early
     * meanwhile; the JS callback then moves it to LOADED or ERROR and tells the listener.
     */
    private void internalLoad(final HtmlViewWrapper wrapper) {
        mViewState = VIEW_STATE.LOADING;
        KPLogger.d(TAG, "internalLoad() | calling html.loadBanner, mProperties = " + mProperties);
        wrapper.loadBanner(mProperties, new HtmlViewWrapper.BannerLoadJSInterface() {
            @Override
            public void onError(KPError adError) {
                KPLogger.e(TAG, "internalLoad() | error: = " + adError);
                mViewState = VIEW_STATE.ERROR;
                // notify error
                if (mKPBannerListener != null) {
                    mKPBannerListener.onBannerLoadFailed(adError);
                }
            }

            @Override
            public void onSuccess() {
                KPLogger.d(TAG, "internalLoad() | onSuccess()");
                mViewState = VIEW_STATE.LOADED;
                if (mKPBannerListener != null) {
                    mKPBannerListener.onBannerReady();
                }
            }
        });
    }

    /**
     * True exactly when validateAndLoadAssets has stored non-null properties.
     */
    private boolean isSDKConfigRelevantParsingDone() {
        return mProperties != null;
    }


    /**
     * Validate SDK style.
     *
     * @param listener the SDK style listener
     */
    private void validateAndLoadAssets(BannerStyleListener listener) {
        // The listener is called synchronously within this call, so callers see the outcome before
        // it returns.
        KPLogger.d(TAG, "validateAndLoadAssets() | start");
        mProperties = ServerConfigStorage.getInstance().loadProperties(TAG);
        if (mProperties != null) {
            if (listener != null) {
                KPLogger.d(TAG, "validateAndLoadAssets() | parse success");
                listener.onStyleSuccess();
            }
        } else {
            KPLogger.d(TAG, "validateAndLoadAssets() | parse failed");
            if (listener != null) {
                listener.onStyleError();
            }
        }
    }

    /**
     * On success with a non-empty url the view starts its web logic with that url; an empty url
     * only logs and sets ERROR, while missing properties also report onBannerLoadFailed with code
     * 10400.
     */
    private void validateSDKAndStartBannerWebLogic() {
        validateAndLoadAssets(new BannerStyleListener() {
            @Override
            public void onStyleSuccess() {
                extractParamsFromConfig();
                if (TextUtils.isEmpty(mBannerHtmlUrl)) {
                    KPLogger.e(BANNER_LOAD_FAILED_EMPTY_URL);
                    mViewState = VIEW_STATE.ERROR;
                    return;
                }
                startBannerWebLogic();
            }

            @Override
            public void onStyleError() {
                KPLogger.e(BANNER_LOAD_FAILED_STYLE_ERROR);
                mViewState = VIEW_STATE.ERROR;
                if (mKPBannerListener != null) {
                    mKPBannerListener.onBannerLoadFailed(new KPError(10400, BANNER_LOAD_FAILED_STYLE_ERROR));
                }
            }

            private void startBannerWebLogic() {
                String currentUrl = mBannerHtmlUrl;
                KPLogger.d(TAG, "view.load(" + currentUrl + ")");
                bannerView.startBannerWebLogic(currentUrl);
            }
        });
    }

    /**
     * Checks the ready flag once per second. With 10 from load, checks run at about 1 s, 2 s … 10
     * s; a ready flag at any check starts internalLoad, and once the count reaches 0 the listener
     * gets VIEW_INIT_FAILED with code 10400 and the state is left as it was.
     */
    private void waitForViewReady(final HtmlViewWrapper htmlViewWrapper, final int numOfRetries) {
        if (numOfRetries > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDidGetOnViewReady) {
                        internalLoad(htmlViewWrapper);
                    } else {
                        waitForViewReady(htmlViewWrapper, numOfRetries - 1);
                    }
                }
            }, 1000);
        } else {
            if (mKPBannerListener != null) {
                mKPBannerListener.onBannerLoadFailed(new KPError(10400, VIEW_INIT_FAILED));
            }
        }
    }

    /**
     * Acts only while SHOWING: it asks the page to close the banner widget, hides it, and destroys
     * the wrapper one second later. The state stays SHOWING here; onClose or onErrorReceived move
     * it to CLOSED.
     */
    public void close(final HtmlViewWrapper wrapper) {
        if (mViewState != VIEW_STATE.SHOWING) {
            KPLogger.d(VIEW_NOTHING_TO_HIDE);
            return;
        }
        wrapper.requestWidgetClose(WidgetType.WIDGET_TYPE_BANNER.getStringValue());
        wrapper.hideBanner();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                wrapper.destroy();
            }
        }, 1000);
    }

    public KPBannerListener getBannerListener() {
        return mKPBannerListener;
    }

    public IOnHtmlWebViewInterface getHtmlWebViewInterface() {
        if (mHtmlWebViewListener == null) {
            mHtmlWebViewListener = new IOnHtmlWebViewInterface() {

                @Override
                public void onErrorReceived(String description) {
                    if (mKPBannerListener != null) {
                        switch (mViewState) {
                            case LOADING:
                                mKPBannerListener.onBannerLoadFailed(new KPError(10400, description));
                                break;
                            case SHOW_REQUESTED:
                                mKPBannerListener.onBannerShowFailed(new KPError(10500, description));
                                break;
                            case SHOWING:
                                mKPBannerListener.onBannerClose();
                                break;
                        }
                    }
                    mViewState = VIEW_STATE.CLOSED;
                    KPLogger.d("Banner | IOnHtmlWebViewInterface | onErrorReceived()");
                }

                @Override
                public void onHtmlFinishedLoading() {
                    super.onHtmlFinishedLoading();
                    KPLogger.d("Banner | IOnHtmlWebViewInterface | onHtmlFinishedLoading()");
                }

                @Override
                public void onClose() {
                    // Resets to CLOSED and hides the native view before telling the listener, so a
                    // listener calling isShowing sees false.
                    super.onClose();
                    mViewState = VIEW_STATE.CLOSED;
                    bannerView.hideInternal();
                    if (mKPBannerListener != null) {
                        mKPBannerListener.onBannerClose();
                    }
                }

                @Override
                public void onViewReady() {
                    super.onViewReady();
                    KPLogger.d("Banner | IOnHtmlWebViewInterface | onViewReady()");
                    // This is the flag that load and waitForViewReady test.
                    mDidGetOnViewReady = true;
                }
            };
        }
        return mHtmlWebViewListener;
    }

    /**
     * Resets to CLOSED first, then loads the config and starts the view's web logic synchronously;
     * onHandleEvent calls it again after an INIT_SDK message.
     */
    public void init() {
        mViewState = VIEW_STATE.CLOSED;

        KPLogger.d("KPBannerPresenter | banner init()");

        validateSDKAndStartBannerWebLogic();
    }

    public boolean isShowing() {
        return mViewState == VIEW_STATE.SHOWING;
    }



    /**
     * The checks run in order: SHOWING is rejected with a load failure, LOADING is ignored
     * silently, and LOADED reports ready again without reloading. CLOSED, ERROR, SHOW_REQUESTED
     * and HIDDEN fall through to a fresh load, so a failed banner can be loaded again.
     */
    public void load(HtmlViewWrapper wrapper) {
        if (mViewState == VIEW_STATE.SHOWING) {
            KPLogger.d(VIEW_ALREADY_SHOWING);
            if (mKPBannerListener != null) {
                mKPBannerListener.onBannerLoadFailed(new KPError(10400, VIEW_ALREADY_SHOWING));
            }
            return;
        }

        if (mViewState == VIEW_STATE.LOADING) {
            KPLogger.d(VIEW_ALREADY_LOADING);
            return;
        }

        KPLogger.d("KPBannerPresenter | Load 6");

        if (mViewState == VIEW_STATE.LOADED) {
            KPLogger.d(VIEW_ALREADY_LOADED);
            if (mKPBannerListener != null) {
                mKPBannerListener.onBannerReady();
            }
            return;
        }

        if (mDidGetOnViewReady) {
            internalLoad(wrapper);
        } else {
            // Ten retries at 1000 ms give the web view about ten seconds to report ready.
            waitForViewReady(wrapper, 10);
        }
    }

    protected void notifyBannerImpression() {
        if (mKPBannerListener != null) {
            mKPBannerListener.onBannerImpression();
        }
    }

    /**
     * Logs the failure as "code::message", for example "10500::msg", before telling the listener.
     */
    protected void notifyBannerShowFailed(int errorCode, String errMsg) {
        KPLogger.e(errorCode + "::" + errMsg);

        if (mKPBannerListener != null) {
            mKPBannerListener.onBannerShowFailed(new KPError(errorCode, errMsg));
        }
    }

    protected void notifyBannerShown() {
        if (mKPBannerListener != null) {
            mKPBannerListener.onBannerShowSuccess();
        }
    }

    public void setBannerListener(KPBannerListener bannerListener) {
        this.mKPBannerListener = bannerListener;
    }

    /**
     * ERROR, CLOSED and LOADING each fail with code 10500, and SHOWING or SHOW_REQUESTED are
     * ignored without a callback, so only LOADED or HIDDEN reach wrapper.showBanner.
     */
    public void show(final HtmlViewWrapper wrapper) {
        if (mViewState == VIEW_STATE.ERROR) {
            KPLogger.d(VIEW_IN_ERROR_STATE_CANNOT_SHOW);
            if (mKPBannerListener != null) {
                mKPBannerListener.onBannerShowFailed(new KPError(10500, VIEW_IN_ERROR_STATE_CANNOT_SHOW));
            }
            return;
        }

        if (mViewState == VIEW_STATE.CLOSED) {
            KPLogger.d(VIEW_NOT_LOADED_PLEASE_LOAD);

            if(mKPBannerListener != null)
                mKPBannerListener.onBannerShowFailed(new KPError(10500, VIEW_NOT_LOADED_PLEASE_LOAD));
            return;
        }

        if (mViewState == VIEW_STATE.LOADING) {
            KPLogger.d(VIEW_STILL_LOADING_PLEASE_WAIT);
            if (mKPBannerListener != null) {
                mKPBannerListener.onBannerShowFailed(new KPError(10500, VIEW_STILL_LOADING_PLEASE_WAIT));
            }
            return;
        }

        if (mViewState == VIEW_STATE.SHOWING || mViewState == VIEW_STATE.SHOW_REQUESTED) {
            KPLogger.d(VIEW_ALREADY_SHOWING);
            return;
        }

        // Set before calling the wrapper so repeated show() calls are ignored meanwhile, and so
        // onErrorReceived reports a show failure in this phase.
        mViewState = VIEW_STATE.SHOW_REQUESTED;
        wrapper.showBanner(new HtmlViewWrapper.BannerShowJSInterface() {
            @Override
            public void onError(int errType, String errMessage) {
                KPLogger.e("KPBannerPresenter | Show onError: " + errMessage);
                // After a show error, later show() calls fail until load() runs again, since
                // load() accepts the ERROR state.
                mViewState = VIEW_STATE.ERROR;
                notifyBannerShowFailed(errType, errMessage);
            }

            @Override
            public void onImpression() {
                KPLogger.d("KPBannerPresenter | Show onImpression()");
                notifyBannerImpression();
            }

            @Override
            public void onSuccess() {
                KPLogger.d("KPBannerPresenter | Show onSuccess()");
                // The state changes before nativeShow and the listener call, so the listener
                // already sees isShowing() as true.
                mViewState = VIEW_STATE.SHOWING;
                bannerView.nativeShow();
                notifyBannerShown();
            }
        });
    }

    /**
     * Handle SDK event.
     *
     * @param event the SDK event
     */
    @Subscribe
    public void onHandleEvent(EventMessage event) {

        // Unregistering before init means any later INIT_SDK message no longer reaches this
        // presenter, so init runs once from the bus.
        if (event.getMessageType() == EventMessage.MessageType.INIT_SDK) {
            // remove banner from event bus
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

            KPLogger.d("Banner | SDK wasn't init when presenter was built. calling init() from eventbus after sdk init");
            init();
        }
    }

    public enum VIEW_STATE {
        /**
         * Ad is loading - not yet ready to show
         */
        LOADING,
        /**
         * Ad loaded and is ready to show upon show() request
         */
        LOADED,
        /**
         * show() request was made but not finished
         */
        SHOW_REQUESTED,
        /**
         * Ad is showing
         */
        SHOWING,
        /**
         * Ad is closed, or initial state.
         */
        CLOSED,
        /**
         * Ad failed to load or show
         */
        ERROR,
        /**
         * show() lets HIDDEN through to the wrapper, and load() starts a fresh load from it.
         */
        HIDDEN
    }

    /**
     * Banner SDK Load listener.
     */
    private interface BannerStyleListener {
        /**
         * on parsing success.
         */
        void onStyleSuccess();

        /**
         * on parsing failure.
         */
        void onStyleError();

    }

}
