// Stand-in for Play Asset Delivery (not served): hears each state change of a fetched pack.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
