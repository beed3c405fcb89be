/*
 * Drives a banner view against a FakeAdServer whose init answer a test may replace before calling
 * initSdk. The banner's HTML page is played through the PageBridge. makeBanner adds the banner to
 * the activity's container and records each listener call, with its error code, in calls, so most
 * tests end by comparing that list. load asks the banner to load, reports the page ready, idles
 * one second and, when asked, reports the page loaded. pageCalls runs one bridge call and idles
 * the looper, so the banner has reacted before the next step.
 */
package com.cymevia.sdk.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.internal.banner.KPBannerListener;
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;
import com.cymevia.testing.FakeAdServer;
import com.cymevia.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout container = new FrameLayout(activity);
    private final List<String> calls = new ArrayList<>();
    private FakeAdServer server;
    private KPBannerView banner;

    @Before
    public void setUp() throws Exception {
        activity.setContentView(container);
        server = new FakeAdServer(activity);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void makeBanner() {
        banner = new KPBannerView(activity);
        container.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        banner.setBannerListener(new KPBannerListener() {
            public void onBannerReady() { calls.add("ready"); }
            public void onBannerLoadFailed(KPError error) { calls.add("loadFailed " + error.getCode()); }
            public void onBannerShowFailed(KPError error) { calls.add("showFailed " + error.getCode()); }
            public void onBannerShowSuccess() { calls.add("shown"); }
            public void onBannerImpression() { calls.add("impression"); }
            public void onBannerClose() { calls.add("closed"); }
        });
        ShadowLooper.idleMainLooper();
    }

    private HtmlViewWrapper wrapper() {
        return (HtmlViewWrapper) banner.getChildAt(0);
    }

    private HtmlViewWrapper.PageBridge page() {
        return FakeAdServer.page(wrapper());
    }

    /** Loads up to the page's answer, which the page gives when told to. */
    private void load(boolean pageLoads) {
        banner.load();
        page().onViewReady();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        if (pageLoads) {
            page().onBannerLoaded();
            ShadowLooper.idleMainLooper();
        }
    }

    private void pageCalls(Runnable call) {
        call.run();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anEmptyPageUrlLeavesTheBannerInError() {
        // An empty html_url leaves the banner in error. show then fails with 10500, and no load
        // failure is reported.
        server.init = new TestServer.Answer(200, "{\"success\":true,\"data\":{\"banner\":{\"html_url\":\"\"}}}");
        assertNull(FakeAdServer.initSdk(activity));
        makeBanner();

        banner.show();
        assertEquals(Arrays.asList("showFailed 10500"), calls);
    }

    @Test
    public void noBannerPropertiesFailTheLoad() {
        server.init = new TestServer.Answer(200, "{\"success\":true,\"data\":{}}");
        assertNull(FakeAdServer.initSdk(activity));
        // With no banner properties, the load failure is reported as soon as the banner is made,
        // before any load call.
        makeBanner();

        assertEquals(Arrays.asList("loadFailed 10400"), calls);
    }

    @Test
    public void loadFailsWhenThePageIsNeverReady() {
        assertNull(FakeAdServer.initSdk(activity));
        makeBanner();

        banner.load();
        // Nothing is reported after nine seconds, and the load failure arrives two seconds later.
        // This places the page-ready timeout between nine and eleven seconds.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(calls.isEmpty());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("loadFailed 10400"), calls);
    }

    @Test
    public void theBannerLoadsShowsAndClosesThroughThePage() {
        assertNull(FakeAdServer.initSdk(activity));
        makeBanner();
        banner.setBannerPosition(KPBannerView.Position.TOP_LEFT);

        // A show before any load fails with 10500. load(false) sends loadBanner to the page. A
        // show while the page has not answered fails again. The page's onBannerLoaded then gives
        // the first ready.
        banner.show();
        load(false);
        assertTrue(FakeAdServer.lastPageCall(wrapper()).startsWith("cymevia.loadBanner({"));
        banner.show();
        pageCalls(page()::onBannerLoaded);
        // Loading and showing an already loaded banner adds the second ready and makes the page's
        // last call showBanner.
        banner.load();
        banner.show();
        ShadowLooper.idleMainLooper();
        assertEquals("cymevia.showBanner()", FakeAdServer.lastPageCall(wrapper()));
        pageCalls(page()::onBannerShown);
        pageCalls(page()::onBannerImpression);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // TOP_LEFT, set before the banner was shown, becomes top and left gravity on the banner's
        // layout params.
        assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        // close only asks the page to hide. The view turns GONE, and closed is reported, only
        // after the page's onClose.
        banner.close();
        ShadowLooper.idleMainLooper();
        assertEquals("cymevia.hideBanner()", FakeAdServer.lastPageCall(wrapper()));
        pageCalls(page()::onClose);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(Arrays.asList("showFailed 10500", "showFailed 10500", "ready", "ready", "shown", "impression", "closed"), calls);
    }

    @Test
    public void anAutoShownBannerShowsOnceLoaded() {
        assertNull(FakeAdServer.initSdk(activity));
        makeBanner();
        // With auto show, the page's onBannerLoaded is followed by showBanner without any show
        // call.
        banner.setAutoShow(true);

        load(true);
        assertEquals("cymevia.showBanner()", FakeAdServer.lastPageCall(wrapper()));
    }

    @Test
    public void pageErrorsReachTheCallbackOfTheBannersState() {
        assertNull(FakeAdServer.initSdk(activity));
        makeBanner();

        // The same page error maps to a different callback depending on the banner's state. While
        // loading it becomes loadFailed 10400. Once loaded and asked to show it becomes showFailed
        // 10500. Once shown it becomes closed.
        load(false);
        pageCalls(() -> page().onErrorReceived("broken"));
        load(true);
        banner.show();
        pageCalls(() -> page().onErrorReceived("broken"));
        load(true);
        banner.show();
        pageCalls(page()::onBannerShown);
        pageCalls(() -> page().onErrorReceived("broken"));

        assertEquals(Arrays.asList("loadFailed 10400", "ready", "showFailed 10500", "ready", "shown", "closed"), calls);
    }
}
