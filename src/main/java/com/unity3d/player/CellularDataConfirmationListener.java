package com.unity3d.player;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Turns the cellular data confirmation result into a boolean and delivers it on the looper of the
 * thread that created this listener.
 */
final class CellularDataConfirmationListener implements OnSuccessListener
{
    private IAssetPackManagerMobileDataConfirmationCallback callback;
    private Looper looper;

    public CellularDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback) {
        this.callback = callback;
        this.looper = Looper.myLooper();
    }

    @Override
    public final void onSuccess(Object result) {
        Integer resultCode = (Integer) result;
        if (this.callback != null) {
            // A result code of -1 counts as confirmed; any other code is passed on as false.
            new Handler(this.looper).post(new CellularDataResultRunnable(this.callback, resultCode.intValue() == -1));
        }
    }
}
