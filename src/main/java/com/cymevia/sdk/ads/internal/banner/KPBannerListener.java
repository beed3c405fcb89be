/*
 * The banner's events, relayed by the banner view from its presenter to the host: readiness, load
 * and show outcomes, impression and close.
 */
package com.cymevia.sdk.ads.internal.banner;

import com.cymevia.sdk.KPError;

/**
 * The banner's events.
 */
public interface KPBannerListener {
    void onBannerReady();

    void onBannerLoadFailed(KPError error);

    void onBannerShowFailed(KPError error);

    void onBannerShowSuccess();

    void onBannerImpression();

    void onBannerClose();
}
