/*
 * Checks that a banner view created before the SDK is initialized waits for init. Its web view
 * loads nothing until initSdk succeeds. It then loads the banner page from the server and passes
 * the publisher id in the page's parameters.
 */
package com.cymevia.sdk.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;
import com.cymevia.testing.FakeAdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** In a class of its own: its process must not have initialized the SDK yet. */
@RunWith(RobolectricTestRunner.class)
public class BannerBeforeInitTest {

    @Test
    public void aBannerMadeBeforeInitStartsItsPageAfterInit() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (FakeAdServer server = new FakeAdServer(activity)) {
            HtmlViewWrapper wrapper = (HtmlViewWrapper) new KPBannerView(activity).getChildAt(0);
            assertNull(shadowOf(wrapper.mWebView).getLastLoadedUrl());

            // A null result from initSdk is the success case, which every later assertion depends
            // on.
            assertNull(FakeAdServer.initSdk(activity));
            assertEquals(server.url("/banner.html"), shadowOf(wrapper.mWebView).getLastLoadedUrl());
            assertEquals("pub", new JSONObject(FakeAdServer.page(wrapper).getParameters()).getString("publisher_id"));
        }
    }
}
