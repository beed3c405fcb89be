/*
 * Holds the result of a pack status query and passes it unchanged to one callback when run. The
 * three arrays are stored and handed on as the same references, without copying.
 */
package com.unity3d.player;

/**
 * Hands the queried packs' states to Unity's callback.
 */
final class StatusQueryRunnable implements Runnable
{
    private IAssetPackManagerStatusQueryCallback callback;
    private long totalBytes;
    private String[] names;
    private int[] statuses;
    private int[] errorCodes;

    StatusQueryRunnable(IAssetPackManagerStatusQueryCallback callback, long totalBytes, String[] names, int[] statuses, int[] errorCodes) {
        this.callback = callback;
        this.totalBytes = totalBytes;
        this.names = names;
        this.statuses = statuses;
        this.errorCodes = errorCodes;
    }

    @Override
    public final void run() {
        this.callback.onStatusResult(this.totalBytes, this.names, this.statuses, this.errorCodes);
    }
}
