/*
 * Handles the single-pack state query issued by AssetPackManagerWrapper.requestDownload and
 * decides whether to report the pack or fetch it. A failed query becomes one status report for the
 * pack, with an error code taken from the exception chain. For each returned state, an error or a
 * status of 0, 4 or 5 is reported directly. Otherwise the pack is added to the wrapper's pending
 * set and fetched, and progress is left to the wrapper's shared AssetPackStateListener. All
 * reports are posted to the looper captured at construction.
 */
package com.unity3d.player;

import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.Collections;
import java.util.Map;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

final class DownloadStatusListener implements OnCompleteListener<AssetPackStates>
{
    private IAssetPackManagerDownloadStatusCallback callback;
    private Looper looper;
    private String packName;

    public DownloadStatusListener(String packName, IAssetPackManagerDownloadStatusCallback callback) {
        this.callback = callback;
        this.looper = Looper.myLooper();
        this.packName = packName;
    }

    @Override
    public final void onComplete(Task<AssetPackStates> task) {
        AssetPackStates assetPackStates;
        try {
            assetPackStates = task.getResult();
        } catch (RuntimeExecutionException e) {
            // The first AssetPackException in the cause chain supplies the code; if there is none,
            // the code is -100.
            Throwable cause = e;
            int errorCode;
            // Walk the cause chain for the asset pack error code
            while (true) {
                if (cause instanceof AssetPackException) {
                    errorCode = ((AssetPackException) cause).getErrorCode();
                    break;
                }
                cause = cause.getCause();
                if (cause == null) {
                    errorCode = -100;
                    break;
                }
            }
            // Status and byte counts are all zero in a failure report.
            new Handler(this.looper).post(new DownloadStatusRunnable(Collections.singleton(this.callback), this.packName, 0, 0, 0, 0, errorCode));
            return;
        }
        Map<String, AssetPackState> packStates = assetPackStates.packStates();
        // An empty result posts nothing, so the callback is not called.
        if (packStates.size() != 0) {
            for (AssetPackState assetPackState : packStates.values()) {
                if (!(assetPackState.errorCode() != 0 || assetPackState.status() == 4 || assetPackState.status() == 5 || assetPackState.status() == 0)) {
                    AssetPackManagerWrapper wrapper = AssetPackManagerWrapper.peekInstance();
                    String name = assetPackState.name();
                    // Locking the wrapper means only the first completion to reach this point
                    // registers and stores a listener; later ones add their callback to it.
                    synchronized (wrapper) {
                        Object listener = AssetPackManagerWrapper.getListener(wrapper);
                        if (listener == null) {
                            AssetPackStateListener stateListener = new AssetPackStateListener(wrapper, this.callback, this.looper);
                            AssetPackManagerWrapper.getPackManager(wrapper).registerListener(stateListener);
                            AssetPackManagerWrapper.setListener(wrapper, stateListener);
                        } else {
                            ((AssetPackStateListener) listener).addCallback(this.callback);
                        }
                        AssetPackManagerWrapper.getPendingPacks(wrapper).add(name);
                        AssetPackManagerWrapper.getPackManager(wrapper).fetch(Collections.singletonList(name));
                    }
                } else {
                    String name = assetPackState.name();
                    int status = assetPackState.status();
                    int errorCode = assetPackState.errorCode();
                    long totalBytes = assetPackStates.totalBytes();
                    // Downloaded bytes equal totalBytes only for status 4 and are 0 otherwise; for
                    // example, a total of 5000 is reported as 5000 downloaded when the status is
                    // 4.
                    new Handler(this.looper).post(new DownloadStatusRunnable(Collections.singleton(this.callback), name, status, totalBytes, status == 4 ? totalBytes : 0, 0, errorCode));
                }
            }
        }
    }
}
