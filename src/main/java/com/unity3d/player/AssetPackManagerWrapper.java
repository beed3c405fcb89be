/*
 * Process-wide wrapper around the Play asset pack manager. getInstance lazily creates one instance
 * bound to the given context, and its methods forward pack removal, cancellation, location
 * lookups, cellular-data confirmation and listener registration to that manager. Download and
 * state queries attach completion listeners that later report to the supplied callbacks. The
 * static accessors expose the manager, the pending-pack set and the stored state listener so that
 * DownloadStatusListener can share them, locking on the wrapper while it does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

final class AssetPackManagerWrapper
{
    private static AssetPackManagerWrapper sSingleInstance;
    private Object listener;
    private AssetPackManager packManager;
    private HashSet<String> pendingPacks;

    /**
     * Private, so instances come only from getInstance; constructing a second one while an
     * instance exists throws.
     */
    private AssetPackManagerWrapper(Context context) {
        if (sSingleInstance != null) {
            throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
        }
        this.packManager = AssetPackManagerFactory.getInstance(context);
        this.pendingPacks = new HashSet<>();
    }

    static AssetPackManager getPackManager(AssetPackManagerWrapper wrapper) {
        return wrapper.packManager;
    }

    static HashSet<String> getPendingPacks(AssetPackManagerWrapper wrapper) {
        return wrapper.pendingPacks;
    }

    static Object getListener(AssetPackManagerWrapper wrapper) {
        return wrapper.listener;
    }

    static void setListener(AssetPackManagerWrapper wrapper, Object listener) {
        wrapper.listener = listener;
    }

    static AssetPackManagerWrapper peekInstance() {
        return sSingleInstance;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static AssetPackManagerWrapper getInstance(Context context) {
        if (sSingleInstance == null) {
            sSingleInstance = new AssetPackManagerWrapper(context);
        }
        return sSingleInstance;
    }

    public final void removePack(String packName) {
        this.packManager.removePack(packName);
    }

    public final Object registerListener(IAssetPackManagerDownloadStatusCallback callback) {
        // The listener captures the calling thread's looper, and the returned object is an opaque
        // handle to pass to unregisterListener.
        AssetPackStateListener assetPackStateListener = new AssetPackStateListener(this, callback, Looper.myLooper());
        this.packManager.registerListener(assetPackStateListener);
        return assetPackStateListener;
    }

    public final String getAssetsPath(String name) {
        AssetPackLocation packLocation = this.packManager.getPackLocation(name);
        // Returns an empty string, not null, when the manager reports no location for the pack.
        return packLocation == null ? "" : packLocation.assetsPath();
    }

    public final void showCellularDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback) {
        this.packManager.showCellularDataConfirmation(activity).addOnSuccessListener(new CellularDataConfirmationListener(callback));
    }

    public final void unregisterListener(Object listener) {
        // A handle that was not created as an AssetPackStateListener is silently ignored.
        if (listener instanceof AssetPackStateListener) {
            this.packManager.unregisterListener((AssetPackStateListener) listener);
        }
    }

    public final void cancelPacks(String[] packNames) {
        this.packManager.cancel(Arrays.asList(packNames));
    }

    public final void requestDownload(String[] packs, IAssetPackManagerDownloadStatusCallback callback) {
        // Issues one state query per pack, so each pack's result reaches the callback through its
        // own DownloadStatusListener; an empty array issues no query.
        for (String packName : packs) {
            this.packManager.getPackStates(Collections.singletonList(packName)).addOnCompleteListener(new DownloadStatusListener(packName, callback));
        }
    }

    public final void queryPackStates(String[] packNames, IAssetPackManagerStatusQueryCallback callback) {
        this.packManager.getPackStates(Arrays.asList(packNames)).addOnCompleteListener(new StatusQueryListener(packNames, callback));
    }
}
