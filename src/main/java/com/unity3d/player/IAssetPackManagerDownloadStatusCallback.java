package com.unity3d.player;

/**
 * Implemented by Unity's scripts: a pack's download status.
 */
public interface IAssetPackManagerDownloadStatusCallback
{
    /**
     * Called on the looper given to AssetPackStateListener, once for each state update.
     */
    void onStatusUpdate(String packName, int status, long totalBytes, long bytesDownloaded, int transferProgress, int errorCode);
}
