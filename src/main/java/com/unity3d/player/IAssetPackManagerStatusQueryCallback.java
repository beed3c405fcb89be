package com.unity3d.player;

/**
 * Implemented by Unity's scripts: the states of the queried packs.
 */
public interface IAssetPackManagerStatusQueryCallback
{
    /**
     * StatusQueryRunnable passes these arrays as it received them, without copying.
     */
    void onStatusResult(long totalBytes, String[] packNames, int[] statuses, int[] errorCodes);
}
