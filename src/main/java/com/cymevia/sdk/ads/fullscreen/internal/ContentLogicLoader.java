/*
 * Asks the API manager for the waterfall of one widget type and style, and sorts the answer into
 * three outcomes for its callback: items to show, an empty list meaning no offers, or a failure.
 * The callback is fixed at construction, so each loader reports to one owner.
 */
package com.cymevia.sdk.ads.fullscreen.internal;

import com.cymevia.general.structure.ContentData;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.server.APIManager;
import com.cymevia.sdk.server.APIResultCallback;
import com.cymevia.sdk.server.ResultData;

/**
 * Runs the waterfall request and hands its answer on: items, no offers, or a failure.
 */
public class ContentLogicLoader {

    public interface IOnContentDataReadyCallback {
        void onDataReady(ContentData data);

        void onNoContentOffers();

        void onLoadContentFailed(KPError error);
    }

    private final APIManager mApiManager;
    private final IOnContentDataReadyCallback mCallback;

    public ContentLogicLoader(APIManager apiManager, IOnContentDataReadyCallback callback) {
        mApiManager = apiManager;
        mCallback = callback;
    }

    public void loadWaterfall(String widgetType, String styleId, String isRewarded) {
        mApiManager.loadWaterfall(styleId, widgetType, isRewarded, new APIResultCallback<ContentData>() {
            @Override
            public void onServerResult(ResultData<?> result) {
                ContentData data = (ContentData) result.getData();
                // An answer with an empty item list is reported as no offers, not as data.
                if (data.getContentDataItems().isEmpty()) {
                    mCallback.onNoContentOffers();
                } else {
                    mCallback.onDataReady(data);
                }
            }

            @Override
            public void onFailed(int responseCode) {
                // The server's response code is dropped here; every failure becomes the fixed
                // loadFailed error, code 10400.
                mCallback.onLoadContentFailed(new KPError(KPError.Type.loadFailed));
            }
        });
    }
}
