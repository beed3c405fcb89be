/*
 * Drives AssetPackManagerWrapper against the local asset pack manager, whose packs are folders
 * made fresh for each test, each holding one 10-byte file. Updates are recorded as name, status,
 * downloaded/total bytes and error code, using the local manager's numbers: 1 pending, 2
 * downloading, 4 completed, 6 canceled, 8 not installed and -2 for an unknown pack. The tests run
 * the main looper between calls, since the manager posts its timed steps and listener calls there.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.play.core.assetpacks.LocalAssetPackManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AssetPackManagerWrapperTest {

    @Rule
    public TemporaryFolder packs = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> updates = new ArrayList<>();
    private final IAssetPackManagerDownloadStatusCallback recorder = (name, status, totalBytes, bytesDownloaded, progress, errorCode) ->
            updates.add(name + " " + status + " " + bytesDownloaded + "/" + totalBytes + " " + errorCode);
    private AssetPackManagerWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        for (String pack : new String[]{"levels", "music", "movies", "extras", "maps", "voices"}) {
            File folder = packs.newFolder(pack, "sub");
            Files.write(new File(folder, "data.bin").toPath(), new byte[10]);
        }
        // Set before the wrapper is made; the manager looks packs up in this folder on every
        // request, so a name missing from it is reported as unknown.
        System.setProperty(LocalAssetPackManager.PACKS_FOLDER_PROPERTY, packs.getRoot().getPath());
        wrapper = AssetPackManagerWrapper.getInstance(activity);
    }

    private static void idle() {
        // One second of main looper time covers the manager's steps, posted 100 and 200 ms after a
        // fetch.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void requestDownloadFetchesThePackUpToCompleted() {
        wrapper.requestDownload(new String[]{"levels"}, recorder);
        idle();
        // Pending at once, downloading after 100 ms, then completed with all 10 bytes once the
        // copy is made at 200 ms.
        assertEquals(Arrays.asList("levels 1 0/10 0", "levels 2 0/10 0", "levels 4 10/10 0"), updates);
        assertTrue(new File(wrapper.getAssetsPath("levels"), "sub/data.bin").isFile());
        assertNull(AssetPackManagerWrapper.getListener(wrapper));

        updates.clear();
        wrapper.requestDownload(new String[]{"levels", "unknown"}, recorder);
        idle();
        // An installed pack is not fetched again, so it gives just its completed state; the
        // unknown pack is expected with status 0 and error -2.
        assertEquals(Arrays.asList("levels 4 10/10 0", "unknown 0 0/0 -2"), updates);
    }

    @Test
    public void queryGivesTheStatesOrTheUnknownPacksError() {
        List<String> results = new ArrayList<>();
        IAssetPackManagerStatusQueryCallback callback = (totalBytes, names, statuses, errorCodes) ->
                results.add(totalBytes + " " + Arrays.toString(names) + " " + Arrays.toString(statuses) + " " + Arrays.toString(errorCodes));

        wrapper.queryPackStates(new String[]{"maps", "voices"}, callback);
        wrapper.queryPackStates(new String[]{"maps", "unknown"}, callback);
        idle();

        // Two uninstalled packs of 10 bytes each give 20 bytes and status 8 each; the states come
        // from a HashMap, so either order is accepted.
        assertTrue(results.get(0).matches("20 \\[(maps, voices|voices, maps)\\] \\[8, 8\\] \\[0, 0\\]"));
        // One unknown name fails the whole query, so only that name is reported.
        assertEquals("0 [unknown] [0] [-2]", results.get(1));
    }

    @Test
    public void cancelStopsAFetchAndRemoveDeletesTheCopy() {
        wrapper.requestDownload(new String[]{"movies"}, recorder);
        // Runs only what is due now: the pending update, not the downloading step due 100 ms
        // later, which the cancel then drops.
        ShadowLooper.idleMainLooper();
        wrapper.cancelPacks(new String[]{"movies"});
        idle();
        assertEquals(Arrays.asList("movies 1 0/10 0", "movies 6 0/10 0"), updates);
        assertEquals("", wrapper.getAssetsPath("movies"));

        wrapper.requestDownload(new String[]{"movies"}, recorder);
        idle();
        // The cancel ended the running fetch, so this second request goes through and installs a
        // copy.
        File copy = new File(wrapper.getAssetsPath("movies"));
        wrapper.removePack("movies");
        assertFalse(copy.exists());
        assertEquals("", wrapper.getAssetsPath("movies"));
    }

    @Test
    public void registeredListenersHearUpdatesUntilUnregistered() {
        Object listener = wrapper.registerListener(recorder);
        // The request's own callback does nothing, so the list shows only what the registered
        // listener heard.
        wrapper.requestDownload(new String[]{"extras"}, (name, status, totalBytes, bytesDownloaded, progress, errorCode) -> { });
        idle();
        assertEquals(Arrays.asList("extras 1 0/10 0", "extras 2 0/10 0", "extras 4 10/10 0"), updates);

        wrapper.unregisterListener(listener);
        wrapper.requestDownload(new String[]{"music"}, (name, status, totalBytes, bytesDownloaded, progress, errorCode) -> { });
        idle();
        assertEquals(3, updates.size());
    }

    @Test
    public void cellularDataConfirmationIsTheUsersAnswer() {
        List<Boolean> answers = new ArrayList<>();
        // -1 means the user confirmed and is expected as true; 0 is expected as false.
        LocalAssetPackManager.setCellularDataConfirmationResult(-1);
        wrapper.showCellularDataConfirmation(activity, answers::add);
        idle();
        LocalAssetPackManager.setCellularDataConfirmationResult(0);
        wrapper.showCellularDataConfirmation(activity, answers::add);
        idle();

        assertEquals(Arrays.asList(true, false), answers);
    }
}
