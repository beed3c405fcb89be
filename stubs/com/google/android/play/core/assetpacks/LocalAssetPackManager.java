// Stand-in for Play Asset Delivery (not served): it offers the packs found in a local folder, one
// sub-folder a pack, which the system property play.assetpacks.dir names. A fetch copies a pack
// into the app's storage, reporting PENDING, DOWNLOADING and COMPLETED to the registered listeners
// on the main thread. The user's answer to the cellular data confirmation is what a test sets.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class LocalAssetPackManager implements AssetPackManager {
    public static final String PACKS_FOLDER_PROPERTY = "play.assetpacks.dir";

    private static final int PENDING = 1;
    private static final int DOWNLOADING = 2;
    private static final int COMPLETED = 4;
    private static final int FAILED = 5;
    private static final int CANCELED = 6;
    private static final int NOT_INSTALLED = 8;
    private static final int PACK_UNAVAILABLE = -2;
    private static final int INTERNAL_ERROR = -100;
    private static final long STEP_MILLIS = 100;

    private static volatile int cellularDataConfirmationResult;

    private final File installFolder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<AssetPackStateUpdateListener> listeners = new CopyOnWriteArraySet<>();
    private final Map<String, AssetPackState> fetches = new ConcurrentHashMap<>();

    LocalAssetPackManager(Context context) {
        installFolder = new File(context.getFilesDir(), "assetpacks");
    }

    /** The user's answer to the next cellular data confirmation: -1 when confirmed. */
    public static void setCellularDataConfirmationResult(int result) {
        cellularDataConfirmationResult = result;
    }

    private static File source(String packName) {
        String folder = System.getProperty(PACKS_FOLDER_PROPERTY);
        File source = folder == null ? null : new File(folder, packName);
        return source != null && source.isDirectory() ? source : null;
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += size(child);
        }
        return size;
    }

    private static void copy(File from, File to) throws IOException {
        File[] children = from.listFiles();
        if (children == null) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        to.mkdirs();
        for (File child : children) {
            copy(child, new File(to, child.getName()));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private File installed(String packName) {
        return new File(installFolder, packName);
    }

    private Task<AssetPackStates> states(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<>();
        long totalBytes = 0;
        for (String packName : packNames) {
            File source = source(packName);
            if (source == null) {
                return Tasks.forException(new AssetPackException(PACK_UNAVAILABLE, "Asset pack " + packName + " is not available"));
            }
            AssetPackState state = fetches.get(packName);
            if (state == null) {
                long size = size(source);
                boolean isInstalled = installed(packName).isDirectory();
                state = new AssetPackState(packName, isInstalled ? COMPLETED : NOT_INSTALLED, 0, isInstalled ? size : 0, size);
            }
            states.put(packName, state);
            totalBytes += state.totalBytesToDownload();
        }
        return Tasks.forResult(new AssetPackStates(totalBytes, states));
    }

    private void update(AssetPackState state) {
        if (state.status() == COMPLETED || state.status() == FAILED || state.status() == CANCELED) {
            fetches.remove(state.name());
        } else {
            fetches.put(state.name(), state);
        }
        handler.post(() -> {
            for (AssetPackStateUpdateListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        });
    }

    private void install(String packName, File source, long size) {
        try {
            copy(source, installed(packName));
            update(new AssetPackState(packName, COMPLETED, 0, size, size));
        } catch (IOException e) {
            delete(installed(packName));
            update(new AssetPackState(packName, FAILED, INTERNAL_ERROR, 0, size));
        }
    }

    @Override
    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        return states(packNames);
    }

    @Override
    public Task<AssetPackStates> fetch(List<String> packNames) {
        for (String packName : packNames) {
            File source = source(packName);
            if (source != null && !fetches.containsKey(packName) && !installed(packName).isDirectory()) {
                long size = size(source);
                long now = SystemClock.uptimeMillis();
                // the interned name is the token that cancel removes the pack's steps by
                Object token = packName.intern();
                update(new AssetPackState(packName, PENDING, 0, 0, size));
                // Goes from DOWNLOADING straight to COMPLETED, with no TRANSFERRING step and no
                // partial byte counts. Play Asset Delivery, by contrast, reports both while a pack
                // arrives.
                handler.postAtTime(() -> update(new AssetPackState(packName, DOWNLOADING, 0, 0, size)), token, now + STEP_MILLIS);
                handler.postAtTime(() -> install(packName, source, size), token, now + 2 * STEP_MILLIS);
            }
        }
        return states(packNames);
    }

    @Override
    public AssetPackLocation getPackLocation(String packName) {
        File installed = installed(packName);
        return installed.isDirectory() ? new AssetPackLocation(installed.getPath()) : null;
    }

    @Override
    public AssetPackStates cancel(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String packName : packNames) {
            AssetPackState fetch = fetches.get(packName);
            if (fetch != null) {
                handler.removeCallbacksAndMessages(packName.intern());
                AssetPackState canceled = new AssetPackState(packName, CANCELED, 0, 0, fetch.totalBytesToDownload());
                update(canceled);
                states.put(packName, canceled);
            }
        }
        return new AssetPackStates(0, states);
    }

    @Override
    public Task<Void> removePack(String packName) {
        delete(installed(packName));
        return Tasks.forResult(null);
    }

    @Override
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        // Shows no dialog and ignores the activity, giving back the value a test set. Play Asset
        // Delivery instead asks the user and gives the activity result.
        return Tasks.forResult(cellularDataConfirmationResult);
    }
}
