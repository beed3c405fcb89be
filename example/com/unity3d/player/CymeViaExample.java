/*
 * Runs one JUnit test under Robolectric that takes the SDK through init, an interstitial, a
 * rewarded ad, a banner and then an asset-pack download, in that order, against a server built
 * from the stubs/ad-server folder. ExampleBridge exposes the bridge's ad fields, so the test can
 * reach each ad's HtmlViewWrapper and, through it, the JavaScript interface object registered on
 * its WebView. No page script runs; the test calls that PageBridge's methods directly, in the
 * order a page would. It idles the main looper between steps so that callbacks posted to the main
 * thread run. waitFor is the single point where the test syncs with the SDK.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.okhttp.HttpHandler;
import com.cymevia.adserver.StandInAdServer;
import com.cymevia.sdk.ads.banner.KPBannerView;
import com.cymevia.sdk.ads.fullscreen.CymeViaActivity;
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd;
import com.cymevia.sdk.ads.internal.html_view.HtmlManager;
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;
import com.cymevia.sdk.platforms.CymeViaUnityBridge;
import com.cymevia.sdk.utils.TestUtils;
import com.google.android.play.core.assetpacks.LocalAssetPackManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The example: a game's Activity under Robolectric (Android's host here), Unity's scripts calling
 * the SDK's bridge and the asset-pack wrapper, and the ad pages' part played through the bridge's
 * JavaScript interface, against the stand-in ad server. Each message to Unity and each asset-pack
 * status is printed as it comes. Run it with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class CymeViaExample {

    /** The bridge that Unity's scripts make; here it also gives the example its ads' pages. */
    private static class ExampleBridge extends CymeViaUnityBridge {
        ExampleBridge(Activity activity) {
            super(activity);
        }

        /**
         * Read at each call, so the suppliers passed to playFullScreenAd see whatever ad the
         * latest load has set.
         */
        KPFullScreenAd interstitial() {
            return mInterstitialAd;
        }

        KPFullScreenAd rewarded() {
            return mRewardedAd;
        }

        KPBannerView banner() {
            return mBannerView;
        }
    }

    /**
     * Robolectric's setup() takes this Activity through create, start and resume. It hosts every
     * SDK call and records the ad activity's start intent.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ExampleBridge bridge = new ExampleBridge(activity);

    /**
     * Polls the condition, idling the main looper for 100 ms of its clock and sleeping 10 ms each
     * round so background threads advance. It throws after about 30 seconds of wall-clock time, so
     * a stuck step fails the run instead of hanging it.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the example stopped: see the messages above");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * Reads back the object registered on the wrapper's WebView under JAVASCRIPT_INTERFACE_NAME,
     * which is the object an ad page's script would call.
     */
    private static HtmlViewWrapper.PageBridge page(HtmlViewWrapper view) {
        return (HtmlViewWrapper.PageBridge) shadowOf(view.mWebView).getJavascriptInterface(HtmlViewWrapper.JAVASCRIPT_INTERFACE_NAME);
    }

    /**
     * Returns null while the ad or its page view does not exist yet, so waitFor can keep calling
     * it.
     */
    private static HtmlViewWrapper view(KPFullScreenAd ad) {
        return ad == null ? null : HtmlManager.getIntrstDefaultHtmlView(ad.getPlacementHelper().getUniqueId());
    }

    /**
     * The ad comes through a Supplier because the bridge's field is read again after load runs.
     * The order matters: the page reports ready and loaded before show, and show must start an
     * activity before it is built below.
     */
    private void playFullScreenAd(Runnable load, Supplier<KPFullScreenAd> ad, Runnable show, boolean rewarded) throws Exception {
        load.run();
        waitFor(() -> view(ad.get()) != null);
        HtmlViewWrapper.PageBridge page = page(view(ad.get()));
        // Plays the page's part: ready, then loaded. The ad's isLoaded is awaited only after both
        // calls.
        page.onViewReady();
        page.onAdLoaded(false);
        waitFor(() -> ad.get().isLoaded());

        show.run();
        // Android starts the ad's activity from the SDK's intent; the activity starts the ad
        ActivityController<CymeViaActivity> player = Robolectric.buildActivity(CymeViaActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // Lets the work posted by the newly built ad activity run before the page's parameters are
        // read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // getParameters gives a JSON string; a missing style_id throws JSONException and ends the
        // run.
        System.out.println("The ad page's style_id: " + new JSONObject(page.getParameters()).getString("style_id"));
        page.onAdStarted();
        // The rewarded ad reports a reward where the interstitial reports an impression; both then
        // close.
        if (rewarded) {
            page.onRewarded();
        } else {
            page.onAdImpression();
        }
        page.onClose();
        ShadowLooper.idleMainLooper();
        // Ends the ad activity's lifecycle, then idles the looper so that work it posts runs
        // before the next ad.
        player.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() throws Exception {
        // Android's own HttpURLConnection, as on a device, where the JVM would give its own
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new HttpHandler() : null);
        // try-with-resources closes the server once the ad steps end; the asset-pack steps after
        // it do not use the server.
        try (StandInAdServer server = new StandInAdServer(new File("stubs/ad-server"))) {
            // Set before initialize so the SDK's requests go to this server.
            TestUtils.setTestServer(activity, server.getUrl());

            bridge.initialize("CymeViaAds", "demo-publisher", "demo-token");
            // Waits for the bridge to report itself initialised before any ad is loaded.
            waitFor(bridge::isInitialised);

            playFullScreenAd(bridge::loadInterstitialAd, bridge::interstitial, bridge::showInterstitial, false);
            playFullScreenAd(bridge::loadRewardedAd, bridge::rewarded, bridge::showRewarded, true);

            // Unlike the full-screen ads, the banner's page wrapper is read as the banner view's
            // first child right after loadBannerAd, with no wait.
            bridge.loadBannerAd(true, 0);
            KPBannerView banner = bridge.banner();
            HtmlViewWrapper.PageBridge bannerPage = page((HtmlViewWrapper) banner.getChildAt(0));
            bannerPage.onViewReady();
            // One second of looper time passes between ready and loaded, so the work posted after
            // ready has run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            bannerPage.onBannerLoaded();
            ShadowLooper.idleMainLooper();
            bannerPage.onBannerShown();
            ShadowLooper.idleMainLooper();
            bridge.hideBannerAd();
            bannerPage.onClose();
            ShadowLooper.idleMainLooper();
        }

        // The asset-pack folder comes from a system property, set here before getInstance.
        System.setProperty(LocalAssetPackManager.PACKS_FOLDER_PROPERTY, new File("example/assetpacks").getAbsolutePath());
        AssetPackManagerWrapper assetPacks = AssetPackManagerWrapper.getInstance(activity);
        // A one-element array lets the callback lambda store the last status for the wait below.
        int[] lastStatus = {0};
        assetPacks.requestDownload(new String[]{"tutorial"}, (name, status, totalBytes, bytesDownloaded, progress, errorCode) -> {
            System.out.println("Asset pack " + name + ": status " + status + ", " + bytesDownloaded + " of " + totalBytes + " bytes");
            lastStatus[0] = status;
        });
        // Ends once a callback reports status 4; if that status never comes, waitFor throws after
        // 30 seconds.
        waitFor(() -> lastStatus[0] == 4);
        System.out.println("Asset pack tutorial is at " + assetPacks.getAssetsPath("tutorial"));
    }
}
