/*
 * Receives Play asset pack state updates and posts each one as a DownloadStatusRunnable to the
 * given looper's thread, which hands it to every registered callback. The callback set is guarded
 * by this object's lock. For a pack whose status is final, the pack is removed from the wrapper's
 * pending set under the wrapper's lock. Removing the last pending pack unregisters this listener
 * from the pack manager and clears the wrapper's reference to it.
 */
package com.unity3d.player;

import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Passes each pack state update to its callbacks on its looper. As the wrapper's own listener, it
 * drops a pending pack once the pack is completed, failed or canceled, and unregisters itself when
 * no pending pack is left.
 */
final class AssetPackStateListener implements AssetPackStateUpdateListener
{
    private AssetPackManagerWrapper wrapper;
    private Set<IAssetPackManagerDownloadStatusCallback> callbacks;
    private Looper looper;

    public AssetPackStateListener(AssetPackManagerWrapper wrapper, IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
        this.wrapper = wrapper;
        this.callbacks = new HashSet<>();
        this.callbacks.add(callback);
        this.looper = looper;
    }

    public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback) {
        this.callbacks.add(callback);
    }

    @Override
    public final void onStateUpdate(AssetPackState state) {
        Set<IAssetPackManagerDownloadStatusCallback> callbacks;
        synchronized (this) {
            // The copy goes to another thread, so a later addCallback cannot change the set while
            // the runnable iterates over it.
            callbacks = new HashSet<>(this.callbacks);
        }
        new Handler(this.looper).post(new DownloadStatusRunnable(callbacks, state.name(), state.status(), state.totalBytesToDownload(),
                state.bytesDownloaded(), state.transferProgressPercentage(), state.errorCode()));

        int status = state.status();
        // 4 completed, 5 failed, 6 canceled
        if (status == 4 || status == 5 || status == 6) {
            synchronized (this.wrapper) {
                // Only the listener the wrapper currently holds may detach itself. remove returns
                // false for a pack that was already dropped, so a repeated final update for that
                // pack does not unregister again.
                if (AssetPackManagerWrapper.getListener(this.wrapper) == this
                        && AssetPackManagerWrapper.getPendingPacks(this.wrapper).remove(state.name())
                        && AssetPackManagerWrapper.getPendingPacks(this.wrapper).isEmpty()) {
                    AssetPackManagerWrapper.getPackManager(this.wrapper).unregisterListener(this);
                    AssetPackManagerWrapper.setListener(this.wrapper, null);
                }
            }
        }
    }
}
