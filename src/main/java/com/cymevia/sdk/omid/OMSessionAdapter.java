package com.cymevia.sdk.omid;

/**
 * An Open Measurement session of one ad.
 */
public interface OMSessionAdapter {
    /**
     * Sessions made by OMService reach these through OMSessionAdapterSafeStateDecorator.
     */
    void start();

    void finish();
}
