/*
 * Base class for an Android bridge between Unity game code and CymeVia ad objects. Unity calls the
 * public methods, and most of them hop onto the activity's UI thread. Subclasses create the ad
 * objects in the abstract load hooks and route ad events to the protected on* methods. Each on*
 * method sends a Unity message that names a callback method on the GameObject in mGameObject.
 * Banners are placed in one full-screen FrameLayout laid over the activity's content, and that
 * layout is attached once on the first banner load. Everything that posts to the UI thread needs
 * the Activity context that the constructor checks for.
 */
package com.cymevia.sdk.platforms;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cymevia.general.utils.KPLogger;
import com.cymevia.sdk.ads.banner.KPBannerView;
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd;
import com.unity3d.player.UnityPlayer;

public abstract class BaseUnityBridge {
    private static final String TAG = BaseUnityBridge.class.getSimpleName();
    /**
     * Name of the Unity GameObject that receives callbacks. It is never assigned in this class, so
     * until a subclass sets it, every on* method sends nothing.
     */
    protected String mGameObject;
    protected Activity mActivity;
    /**
     * Stays null until a subclass creates it, and getIsInterstitialLoaded treats null as not
     * loaded.
     */
    protected KPFullScreenAd mInterstitialAd;
    protected KPFullScreenAd mRewardedAd;

    /**
     * Expected to be created by loadBannerAd_. hideBannerAd sets it back to null, so each banner
     * after a hide needs a new loadBannerAd call.
     */
    protected KPBannerView mBannerView;
    /**
     * Only stored here for subclasses; loadBannerAd itself always passes false to setAutoShow.
     */
    protected boolean mAutoShowBanner;

    /**
     * Full-screen overlay that holds the banner view. It is null if the constructor was not given
     * an Activity.
     */
    private FrameLayout mContainer;
    /**
     * Read and written only inside a UI-thread runnable, so repeated banner loads attach the
     * container once.
     */
    private boolean isContainerAdded = false;

    /**
     * Integer codes that Unity passes as a banner position.
     */
    private static final int BANNER_POSITION_TOP = 0;
    private static final int BANNER_POSITION_BOTTOM = 1;
    private static final int BANNER_POSITION_TOP_LEFT = 2;
    private static final int BANNER_POSITION_TOP_RIGHT = 3;
    private static final int BANNER_POSITION_BOTTOM_LEFT = 4;
    private static final int BANNER_POSITION_BOTTOM_RIGHT = 5;
    /**
     * These reuse the values 0 and 1, so they are aliases of TOP and BOTTOM. The switches list
     * only the first six codes, because duplicate case values would not compile.
     */
    private static final int BANNER_POSITION_TOP_CENTER = 0;
    private static final int BANNER_POSITION_BOTTOM_CENTER = 1;
    /**
     * Gravity used for any code outside 0 to 5.
     */
    private static final int BANNER_DEFAULT_GRAVITY = Gravity.BOTTOM;

    protected final static String ERROR_ACTIVITY_REQUIRED = "CymeVia requires an Activity context in order to function properly.";

    //unity callback functions
    private String ON_SDK_INIT_SUCCESS = "initSuccessCallback";
    private String ON_SDK_INIT_ERROR = "initErrorCallback";

    /**
     * These strings are method names on the Unity GameObject and must match the Unity-side
     * callback names exactly, or the messages go unhandled.
     */
    private String ON_INTERSTITIAL_LOADED = "interstitialLoadedCallBack";
    private String ON_INTERSTITIAL_FAILED_TO_LOAD = "interstitialFailedToLoadCallBack";
    private String ON_INTERSTITIAL_SHOWN = "interstitialShownCallBack";
    private String ON_INTERSTITIAL_FAILED_TO_SHOW = "interstitialFailedToShowCallBack";
    private String ON_INTERSTITIAL_IMPRESSION = "interstitialImpressionCallBack";
    private String ON_INTERSTITIAL_CLOSED = "interstitialClosedCallBack";

    private String ON_REWARDED_LOADED = "rewardedLoadedCallBack";
    private String ON_REWARDED_FAILED_TO_LOAD = "rewardedFailedToLoadCallBack";
    private String ON_REWARDED_SHOWN = "rewardedShownCallBack";
    private String ON_REWARDED_FAILED_TO_SHOW = "rewardedFailedToShowCallBack";
    private String ON_REWARDED_IMPRESSION = "rewardedImpressionCallBack";
    private String ON_REWARDED_RECEIVED = "rewardedReceivedCallBack";
    private String ON_REWARDED_CLOSED = "rewardedClosedCallBack";

    private String ON_BANNER_LOADED = "bannerLoadedCallBack";
    private String ON_BANNER_FAILED_TO_LOAD = "bannerFailedToLoadCallBack";
    private String ON_BANNER_SHOWN = "bannerShownCallBack";
    private String ON_BANNER_FAILED_TO_SHOW = "bannerFailedToShowCallBack";
    private String ON_BANNER_IMPRESSION = "bannerImpressionCallBack";
    private String ON_BANNER_CLOSED = "bannerClosedCallBack";

