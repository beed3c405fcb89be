/*
 * Wraps one boolean answer as a Runnable, so the mobile data confirmation callback receives it on
 * whichever thread runs it.
 */
package com.unity3d.player;

/**
 * Hands the cellular data confirmation's answer to Unity's callback.
 */
final class CellularDataResultRunnable implements Runnable
{
    private IAssetPackManagerMobileDataConfirmationCallback callback;
    private boolean result;

    CellularDataResultRunnable(IAssetPackManagerMobileDataConfirmationCallback callback, boolean result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        this.callback.onMobileDataConfirmationResult(this.result);
    }
}
