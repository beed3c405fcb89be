/*
 * Drives CymeViaUnityBridge against the local ad server and checks the messages it sends to Unity
 * through UnityPlayer's recorded list. Each expected string pairs the object name given to
 * initialize, "Ads", with a callback and its argument. The full-screen tests play the page and the
 * Android lifecycle by hand, in order: load, page ready, page loaded, show, player activity,
 * start, shown-phase callbacks, close, destroy. A show made before any load adds no message, as
 * the expected lists show.
 */
package com.cymevia.sdk.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.cymevia.sdk.ads.banner.KPBannerView;
import com.cymevia.sdk.ads.fullscreen.CymeViaActivity;
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd;
import com.cymevia.sdk.ads.internal.html_view.HtmlManager;
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;
import com.cymevia.testing.FakeAdServer;
import com.cymevia.testing.TestServer;
import com.cymevia.testing.Wait;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class CymeViaUnityBridgeTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private FakeAdServer server;
    private CymeViaUnityBridge bridge;

    @Before
    public void setUp() throws Exception {
        server = new FakeAdServer(activity);
        bridge = new CymeViaUnityBridge(activity);
        // The recorded messages are static, so they are cleared before each test.
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void initialize() {
        bridge.initialize("Ads", "pub", "tok");
        // Init finishing is seen through its first message to Unity, whether success or error.
        Wait.until(() -> !UnityPlayer.sentMessages.isEmpty());
    }

    private static void pageCalls(Runnable call) {
        call.run();
        // Idles the main looper so that work posted by the page callback has run before the next
        // step.
        ShadowLooper.idleMainLooper();
    }

    /** Plays the page of a full-screen ad that the bridge loads, up to its load. */
    private HtmlViewWrapper.PageBridge loadedPage(Runnable load, Supplier<KPFullScreenAd> ad) {
        load.run();
        // A supplier because the ad exists only after load has run; it is read each time the wait
        // checks.
        Supplier<HtmlViewWrapper> view = () -> HtmlManager.getIntrstDefaultHtmlView(ad.get().getPlacementHelper().getUniqueId());
        Wait.until(() -> view.get() != null);
        HtmlViewWrapper.PageBridge page = FakeAdServer.page(view.get());
        pageCalls(page::onViewReady);
        pageCalls(() -> page.onAdLoaded(false));
        return page;
    }

    /** Plays Android: the ad's activity from the started intent, then the page's start and close. */
    private void showAndClose(HtmlViewWrapper.PageBridge page, Runnable whileShown) {
        ActivityController<CymeViaActivity> player = Robolectric.buildActivity(CymeViaActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // Long enough for the delayed visibility and start steps to have run after the activity is
        // set up.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        pageCalls(page::onAdStarted);
        whileShown.run();
        pageCalls(page::onClose);
        player.pause().stop().destroy();
    }

    @Test
    public void initReportsSuccessOrError() {
        initialize();
        assertEquals(Arrays.asList("Ads.initSuccessCallback(Init Success)"), UnityPlayer.sentMessages);
        assertTrue(bridge.isInitialised());

        UnityPlayer.sentMessages.clear();
        // A second initialize against a 500 answer reports the error callback instead.
        server.init = new TestServer.Answer(500, "");
        initialize();
        assertEquals(Arrays.asList("Ads.initErrorCallback(Init Error: SDK init failed)"), UnityPlayer.sentMessages);
    }

    @Test
    public void interstitialMessagesFollowTheAd() {
        initialize();
        // Shown before any load, so the expected list has no message for it.
        bridge.showInterstitial();
        HtmlViewWrapper.PageBridge page = loadedPage(bridge::loadInterstitialAd, () -> bridge.mInterstitialAd);
        bridge.showInterstitial();
        showAndClose(page, () -> pageCalls(page::onAdImpression));

        assertEquals(Arrays.asList("Ads.initSuccessCallback(Init Success)", "Ads.interstitialLoadedCallBack(Interstitial loaded)",
                "Ads.interstitialShownCallBack(Interstitial Opened)", "Ads.interstitialImpressionCallBack()",
                "Ads.interstitialClosedCallBack(Interstitial Closed)"), UnityPlayer.sentMessages);
    }

    @Test
    public void rewardedMessagesIncludeTheReward() {
        initialize();
        bridge.showRewarded();
        HtmlViewWrapper.PageBridge page = loadedPage(bridge::loadRewardedAd, () -> bridge.mRewardedAd);
        bridge.showRewarded();
        showAndClose(page, () -> pageCalls(page::onRewarded));

        assertEquals(Arrays.asList("Ads.initSuccessCallback(Init Success)", "Ads.rewardedLoadedCallBack(Rewarded loaded)",
                "Ads.rewardedShownCallBack(Rewarded Opened)", "Ads.rewardedReceivedCallBack(Rewarded Video)",
                "Ads.rewardedClosedCallBack(Rewarded Closed)"), UnityPlayer.sentMessages);
    }

    @Test
    public void theBannerShowsInTheContainerMovesAndCloses() {
        initialize();
        // Position 2 places the banner top-left and position 5 bottom-right, as the gravity
        // assertions show.
        bridge.loadBannerAd(true, 2);
        KPBannerView banner = bridge.mBannerView;
        HtmlViewWrapper.PageBridge page = FakeAdServer.page((HtmlViewWrapper) banner.getChildAt(0));
        pageCalls(page::onViewReady);
        // Idles a full second after the page is ready before the banner reports loaded.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pageCalls(page::onBannerLoaded);
        pageCalls(page::onBannerShown);

        FrameLayout container = (FrameLayout) banner.getParent();
        // The banner sits in a FrameLayout that the bridge adds to the activity's content view.
        assertEquals(activity.findViewById(android.R.id.content), container.getParent());
        assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        bridge.setBannerPosition(5);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        bridge.hideBannerAd();
        pageCalls(page::onClose);
        // Hiding the banner and then closing the page removes it from its container.
        assertNull(banner.getParent());
        assertEquals(Arrays.asList("Ads.initSuccessCallback(Init Success)", "Ads.bannerLoadedCallBack(Banner loaded)",
                "Ads.bannerShownCallBack()", "Ads.bannerClosedCallBack(Banner Close)"), UnityPlayer.sentMessages);
    }

    @Test
    public void aBridgeWithoutAnActivityOnlyLogsTheError() {
        ShadowLog.clear();
        // Given the application context instead of an activity, the bridge keeps no activity and
        // its first log is ERROR_ACTIVITY_REQUIRED.
        CymeViaUnityBridge withoutActivity = new CymeViaUnityBridge(RuntimeEnvironment.getApplication());

        assertNull(withoutActivity.mActivity);
        assertEquals(BaseUnityBridge.ERROR_ACTIVITY_REQUIRED, ShadowLog.getLogs().get(0).msg);
    }
}
