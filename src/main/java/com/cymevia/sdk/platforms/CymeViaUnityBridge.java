/*
 * Lets Unity scripts drive the SDK. initialize runs the SDK's initialize on the UI thread with the
 * game's activity and turns the outcome into the base class's success or error report. Each load
 * step makes its ad object on first use and attaches a listener that forwards the ad's events to
 * the base bridge's report methods. The object is kept in a base-class field, so later loads reuse
 * it. Errors reach the game only as their message text.
 */
package com.cymevia.sdk.platforms;

import android.content.Context;

import com.cymevia.sdk.CymeViaSDK;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.AdType;
import com.cymevia.sdk.ads.banner.KPBannerView;
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager;
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd;
import com.cymevia.sdk.ads.internal.banner.KPBannerListener;

/**
 * The bridge that Unity's scripts make with the game's Activity: it initializes the SDK and loads
 * its ads, and reports their events to the game object.
 */
public class CymeViaUnityBridge extends BaseUnityBridge {

    public CymeViaUnityBridge(Context context) {
        super(context);
    }

    //----------------Methods From Unity----------------//
    public void initialize(String gameObject, String publisherId, String token) {
        // Stored before the init starts, so it is already set when any outcome of the init is
        // reported.
        mGameObject = gameObject;
        // runOnUiThread queues the init on the activity's UI thread, since calls from Unity arrive
        // on Unity's own thread.
        mActivity.runOnUiThread(() -> CymeViaSDK.initialize(mActivity, publisherId, token, new CymeViaSDK.OnInitListener() {
            @Override
            public void onInitSuccess() {
                onSDKInitSuccess();
            }

            @Override
            public void onInitError(KPError error) {
                // Only the message goes to Unity; the error code is dropped.
                onSDKInitError(error.getMessage());
            }
        }));
    }
    //----------------Methods From Unity----------------//

    @Override
    protected void loadInterstitialAd_() {
        // The ad and its listener are made once; later calls reuse them and only request a new ad.
        if (mInterstitialAd == null) {
            mInterstitialAd = new KPFullScreenAd(mActivity, AdType.Interstitial);
            mInterstitialAd.getPlacementHelper().setExternalInterstitialListener(new FullScreenAdManager.IOnInterstitialEventListener() {
                @Override
                public void onAdLoaded() {
                    onInterstitialLoaded();
                }

                @Override
                public void onFailedToLoad(KPError error) {
                    onInterstitialFailedToLoad(error.getMessage());
                }

                @Override
                public void onErrorReceived(KPError error) {
                    // Unity has no callback for a page error outside a load or a show
                }

                @Override
                public void onAdShown() {
                    onInterstitialShown();
                }

                @Override
                public void onAdFailedToShow(KPError error) {
                    onInterstitialFailedToShow(error.getMessage());
                }

                @Override
                public void onAdImpression() {
                    onInterstitialImpression();
                }

                @Override
                public void onClosed() {
                    onInterstitialClosed();
                }
            });
        }
        // The load is requested on every call, whether the ad object is new or reused.
        mInterstitialAd.load();
    }

    @Override
    protected void loadRewardedAd_() {
        if (mRewardedAd == null) {
            mRewardedAd = new KPFullScreenAd(mActivity, AdType.Rewarded);
            mRewardedAd.getPlacementHelper().setExternalInterstitialListener(new FullScreenAdManager.IOnInterstitialEventListener() {
                @Override
                public void onAdLoaded() {
                    onRewardedLoaded();
                }

                @Override
                public void onFailedToLoad(KPError error) {
                    onRewardedFailedToLoad(error.getMessage());
                }

                @Override
                public void onErrorReceived(KPError error) {
                    // Unity has no callback for a page error outside a load or a show
                }

                @Override
                public void onAdShown() {
                    onRewardedShown();
                }

                @Override
                public void onAdFailedToShow(KPError error) {
                    onRewardedFailedToShow(error.getMessage());
                }

                @Override
                public void onAdImpression() {
                    onRewardedImpression();
                }

                @Override
                public void onClosed() {
                    onRewardedClosed();
                }
            });
            // Only the rewarded ad gets a reward listener, set once together with the event
            // listener above.
            mRewardedAd.getPlacementHelper().setExternalRewardedListener(this::onRewardedReceived);
        }
        mRewardedAd.load();
    }

    @Override
    protected void loadBannerAd_() {
        // The banner view and its listener are made once. The view starts its own page from its
        // constructor, or once the SDK reports that init is done.
        if (mBannerView == null) {
            mBannerView = new KPBannerView(mActivity);
            mBannerView.setBannerListener(new KPBannerListener() {
                @Override
                public void onBannerReady() {
                    onBannerLoaded();
                    // The bridge's own auto-show flag is read when the banner becomes ready, so a
                    // change made by the game before then still takes effect.
                    if (mAutoShowBanner) {
                        showBannerAd();
                    }
                }

                @Override
                public void onBannerLoadFailed(KPError error) {
                    onBannerFailedToLoad(error.getMessage());
                }

                @Override
                public void onBannerShowFailed(KPError error) {
                    onBannerFailedToShow(error.getMessage());
                }

                @Override
                public void onBannerShowSuccess() {
                    onBannerShown();
                }

                @Override
                public void onBannerImpression() {
                    // Qualified with the outer class, because this listener has a method of the
                    // same name and would otherwise call itself.
                    CymeViaUnityBridge.this.onBannerImpression();
                }

                @Override
                public void onBannerClose() {
                    onBannerClosed();
                }
            });
        }
    }

    @Override
    public boolean isInitialised() {
        // Both answers come straight from the SDK, so the bridge keeps no copy that could fall
        // behind.
        return CymeViaSDK.isInitialised();
    }

    @Override
    public String getSDKVersion() {
        return CymeViaSDK.getSDKVersion();
    }
}
