package com.cymevia.sdk.server;

/**
 * The SDK's requests to the ad server; each has its own parser in RequestAsyncTask.
 */
public enum APIRequestType {
    INIT_SDK,
    LOAD_WATERFALL
}
