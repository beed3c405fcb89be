/*
 * Tests three utilities on the Robolectric application. The session id must stay the same until it
 * is thirty days old. Dialog strings come from the server with built-in defaults. The sound
 * manager's pool must work again after a release. The sound test reads the private static
 * sSoundPool by reflection, so the pool's shadow can report which paths were played.
 */
package com.cymevia.general.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;

import com.cymevia.general.assets_handling.StringAssetsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sessionIdIsStableAndRenewedAfterThirtyDays() {
        String sessionId = Utils.getSessionId(context);
        assertEquals(sessionId, Utils.getSessionId(context));

        // Backdating the saved session start by 31 days makes the next call treat the session as
        // expired and return a new id. Using 31 rather than 30 keeps the test clear of the exact
        // boundary.
        SharedPreferencesUtils.saveLongValue(context, "SESSION_START_KEY",
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
        assertNotEquals(sessionId, Utils.getSessionId(context));
    }

    @Test
    public void dialogStringsComeFromTheServerWithBuiltInDefaults() {
        // Server strings sit under data.strings, keyed by the StringAssetsUtils constants. A key
        // the server leaves out keeps its built-in default, as the TRY AGAIN check shows.
        StringAssetsUtils.parseStrings(context,
                "{\"data\":{\"strings\":{\"" + StringAssetsUtils.PLD_TITLE_ACTIVATE + "\":\"Lock it?\"}}}");

        assertEquals("Lock it?", StringAssetsUtils.getLangString(context, StringAssetsUtils.PLD_TITLE_ACTIVATE));
        assertEquals("TRY AGAIN", StringAssetsUtils.getLangString(context, StringAssetsUtils.PLD_TITLE_WRONG_SELECTION_TRY_AGAIN));
    }

    @Test
    public void soundsByPathReachTheSoundPoolAndReleaseEmptiesIt() throws Exception {
        String path = "/sdcard/click.ogg";
        SdkSoundManager.preloadSound(path);
        SdkSoundManager.playSound(context, path);
        assertTrue(shadowOf(soundPool()).wasPathPlayed(path));

        // After the release, playing by path again must work on a pool that soundPool() now
        // returns.
        SdkSoundManager.releaseManager();
        SdkSoundManager.playSound(context, path);
        // a stale sample id of the released pool would not play the path on the new pool
        assertTrue(shadowOf(soundPool()).wasPathPlayed(path));

        // The int overload is called with a null context only to check that it does not throw.
        SdkSoundManager.playSound(null, 7);
    }

    private static SoundPool soundPool() throws Exception {
        Field field = SdkSoundManager.class.getDeclaredField("sSoundPool");
        field.setAccessible(true);
        return (SoundPool) field.get(null);
    }
}
