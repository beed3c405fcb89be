/*
 * Forwards the outcome of the cellular-data confirmation task to a callback by posting a
 * CellularDataResultRunnable on the looper of the thread that built the listener, so the callback
 * runs on that thread.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;

final class CellularDataConfirmationListener implements OnSuccessListener<Integer>
{
    private IAssetPackManagerMobileDataConfirmationCallback callback;
    private Looper looper;

    public CellularDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback) {
        this.callback = callback;
        this.looper = Looper.myLooper();
    }

    @Override
    public final void onSuccess(Integer resultCode) {
        // With no callback, the result is dropped.
        if (this.callback != null) {
            // RESULT_OK counts as confirmed; any other code is passed on as false.
            new Handler(this.looper).post(new CellularDataResultRunnable(this.callback, resultCode == Activity.RESULT_OK));
        }
    }
}
