package com.cymevia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cymevia.sdk.CymeViaSDK;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;
import com.cymevia.sdk.utils.TestUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The test's ad server, which the SDK reaches through the TestUtils setting: init answers the app
 * properties below, the waterfall its queued answers and then one item.
 */
public class FakeAdServer extends TestServer {

    public final LinkedList<Answer> waterfall = new LinkedList<>();
    /**
     * url() already works here because TestServer's constructor, which creates the server, runs
     * before this initializer. Single quotes become double ones, and URL becomes this server's
     * address, so every link points back here.
     */
    public Answer init = new Answer(200, ("{'success':true,'data':{'interstitial':{'style_id':'12'},"
            + "'banner':{'html_url':'URL/banner.html'},'interstitial_html_link':'URL/player.html',"
            + "'interstitial_default_links':{'vast':'URL/vast.html'}}}").replace('\'', '"').replace("URL", url("")));

    public FakeAdServer(Activity activity) throws IOException {
        on("/sdk/init", exchange -> init);
        // Queued answers go first, one per request. Once the queue is empty, every request gets
        // the single item ad1, whose page is on this server.
        on("/sdk/waterfall", exchange -> waterfall.isEmpty() ? new Answer(200, items("[\"ad1\",\"" + url("/ad1.html") + "\",\"javascript\"]")) : waterfall.poll());
        TestUtils.setTestServer(activity, url(""));
    }

    public static String items(String... items) {
        return "{\"keys\":[\"id\",\"html_url\",\"html_type\"],\"items\":[" + String.join(",", items) + "]}";
    }

    /** Initializes the SDK and gives its error, or null on success. */
    public static KPError initSdk(Activity activity) {
        AtomicReference<Object> result = new AtomicReference<>();
        CymeViaSDK.initialize(activity, "pub", "tok", new CymeViaSDK.OnInitListener() {
            @Override
            public void onInitSuccess() {
                result.set("ok");
            }

            @Override
            public void onInitError(KPError error) {
                result.set(error);
            }
        });
        // Runs the main looper so the callbacks posted there can arrive. Fails the test after 15
        // seconds if neither callback comes.
        Wait.until(() -> result.get() != null);
        // Any result other than an error (the string "ok") gives null.
        return result.get() instanceof KPError ? (KPError) result.get() : null;
    }

    /** The page's part: its calls to the SDK through the view's JavaScript interface. */
    public static HtmlViewWrapper.PageBridge page(HtmlViewWrapper view) {
        // Works only under Robolectric, whose shadow keeps the interface added under this name.
        return (HtmlViewWrapper.PageBridge) shadowOf(view.mWebView).getJavascriptInterface(HtmlViewWrapper.JAVASCRIPT_INTERFACE_NAME);
    }

    /** The last page function the SDK called, e.g. "cymevia.startAd()". */
    public static String lastPageCall(HtmlViewWrapper view) {
        return shadowOf(view.mWebView).getLastEvaluatedJavascript();
    }
}
