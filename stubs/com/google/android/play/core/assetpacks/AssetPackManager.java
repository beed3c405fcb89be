// Stand-in for Play Asset Delivery (not served): the asset pack manager, as its callers use it.
package com.google.android.play.core.assetpacks;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

import java.util.List;

public interface AssetPackManager {
    void registerListener(AssetPackStateUpdateListener listener);

    void unregisterListener(AssetPackStateUpdateListener listener);

    Task<AssetPackStates> getPackStates(List<String> packNames);

    Task<AssetPackStates> fetch(List<String> packNames);

    AssetPackLocation getPackLocation(String packName);

    AssetPackStates cancel(List<String> packNames);

    Task<Void> removePack(String packName);

    Task<Integer> showCellularDataConfirmation(Activity activity);
}
