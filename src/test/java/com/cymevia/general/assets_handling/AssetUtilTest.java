/*
 * Robolectric tests of AssetUtil's style parsing and of the image list it builds for WebP support.
 * parseStyles stores app properties holding a parental lock default, an interstitial style id and
 * a banner page address. It then runs the async parse and waits for the callback's boolean. The
 * tests read the lock state and the properties stored under each ad type's key from
 * ServerConfigStorage, which setUp binds to the test application's database.
 */
package com.cymevia.general.assets_handling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cymevia.general.database.DatabaseManager;
import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.parentalLock.ParentalLockDialog;
import com.cymevia.general.utils.PropertiesObj;
import com.cymevia.general.utils.Utils;
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager;
import com.cymevia.testing.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebSettings;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AssetUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServerConfigStorage storage;

    @Before
    public void setUp() {
        DatabaseManager.initInstance(context);
        storage = ServerConfigStorage.getInstance();
    }

    private boolean parseStyles(String bannerUrl) throws Exception {
        storage.insertAppProperties(new PropertiesObj(new JSONObject()
                .put("globalStyleParams", new JSONObject().put("enableParentalLockByDefault", 1))
                .put("interstitial", new JSONObject().put("style_id", "12"))
                .put("banner", new JSONObject().put("html_url", bannerUrl))));
        // Null means the callback has not run yet, so Wait.until polls for a non-null value before
        // the Boolean is unboxed.
        AtomicReference<Boolean> success = new AtomicReference<>();
        AssetUtil.parseStyleAsync(context, success::set);
        Wait.until(() -> success.get() != null);
        return success.get();
    }

    @Test
    public void stylesSetTheLockDefaultAndStoreTheAdProperties() throws Exception {
        assertTrue(parseStyles("https://x/banner.html"));

        assertTrue(ParentalLockDialog.isParentalLockActive(context));
        assertEquals("12", storage.loadProperties(FullScreenAdManager.TAG).getString("style_id"));
        assertEquals("https://x/banner.html", storage.loadProperties("KPBannerPresenter").getString("html_url"));
    }

    @Test
    public void theUsersLockChoiceStaysAndPlainHttpAssetsAreRefused() throws Exception {
        // A saved user choice of off must win over the server's enableParentalLockByDefault of 1,
        // while the first test, with no saved choice, expects the lock to turn on.
        ParentalLockDialog.saveParentalLockState(context, false);

        // The parse result is not asserted here. The only sign that the http page address was
        // refused is that no banner properties were stored.
        parseStyles("http://x/banner.html");

        assertFalse(ParentalLockDialog.isParentalLockActive(context));
        assertNull(storage.loadProperties("KPBannerPresenter"));
    }

    @Test
    public void webpImagesOnlyWhereTheWebViewShowsThem() throws Exception {
        JSONObject style = new JSONObject("{\"img\":\"a/b.png\",\"imgArr\":[\"webp\",\"gif\"]}");

        // Utils.preInitiate runs after each user agent change. With Chrome 31 the list keeps only
        // gif. With Chrome 45 it keeps webp and then gif, in imgArr's order, each replacing the
        // png extension of a/b.png.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 Chrome/31.0.1 Mobile");
        Utils.preInitiate(context);
        assertEquals(Arrays.asList("a/b.gif"), AssetUtil.generateAssetFileImageList(style, "img"));

        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 Chrome/45.0.2454.95 Mobile");
        Utils.preInitiate(context);
        assertEquals(Arrays.asList("a/b.webp", "a/b.gif"), AssetUtil.generateAssetFileImageList(style, "img"));
        // Without an imgArr array the list holds only the original path.
        assertEquals(Arrays.asList("c.png"), AssetUtil.generateAssetFileImageList(new JSONObject("{\"img\":\"c.png\"}"), "img"));
    }
}
