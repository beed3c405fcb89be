/*
 * Runs the full-screen ad flow under Robolectric against a local ad server. Each test initializes
 * the SDK, loads an interstitial or rewarded ad, and calls the ad page's callbacks by hand through
 * its page bridge. It then checks the requests the server received and the ordered events the ad
 * reported. Listener callbacks and the INIT_SDK bus message append to one shared list, so each
 * assertion compares the whole sequence. The main looper is idled after page callbacks because
 * their effects are only expected once posted work has run.
 */
package com.cymevia.sdk.ads.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;

import com.cymevia.general.EventMessage;
import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.parentalLock.ParentalLockDialog;
import com.cymevia.sdk.CymeViaSDK;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.AdType;
import com.cymevia.sdk.ads.fullscreen.internal.IntrstWrapper;
import com.cymevia.sdk.ads.internal.html_view.HtmlManager;
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;
import com.cymevia.testing.FakeAdServer;
import com.cymevia.testing.Lock;
import com.cymevia.testing.TestServer;
import com.cymevia.testing.Wait;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest {

    /**
     * Built through its full lifecycle; it is the context for init and for the ads, and the
     * activity whose started intents the tests inspect.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Filled in arrival order by Recorder and onEvent, so every expected list begins with
     * "INIT_SDK" whenever init ran in that test.
     */
    private final List<String> calls = new ArrayList<>();
    private FakeAdServer server;
    /**
     * Assigned by load or by a test body; view() dereferences it, so the helpers need it set
     * first.
     */
    private KPFullScreenAd ad;

    /** Records what reaches the ad's listeners. */
    private class Recorder implements FullScreenAdManager.IOnInterstitialEventListener,
            FullScreenAdManager.IOnInterstitialRewardedEventListener {
        /**
         * Only the load failure records its error code, which is what lets tests tell a noOffer
         * failure from a loadFailed one; the other error callbacks record just their name.
         */
        public void onAdLoaded() { calls.add("loaded"); }
        public void onFailedToLoad(KPError error) { calls.add("failedToLoad " + error.getCode()); }
        public void onErrorReceived(KPError error) { calls.add("error"); }
        public void onAdShown() { calls.add("shown"); }
        public void onAdFailedToShow(KPError error) { calls.add("failedToShow"); }
        public void onAdImpression() { calls.add("impression"); }
        public void onClosed() { calls.add("closed"); }
        public void onRewardReceived() { calls.add("reward"); }
    }

    @Subscribe
    public void onEvent(EventMessage message) {
        // Other bus messages are ignored so that they cannot disturb the sequence assertions.
        if (message.getMessageType() == EventMessage.MessageType.INIT_SDK) {
            calls.add("INIT_SDK");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new FakeAdServer(activity);
        // Registering before the test body lets the INIT_SDK message posted during init reach
        // onEvent; the unregister in tearDown keeps a finished test from receiving later tests'
        // events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.close();
    }

    private HtmlViewWrapper view() {
        // The view is looked up by the placement's unique id, so this returns null until the load
        // has created it.
        return HtmlManager.getIntrstDefaultHtmlView(ad.getPlacementHelper().getUniqueId());
    }

    private String lastLoadedUrl() {
        // A null view is read as "nothing loaded yet", which is what the waiting condition in load
        // relies on.
        return view() == null ? null : shadowOf(view().mWebView).getLastLoadedUrl();
    }

    private void load(AdType type) {
        // The test expects initSdk to return null when init succeeds and an error object
        // otherwise.
        assertNull(FakeAdServer.initSdk(activity));
        ad = new KPFullScreenAd(activity, type);
        Recorder recorder = new Recorder();
        // One recorder serves both listener kinds, so interstitial and rewarded callbacks land in
        // the same list.
        ad.getPlacementHelper().setExternalInterstitialListener(recorder);
        ad.getPlacementHelper().setExternalRewardedListener(recorder);
        ad.load();
        // The load runs asynchronously; waiting for a loaded URL ensures the waterfall answer has
        // arrived and the first item's page was requested before a test drives the page.
        Wait.until(() -> lastLoadedUrl() != null);
    }

    private String waterfallParameter(int request, String name) {
        // Requests are indexed in arrival order: index 0 is init and index 1 the first waterfall
        // request.
        return Uri.parse(server.requests.get(request).getRequestURI().toString()).getQueryParameter(name);
    }

    @Test
    public void initStoresThePropertiesAndPostsInitSdk() throws Exception {
        assertNull(FakeAdServer.initSdk(activity));

        // After init, the app properties hold the player page on the local server, and the
        // properties stored under the interstitial tag hold style id "12".
        assertEquals(server.url("/player.html"), ServerConfigStorage.getInstance().loadAppProperties().getInterstitialHtmlLink());
        assertEquals("12", ServerConfigStorage.getInstance().loadProperties(FullScreenAdManager.TAG).getString("style_id"));
        assertEquals(Arrays.asList("INIT_SDK"), calls);

        // With the init answer replaced by a 500, initSdk returns an error that carries that HTTP
        // status.
        server.init = new TestServer.Answer(500, "");
        assertEquals(500, FakeAdServer.initSdk(activity).getCode());
    }

    @Test
    public void interstitialLoadsShowsAndClosesThroughThePage() {
        load(AdType.Interstitial);
        assertEquals(server.url("/ad1.html"), lastLoadedUrl());
        // The waterfall request carries the widget type, is_rewarded "0" for a plain interstitial,
        // and the style id stored at init.
        assertEquals("interstitial", waterfallParameter(1, "widget_type"));
        assertEquals("0", waterfallParameter(1, "is_rewarded"));
        assertEquals("12", waterfallParameter(1, "style_id"));

        HtmlViewWrapper view = view();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.mWebView.getSettings().getMixedContentMode());
        HtmlViewWrapper.PageBridge page = FakeAdServer.page(view);
        // Once the page reports ready, the ad calls cymevia.loadContent with a JSON object
        // followed by an array whose first element is the item id "ad1".
        page.onViewReady();
        ShadowLooper.idleMainLooper();
        assertTrue(FakeAdServer.lastPageCall(view).startsWith("cymevia.loadContent({"));
        assertTrue(FakeAdServer.lastPageCall(view).contains("}, [\"ad1\","));
        page.onAdLoaded(false);
        ShadowLooper.idleMainLooper();
        assertTrue(ad.isLoaded());

        // show starts CymeViaActivity with the placement's unique id as an extra; that id is how
        // the player activity finds the same HTML view.
        ad.show();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CymeViaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ad.getPlacementHelper().getUniqueId(), intent.getStringExtra(CymeViaActivity.UNIQUE_PLACEMENT_ID_KEY));
        ActivityController<CymeViaActivity> player = Robolectric.buildActivity(CymeViaActivity.class, intent).setup();
        // The page is made visible within 50 ms; by 200 ms the view has been moved into the player
        // activity and startAd has been sent.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals("cymevia.setVisible(true)", FakeAdServer.lastPageCall(view));
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertEquals(player.get(), ((View) view.getParent()).getContext());
        assertEquals("cymevia.startAd()", FakeAdServer.lastPageCall(view));

        page.onAdStarted();
        page.onAdImpression();
        // The page's close finishes the player activity, but the page is only hidden once that
        // activity is destroyed.
        page.onClose();
        ShadowLooper.idleMainLooper();
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals("cymevia.setVisible(false)", FakeAdServer.lastPageCall(view));
        assertEquals(Arrays.asList("INIT_SDK", "loaded", "shown", "impression", "closed"), calls);

        // Loading again after a close sends a fresh waterfall request, the third request overall,
        // instead of reusing the shown item.
        ad.load();
        Wait.until(() -> server.requests.size() == 3);
        assertEquals("/sdk/waterfall", server.requests.get(2).getRequestURI().getPath());
    }

    @Test
    public void anAdPausedBeforeItsStartStartsOnResume() {
        load(AdType.Interstitial);
        FakeAdServer.page(view()).onAdLoaded(false);
        ShadowLooper.idleMainLooper();
        ad.show();

        // The player is paused and resumed before the start delay ends; startAd must still be sent
        // within 300 ms.
        Robolectric.buildActivity(CymeViaActivity.class, shadowOf(activity).getNextStartedActivity()).setup().pause().resume();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("cymevia.startAd()", FakeAdServer.lastPageCall(view()));
    }

    @Test
    public void rewardedAdAsksForRewardedOffersAndReportsTheReward() {
        load(AdType.Rewarded);
        // A rewarded ad asks for widget type "interstitial_rewarded" with is_rewarded "1".
        assertEquals("interstitial_rewarded", waterfallParameter(1, "widget_type"));
        assertEquals("1", waterfallParameter(1, "is_rewarded"));

        FakeAdServer.page(view()).onAdLoaded(false);
        // The reward is forwarded right after the load, with no show in between.
        FakeAdServer.page(view()).onRewarded();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("INIT_SDK", "loaded", "reward"), calls);
    }

    @Test
    public void failedPagesFallThroughTheWaterfallAndFailuresAreThrottled() {
        // Three items: one with its own page, one with a null URL of type vast, and one with an
        // empty URL of type mraid.
        server.waterfall.add(new TestServer.Answer(200, FakeAdServer.items(
                "[\"a\",\"" + server.url("/a.html") + "\",\"mraid\"]", "[\"b\",null,\"vast\"]", "[\"c\",\"\",\"mraid\"]")));
        load(AdType.Interstitial);
        assertEquals(server.url("/a.html"), lastLoadedUrl());

        FakeAdServer.page(view()).onAdFailedToLoad(1, "no fill");
        ShadowLooper.idleMainLooper();
        // Each page failure moves on to the next item: the null-URL vast item loads the server's
        // /vast.html, and the empty-URL mraid item loads the player page stored at init.
        assertEquals(server.url("/vast.html"), lastLoadedUrl());
        FakeAdServer.page(view()).onAdFailedToLoad(1, "no fill");
        ShadowLooper.idleMainLooper();
        assertEquals(server.url("/player.html"), lastLoadedUrl());
        FakeAdServer.page(view()).onAdFailedToLoad(1, "no fill");
        ShadowLooper.idleMainLooper();
        // Once all three items have failed, one failedToLoad is reported, with the page's code 1,
        // rather than one per item.
        assertEquals(Arrays.asList("INIT_SDK", "failedToLoad 1"), calls);

        // A load right after the failure is throttled: within 600 ms it reports loadFailed and
        // sends no new waterfall request, so the count stays at init plus one waterfall.
        ad.load();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("failedToLoad " + new KPError(KPError.Type.loadFailed).getCode(), calls.get(2));
        assertEquals(2, server.requests.size());
    }

    @Test
    public void anItemWithNoPageFailsTheLoad() {
        // This init answer has a style id but no interstitial page link, and the only item has no
        // URL, so no page can be loaded and the load fails with loadFailed.
        server.init = new TestServer.Answer(200, "{\"success\":true,\"data\":{\"interstitial\":{\"style_id\":\"12\"}}}");
        server.waterfall.add(new TestServer.Answer(200, FakeAdServer.items("[\"a\",null,\"mraid\"]")));
        assertNull(FakeAdServer.initSdk(activity));
        ad = new KPFullScreenAd(activity, AdType.Interstitial);
        ad.getPlacementHelper().setExternalInterstitialListener(new Recorder());

        ad.load();
        Wait.until(() -> calls.size() == 2);
        assertEquals("failedToLoad " + new KPError(KPError.Type.loadFailed).getCode(), calls.get(1));
    }

    @Test
    public void aLocalRequestWhoseItemsAllFailClosesItsState() {
        assertNull(FakeAdServer.initSdk(activity));
        // The wrapper is built directly with the SDK's shared API manager and OM service, and is
        // marked as a local request.
        IntrstWrapper wrapper = new IntrstWrapper(activity, "local", CymeViaSDK.getAPIManager(), CymeViaSDK.getOMService());
        wrapper.setIsLocalRequest(true);
        wrapper.load(AdType.Interstitial);
        Wait.until(() -> HtmlManager.getIntrstDefaultHtmlView(wrapper.getPlacementHelper().getUniqueId()) != null);

        FakeAdServer.page(HtmlManager.getIntrstDefaultHtmlView(wrapper.getPlacementHelper().getUniqueId())).onAdFailedToLoad(1, "no fill");
        ShadowLooper.idleMainLooper();
        // After its page fails, the local wrapper reports its interstitial as closed.
        assertTrue(wrapper.isInterstitialClosed());
    }

    @Test
    public void noOffersFailTheLoadAndShowBeforeLoadFails() {
        // A 204 with an empty body is the waterfall answer for "no offers".
        server.waterfall.add(new TestServer.Answer(204, ""));
        assertNull(FakeAdServer.initSdk(activity));
        ad = new KPFullScreenAd(activity, AdType.Interstitial);
        ad.getPlacementHelper().setExternalInterstitialListener(new Recorder());

        // show before any load fails at once, so failedToShow is recorded before the load's
        // noOffer failure arrives.
        ad.show();
        ad.load();
        Wait.until(() -> calls.size() == 3);
        assertEquals(Arrays.asList("INIT_SDK", "failedToShow", "failedToLoad " + new KPError(KPError.Type.noOffer).getCode()), calls);
    }

    @Test
    public void withTheLockActiveALinkOpensOnlyAfterTheRightAnswer() {
        load(AdType.Interstitial);
        ParentalLockDialog.saveParentalLockState(activity, true);

        // With the lock on, a link from the page opens the parental lock dialog instead of
        // starting an intent.
        FakeAdServer.page(view()).openLink("https://example.com/app");
        ShadowLooper.idleMainLooper();
        ParentalLockDialog dialog = (ParentalLockDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A wrong answer starts no activity, so the link stays closed.
        Lock.answer(dialog, false).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog.findViewById(com.cymevia.general.parentalLock.ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_CONTAINER_ID).performClick();
        // The right answer starts an ACTION_VIEW intent for the link and dismisses the dialog.
        Lock.answer(dialog, true).performClick();
        ShadowLooper.idleMainLooper();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/app", link.getDataString());
        assertFalse(dialog.isShowing());
    }
}
