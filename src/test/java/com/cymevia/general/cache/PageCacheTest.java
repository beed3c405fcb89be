/*
 * Tests CacheWebViewFactory and BaseDataRequest against a local TestServer. The server answers two
 * HTML pages, a 404, and an echo of the raw query string, and it is closed after each test. The
 * cache tests use both the blocking addCache and the callback-based addCacheAsync, then read the
 * stored content and base URL back by key.
 */
package com.cymevia.general.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.cymevia.testing.TestServer;
import com.cymevia.testing.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PageCacheTest {

    /**
     * The echo handler returns the request's raw query undecoded, so the test sees the parameters
     * exactly as they were sent.
     */
    private final TestServer server = new TestServer()
            .on("/player1.html", 200, "<html>one</html>")
            .on("/player2.html", 200, "<html>two</html>")
            .on("/missing.html", 404, "")
            .on("/echo", exchange -> new TestServer.Answer(200, exchange.getRequestURI().getRawQuery()));

    /**
     * The constructor must declare Exception because the TestServer field initializer can throw a
     * checked exception.
     */
    public PageCacheTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void cachesPagesBlockingAndAsync() {
        CacheWebViewFactory factory = CacheWebViewFactory.getInstance();

        assertTrue(factory.addCache("player1", server.url("/player1.html")));
        AtomicReference<Boolean> asyncResult = new AtomicReference<>();
        factory.addCacheAsync("player2", server.url("/player2.html"), new CacheWebViewFactory.CacheWebViewFactoryCallBack() {
            @Override
            public void onReady(boolean isReady) {
                asyncResult.set(isReady);
            }

            @Override
            public void onError(String error) {
            }
        });
        Wait.until(() -> asyncResult.get() != null);

        assertTrue(asyncResult.get());
        assertTrue(factory.hasCache("player1"));
        assertEquals("<html>two</html>", factory.getCache("player2").getWebViewContent());
        // server.url("") is the server's root, which the page cached from /player1.html keeps as
        // its base URL.
        assertEquals(server.url(""), factory.getCache("player1").getBaseURL());

        // After start, addCache still succeeds; here it stores player1's page a second time under
        // a new key.
        assertTrue(factory.start());
        assertTrue(factory.addCache("player3", server.url("/player1.html")));
    }

    @Test
    public void pageAnswering404IsNotCached() {
        CacheWebViewFactory factory = CacheWebViewFactory.getInstance();

        assertFalse(factory.addCache("missing", server.url("/missing.html")));
        assertFalse(factory.hasCache("missing"));
        assertNull(factory.getCache("missing"));
    }

    @Test
    public void requestSendsItsParametersEncoded() {
        ContentValues values = new ContentValues();
        values.put("q", "a b&c");
        String query = new BaseDataRequest<String>(server.url("/echo"), values) {
            @Override
            protected String parseDataResult(String body) {
                return body;
            }
        }.executeRequest();

        // The space is encoded as %20 rather than +, and & as %26, so the & cannot split the value
        // into a second parameter.
        assertEquals("q=a%20b%26c", query);
    }
}
