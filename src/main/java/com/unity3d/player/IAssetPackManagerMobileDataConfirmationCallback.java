package com.unity3d.player;

/**
 * Implemented by Unity's scripts: whether the user allowed downloads over mobile data.
 */
public interface IAssetPackManagerMobileDataConfirmationCallback
{
    /**
     * Called from CellularDataResultRunnable.run, on the thread that runs it.
     */
    void onMobileDataConfirmationResult(boolean result);
}
