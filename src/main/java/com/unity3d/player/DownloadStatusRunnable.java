/*
 * Stores one pack's state update in fields and, when run, calls onStatusUpdate with the same
 * values on each callback in the set. AssetPackStateListener posts it to a Handler, so the
 * callbacks run on that looper's thread rather than on the thread that received the update. The
 * set it gets is a copy taken for this one delivery.
 */
package com.unity3d.player;

import java.util.Set;

/**
 * Hands one pack's download status to each of Unity's callbacks.
 */
final class DownloadStatusRunnable implements Runnable
{
    private Set<IAssetPackManagerDownloadStatusCallback> callbacks;
    private String name;
    private int status;
    private long totalBytes;
    private long bytesDownloaded;
    private int transferProgress;
    private int errorCode;

    DownloadStatusRunnable(Set<IAssetPackManagerDownloadStatusCallback> callbacks, String name, int status, long totalBytes,
            long bytesDownloaded, int transferProgress, int errorCode) {
        this.callbacks = callbacks;
        this.name = name;
        this.status = status;
        this.totalBytes = totalBytes;
        this.bytesDownloaded = bytesDownloaded;
        this.transferProgress = transferProgress;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        for (IAssetPackManagerDownloadStatusCallback callback : this.callbacks) {
            callback.onStatusUpdate(this.name, this.status, this.totalBytes, this.bytesDownloaded, this.transferProgress, this.errorCode);
        }
    }
}
