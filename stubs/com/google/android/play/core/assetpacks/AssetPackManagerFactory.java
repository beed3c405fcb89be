// Stand-in for Play Asset Delivery (not served): gives the manager of the local asset packs.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {
    public static AssetPackManager getInstance(Context context) {
        return new LocalAssetPackManager(context);
    }
}
