/*
 * Checks ServerConfigStorage on the test application's database. A second insert under the same
 * key replaces the first. App properties are split into their parts on load. Unknown keys load as
 * null. Clearing the table empties both plain and app properties.
 */
package com.cymevia.general.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cymevia.general.utils.PropertiesObj;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigStorageTest {

    private ServerConfigStorage storage;

    @Before
    public void setUp() {
        DatabaseManager.initInstance(RuntimeEnvironment.getApplication());
        storage = ServerConfigStorage.getInstance();
    }

    @Test
    public void storesLoadsAndClearsProperties() throws Exception {
        storage.insertProperties("banner", new JSONObject("{\"html_url\":\"a\"}"));
        storage.insertProperties("banner", new JSONObject("{\"html_url\":\"b\"}"));
        storage.insertAppProperties(new PropertiesObj(new JSONObject(
                "{\"interstitial_html_link\":\"https://x/i.html\",\"banner\":{\"style_id\":\"7\"}}")));

        assertEquals("b", storage.loadProperties("banner").getString("html_url"));
        PropertiesObj app = storage.loadAppProperties();
        assertEquals("https://x/i.html", app.getInterstitialHtmlLink());
        // Only the banner part of the app properties comes back as the banner style, still wrapped
        // under its banner key as a JSON string. No globalStyleParams was given, so the global
        // style is null.
        assertEquals("{\"banner\":{\"style_id\":\"7\"}}", app.getBannerViewStyle());
        assertNull(app.getGlobalPropertiesStyle());
        // 30 is the throttle time expected when the stored properties give none.
        assertEquals(30, app.getMaxThrottleTime());
        assertNull(storage.loadProperties("unknown"));

        storage.clearTable(ServerConfigStorage.TABLE_NAME);
        assertNull(storage.loadProperties("banner"));
        assertNull(storage.loadAppProperties());
    }
}
