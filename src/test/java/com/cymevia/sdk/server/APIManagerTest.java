/*
 * Tests APIManager requests against a local TestServer. Each path under /sdk/ is answered from a
 * queue in call order, /form records the posted body, and /file serves a fixed body. The test
 * server setting points the manager at this server and lets it use plain HTTP; one test clears it
 * to show plain HTTP is refused. Callback waits until either onServerResult or onFailed has run,
 * so a test sees whether a response became a ResultData or only a status code.
 */
package com.cymevia.sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.cymevia.general.structure.ContentData;
import com.cymevia.general.structure.ContentItem;
import com.cymevia.general.utils.PropertiesObj;
import com.cymevia.general.utils.Utils;
import com.cymevia.sdk.consent.ConsentUtil;
import com.cymevia.sdk.utils.TestUtils;
import com.cymevia.testing.TestServer;
import com.cymevia.testing.Wait;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class APIManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each /sdk/ request takes the next queued answer, so tests queue one answer per expected
     * request, in order.
     */
    private final LinkedList<TestServer.Answer> answers = new LinkedList<>();
    private final List<String> forms = new ArrayList<>();
    private TestServer server;
    private APIManager apiManager;

    /** Keeps what reaches the callback. */
    static class Callback implements APIResultCallback<Object> {
        ResultData<?> result;
        /**
         * Only one of the two fields is set per request; await returns as soon as either is.
         */
        Integer failedCode;

        @Override
        public void onServerResult(ResultData<?> result) {
            this.result = result;
        }

        @Override
        public void onFailed(int responseCode) {
            failedCode = responseCode;
        }

        Callback await() {
            Wait.until(() -> result != null || failedCode != null);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer()
                .on("/sdk/", exchange -> answers.poll())
                .on("/form", exchange -> {
                    try {
                        forms.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return new TestServer.Answer(200, "{\"success\":true,\"data\":{}}");
                })
                .on("/file", 200, "file body");
        // Makes the manager send its requests to this server.
        TestUtils.setTestServer(context, server.url(""));
        apiManager = new APIManager(context, new CymeViaAPIConfiguration("pub", "tok"), "pub", "tok");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new TreeMap<>();
        // The raw query keeps its percent-encoding, so an encoded & or = inside a value cannot
        // split a pair; values are decoded only after splitting, and the limit of 2 keeps any
        // later "=" in the value.
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            // TreeMap keeps the keys sorted, which the hash check relies on when it joins the
            // values.
            params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    private Callback initSDK() {
        Callback callback = new Callback();
        // The raw cast lets the Object-typed callback be passed whatever type argument initSDK
        // declares.
        apiManager.initSDK((APIResultCallback) callback);
        return callback.await();
    }

    @Test
    public void initSendsTheBasicParametersAndGivesTheProperties() {
        // The answer carries the GDPR applies header as "1"; after init, the forced GDPR flag is
        // expected to read 1.
        answers.add(new TestServer.Answer(200, "{\"success\":true,\"data\":{\"max_throttle_time\":12}}",
                APIManager.GDPR_APPLIES_HEADER_KEY, "1"));

        Callback callback = initSDK();

        assertEquals(12, ((PropertiesObj) callback.result.getData()).getMaxThrottleTime());
        HttpExchange request = server.requests.get(0);
        assertEquals("/sdk/init", request.getRequestURI().getPath());
        // The access key is the publisher id and the token joined by "::".
        assertEquals("pub::tok", request.getRequestHeaders().getFirst("Access-Key"));
        Map<String, String> params = query(request);
        assertEquals("initSDK", params.get("method_name"));
        assertEquals("pub", params.get("publisher_id"));
        assertEquals(Utils.getSessionId(context), params.get("ifa"));
        assertEquals(1, ConsentUtil.INSTANCE.getForceGdprApplies(context));
    }

    @Test
    public void initFailuresGiveNoProperties() {
        // Three inits take these answers in order. A success:false body gives a result with the
        // error code and no data. A 500 goes to onFailed even with a valid body. A 200 that is not
        // JSON gives an unsuccessful result with no data.
        answers.add(new TestServer.Answer(200, "{\"success\":false,\"error_code\":\"E1\"}"));
        answers.add(new TestServer.Answer(500, "{\"success\":true,\"data\":{}}"));
        answers.add(new TestServer.Answer(200, "not json"));

        ResultData<?> refused = initSDK().result;
        assertEquals("E1", refused.getResponseStatus().getErrorCode());
        assertNull(refused.getData());
        assertEquals(500, (int) initSDK().failedCode);
        ResultData<?> notJson = initSDK().result;
        assertFalse(notJson.getResponseStatus().getIsSuccessful());
        assertNull(notJson.getData());
    }

    @Test
    public void waterfallIsSignedAndDecoded() throws Exception {
        // Each item is an array whose positions follow the keys list; the second item's empty
        // html_url is expected to decode to null.
        answers.add(new TestServer.Answer(200, "{\"keys\":[\"id\",\"html_url\",\"html_type\"],"
                + "\"items\":[[\"a\",\"https://x/a.html\",\"vast\"],[\"b\",\"\",\"mraid\"]]}"));
        // The second request gets a 204, which is expected to give an empty item list rather than
        // a failure.
        answers.add(new TestServer.Answer(204, ""));

        Callback callback = new Callback();
        apiManager.loadWaterfall("10", "interstitial", "1", (APIResultCallback) callback);
        List<ContentItem> items = ((ContentData) callback.await().result.getData()).getContentDataItems();

        assertEquals("https://x/a.html", items.get(0).getHTMLUrl());
        assertNull(items.get(1).getHTMLUrl());
        assertEquals(ContentItem.HtmlType.MRAID, items.get(1).getHtmlType());
        Map<String, String> params = query(server.requests.get(0));
        assertEquals("10", params.get("style_id"));
        assertEquals("interstitial", params.get("widget_type"));
        assertEquals("1", params.get("is_rewarded"));
        // The hash is checked by removing hash and User-Agent and joining the other values in
        // sorted key order, then appending ts again and the token. For example, a=1 and ts=5 with
        // token tok sign "155tok"; the SHA-1 of that is written as lowercase hex.
        String hash = params.remove("hash");
        params.remove("User-Agent");
        StringBuilder signed = new StringBuilder(String.join("", params.values()));
        signed.append(params.get("ts")).append("tok");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(signed.toString().getBytes(StandardCharsets.UTF_8))) {
            // %02x writes a negative byte as two unsigned digits, so -1 becomes "ff".
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), hash);

        callback = new Callback();
        apiManager.loadWaterfall("10", "interstitial", "0", (APIResultCallback) callback);
        assertTrue(((ContentData) callback.await().result.getData()).getContentDataItems().isEmpty());
    }

    @Test
    public void plainHttpIsRefusedWithoutTheTestSetting() throws Exception {
        // With the test setting cleared, the client returns 461 for the plain-HTTP URL, the
        // download fails, and the server records no request.
        TestUtils.setTestServer(context, null);
        File file = new File(context.getFilesDir(), "f");

        assertEquals(461, HttpClient.Companion.getInstance().makeGetConnection(server.url("/file"), null, false).getResponseCode());
        assertFalse(apiManager.downloadAndSaveFile(server.url("/file"), file));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void downloadWritesTheFileAndSendsTheAccessKey() throws Exception {
        File file = new File(context.getFilesDir(), "f");

        // The download writes the served body to the file and sends the same access key as API
        // calls.
        assertTrue(apiManager.downloadAndSaveFile(server.url("/file"), file));
        assertEquals("file body", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("pub::tok", server.requests.get(0).getRequestHeaders().getFirst("Access-Key"));
    }

    @Test
    public void webViewParametersCarryTheWaterfallUrlUnderTheTestSetting() throws Exception {
        // The parameters come back as a JSON string; under the test setting, waterfall_url points
        // at this server's /sdk/waterfall.
        JSONObject params = new JSONObject(apiManager.getWebViewParameters("banner"));

        assertEquals("banner", params.getString("widget_type"));
        assertTrue(params.has("cb"));
        assertEquals("pub", params.getString("publisher_id"));
        assertEquals(server.url("/sdk/waterfall"), params.getString("waterfall_url"));
    }

    @Test
    public void postSendsItsFormAndReachesOnServerResult() {
        ContentValues values = new ContentValues();
        // The value holds &, =, + and %, which the form body must encode as %26, %3D, %2B and %25
        // so that it stays one field.
        values.put("a", "1&b=2+3%");
        Callback callback = new Callback();
        new RequestAsyncTask(context, server.url("/form"), HttpClient.RequestType.POST, APIRequestType.INIT_SDK,
                values, 0, callback, false).execute();

        // A successful POST reaches onServerResult, and the server receives exactly one encoded
        // pair.
        assertTrue(callback.await().result.getResponseStatus().getIsSuccessful());
        assertEquals(Collections.singletonList("a=1%26b%3D2%2B3%25"), forms);
    }
}