    /**
     * When the context is not an Activity, the constructor logs and returns early, leaving
     * mActivity and mContainer null.
     */
    public BaseUnityBridge(Context context) {
        if (!(context instanceof Activity)) {
            KPLogger.e(ERROR_ACTIVITY_REQUIRED);
            return;
        }

        mActivity = (Activity) context;
        mContainer = new FrameLayout(mActivity);

    }

    /**
     * The flag check and the add happen together in one UI-thread runnable, so two quick banner
     * loads cannot add the container twice. The container fills both dimensions, and bringToFront
     * keeps it above the activity's existing content.
     */
    private void addContainerIfNeeded() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isContainerAdded) {
                    mActivity.addContentView(mContainer, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

                    isContainerAdded = true;

                    mContainer.bringToFront();
                }
            }
        });
    }

    /**
     * Maps a Unity position code to a banner position, for example 3 to TOP_RIGHT. Any unknown
     * code, such as 7 or -1, falls back to BOTTOM_CENTER.
     */
    protected KPBannerView.Position bannerPositionConverter(int position) {
        switch (position) {
            case BANNER_POSITION_TOP:
                return KPBannerView.Position.TOP_CENTER;
            case BANNER_POSITION_BOTTOM:
                return KPBannerView.Position.BOTTOM_CENTER;
            case BANNER_POSITION_TOP_LEFT:
                return KPBannerView.Position.TOP_LEFT;
            case BANNER_POSITION_TOP_RIGHT:
                return KPBannerView.Position.TOP_RIGHT;
            case BANNER_POSITION_BOTTOM_LEFT:
                return KPBannerView.Position.BOTTOM_LEFT;
            case BANNER_POSITION_BOTTOM_RIGHT:
                return KPBannerView.Position.BOTTOM_RIGHT;
            default:
                return KPBannerView.Position.BOTTOM_CENTER;
        }
    }

    /**
     * Maps the same codes to Android gravity flags, for example 4 to BOTTOM | LEFT. Codes 0 and 1
     * set only the vertical edge, with no horizontal flag. Unknown codes give BOTTOM.
     */
    private int getGravityForPosition(int position) {
        switch (position) {
            case BANNER_POSITION_TOP:
                return Gravity.TOP;

            case BANNER_POSITION_BOTTOM:
                return Gravity.BOTTOM;

            case BANNER_POSITION_TOP_LEFT:
                return Gravity.TOP | Gravity.LEFT;

            case BANNER_POSITION_TOP_RIGHT:
                return Gravity.TOP | Gravity.RIGHT;

            case BANNER_POSITION_BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.LEFT;

            case BANNER_POSITION_BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.RIGHT;

            default:
                return BANNER_DEFAULT_GRAVITY;
        }
    }

    /**
     * Compares views by identity, not with equals. It returns false when the container is null or
     * empty, so a null view is never found.
     */
    private boolean isChildViewExistsInContainer(View childView) {
        if (mContainer != null && mContainer.getChildCount() > 0) {
            for (int index = 0; index < mContainer.getChildCount(); index++) {
                if (mContainer.getChildAt(index) == childView) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every on* method follows the same pattern: if a GameObject name is set, send the callback
     * name and a message string through UnityPlayer.UnitySendMessage, and otherwise drop the event
     * without logging it.
     */
    protected void onSDKInitSuccess() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_SDK_INIT_SUCCESS, "Init Success");
        }
    }

    protected void onSDKInitError(String errorMsg) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_SDK_INIT_ERROR, "Init Error: " + errorMsg);
        }
    }

    protected void onInterstitialLoaded() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_INTERSTITIAL_LOADED, "Interstitial loaded");
        }
    }

    /**
     * Failure callbacks pass the error text to Unity unchanged, while the init error adds a prefix
     * to its text.
     */
    protected void onInterstitialFailedToLoad(String errorMsg) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_INTERSTITIAL_FAILED_TO_LOAD, errorMsg);
        }
    }

    protected void onInterstitialShown() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_INTERSTITIAL_SHOWN, "Interstitial Opened");
        }
    }

    protected void onInterstitialFailedToShow(String errorMsg) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_INTERSTITIAL_FAILED_TO_SHOW, errorMsg);
        }
    }

    protected void onInterstitialImpression() {
        if (mGameObject != null) {
            // Impression callbacks carry an empty message and only signal that the event happened.
            UnityPlayer.UnitySendMessage(mGameObject, ON_INTERSTITIAL_IMPRESSION, "");
        }
    }

    protected void onInterstitialClosed() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_INTERSTITIAL_CLOSED, "Interstitial Closed");
        }
    }

    protected void onRewardedLoaded() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_LOADED, "Rewarded loaded");
        }
    }

    protected void onRewardedFailedToLoad(String errorMsg) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_FAILED_TO_LOAD, errorMsg);
        }
    }

    protected void onRewardedShown() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_SHOWN, "Rewarded Opened");
        }
    }

    protected void onRewardedFailedToShow(String errorMsg) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_FAILED_TO_SHOW, errorMsg);
        }
    }

    protected void onRewardedImpression() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_IMPRESSION, "");
        }
    }

    protected void onRewardedReceived() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_RECEIVED, "Rewarded Video");
        }
    }

    protected void onRewardedClosed() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_REWARDED_CLOSED, "Rewarded Closed");
        }
    }

    protected void onBannerLoaded() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_BANNER_LOADED, "Banner loaded");
        }
    }

    protected void onBannerFailedToLoad(String error) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_BANNER_FAILED_TO_LOAD, error);
        }
    }

    protected void onBannerShown() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_BANNER_SHOWN, "");
        }
    }

    protected void onBannerFailedToShow(String error) {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_BANNER_FAILED_TO_SHOW, error);
        }
    }

    protected void onBannerImpression() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_BANNER_IMPRESSION, "");
        }
    }

    protected void onBannerClosed() {
        if (mGameObject != null) {
            UnityPlayer.UnitySendMessage(mGameObject, ON_BANNER_CLOSED, "Banner Close");
        }
    }

    /**
     * The base class calls these hooks on the UI thread.
     */
    protected abstract void loadInterstitialAd_();

    protected abstract void loadRewardedAd_();

    /**
     * Must leave mBannerView non-null, because loadBannerAd dereferences it right after this
     * returns.
     */
    protected abstract void loadBannerAd_();

    public abstract boolean isInitialised();

    public abstract String getSDKVersion();


    //----------------Methods From Unity----------------//
    public void loadInterstitialAd() {
        // runOnUiThread runs the hook at once when the caller is already on the UI thread, and
        // otherwise posts it to the UI thread.
        mActivity.runOnUiThread(() -> loadInterstitialAd_());
    }

    public void loadRewardedAd() {
        mActivity.runOnUiThread(() -> loadRewardedAd_());
    }

    /**
     * The container runnable is queued or run before the load runnable, so the overlay is attached
     * before the banner is loaded. The load hook then creates the banner, which is positioned and
     * loaded with auto-show turned off, so it appears only through showBannerAd.
     */
    public void loadBannerAd(boolean autoShow, int position) {
        mAutoShowBanner = autoShow;
        addContainerIfNeeded();
        mActivity.runOnUiThread(() -> {
            loadBannerAd_();
            mBannerView.setBannerPosition(bannerPositionConverter(position));
            mBannerView.setAutoShow(false);
            mBannerView.load();
        });
    }

    /**
     * Runs on the caller's thread. If no loaded interstitial exists, the call returns quietly and
     * no callback reaches Unity.
     */
    public void showInterstitial() {
        if (getIsInterstitialLoaded()) {
            mInterstitialAd.show();
        }
    }

    public void showRewarded() {
        // Does nothing before a rewarded ad is made; a made ad that is not loaded reports the
        // failure to show.
        if (mRewardedAd != null) {
            mRewardedAd.show();
        }
    }

    public boolean getIsInterstitialLoaded() {
        return mInterstitialAd != null && mInterstitialAd.isLoaded();
    }

    public boolean getIsRewardedLoaded() {
        return mRewardedAd != null && mRewardedAd.isLoaded();
    }

    /**
     * Adds the banner to the container only if it is not already a child, with full width and
     * wrapped height, then brings it forward and shows it. Any Throwable thrown while adding or
     * showing is logged and reported to Unity as bannerFailedToShow.
     */
    public void showBannerAd() {
        KPLogger.d(TAG, "showBannerAd");
        mActivity.runOnUiThread(() -> {
            try {
                if (!isChildViewExistsInContainer(mBannerView)) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    mContainer.addView(mBannerView, lp);
                    mBannerView.bringToFront();
                }

                if (mBannerView != null) {
                    mBannerView.bringToFront();
                    KPLogger.d(TAG, "BasePlatformBridge | showBannerAd() | showing..");
                    mBannerView.show();
                }

            } catch (Throwable e) {
                KPLogger.e(TAG, "Failed to show banner " + e.getMessage());
                onBannerFailedToShow("Failed to show banner " + e.getMessage());
            }
        });
    }

    /**
     * Closes the banner, detaches it from the container, and drops the reference. The container
     * itself stays attached and is reused by the next loadBannerAd.
     */
    public void hideBannerAd() {
        KPLogger.d(TAG, "BasePlatformBridge | hideBannerAd()");
        mActivity.runOnUiThread(() -> {
            if (mBannerView != null) {

                KPLogger.d(TAG, "BasePlatformBridge | hideBannerAd() | hiding..");

                mBannerView.close();

                if (isChildViewExistsInContainer(mBannerView)) {
                    mContainer.removeView(mBannerView);
                }
                mBannerView = null;
            }
        });
    }

    /**
     * Only moves a banner that already exists. A call made before loadBannerAd is dropped, since
     * loadBannerAd applies its own position argument.
     */
    public void setBannerPosition(int position) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerView != null) {
                    mBannerView.setBannerPosition(bannerPositionConverter(position));
                }
            }
        });
    }
    //----------------Methods From Unity----------------//

    public void printToastLog(String str) {
        // Shows the given text briefly as a Toast on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, str, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
