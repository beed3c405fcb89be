/*
 * Turns the result of a multi-pack state query from queryPackStates into one StatusQueryRunnable
 * posted on the looper captured at construction. On success it copies each returned state's name,
 * status and error code into parallel arrays, along with the total byte count. On failure it
 * reports either the single pack named in the exception message, or every requested pack, each
 * with status 0, an error code found in the cause chain and total bytes 0.
 */
package com.unity3d.player;

import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.Map;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

final class StatusQueryListener implements OnCompleteListener<AssetPackStates>
{
    private IAssetPackManagerStatusQueryCallback callback;
    private Looper looper;
    private String[] packNames;

    public StatusQueryListener(String[] packNames, IAssetPackManagerStatusQueryCallback callback) {
        this.callback = callback;
        this.looper = Looper.myLooper();
        this.packNames = packNames;
    }

    @Override
    public final void onComplete(Task<AssetPackStates> task) {
        // Without a callback, the result is ignored.
        if (this.callback != null) {
            AssetPackStates assetPackStates;
            try {
                assetPackStates = task.getResult();
            } catch (RuntimeExecutionException e) {
                String message = e.getMessage();
                // A failure that names one of the packs is reported for that pack alone
                for (String packName : this.packNames) {
                    // The first requested name found in the message wins, even if it appears only
                    // as a substring of the message text.
                    if (message.contains(packName)) {
                        Throwable cause = e;
                        // Starts at -100 and keeps that value when no AssetPackException is in the
                        // chain.
                        int errorCode = -100;
                        do {
                            if (cause instanceof AssetPackException) {
                                errorCode = ((AssetPackException) cause).getErrorCode();
                                break;
                            }
                            cause = cause.getCause();
                        } while (cause != null);
                        new Handler(this.looper).post(new StatusQueryRunnable(this.callback, 0, new String[]{packName}, new int[]{0}, new int[]{errorCode}));
                        return;
                    }
                }
                // Every entry walks the same exception, so all packs get identical codes; for
                // example, packs {a, b} failing with code 7 give statuses {0, 0} and errorCodes
                // {7, 7}.
                int[] statuses = new int[this.packNames.length];
                int[] errorCodes = new int[this.packNames.length];
                for (int i = 0; i < this.packNames.length; i++) {
                    statuses[i] = 0;
                    Throwable cause = e;
                    int errorCode;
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
                    errorCodes[i] = errorCode;
                }
                new Handler(this.looper).post(new StatusQueryRunnable(this.callback, 0, this.packNames, statuses, errorCodes));
                return;
            }
            Map<String, AssetPackState> packStates = assetPackStates.packStates();
            int size = packStates.size();
            // The arrays are sized by the returned map, not by packNames, and filled in the map's
            // iteration order, so the names may differ in count and order from the request.
            String[] names = new String[size];
            int[] statuses = new int[size];
            int[] errorCodes = new int[size];
            int i = 0;
            for (AssetPackState assetPackState : packStates.values()) {
                names[i] = assetPackState.name();
                statuses[i] = assetPackState.status();
                errorCodes[i] = assetPackState.errorCode();
                i++;
            }
            new Handler(this.looper).post(new StatusQueryRunnable(this.callback, assetPackStates.totalBytes(), names, statuses, errorCodes));
        }
    }
}
