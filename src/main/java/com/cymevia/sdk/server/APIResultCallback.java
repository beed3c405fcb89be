package com.cymevia.sdk.server;

/**
 * The answer to one request: onServerResult for a 2xx answer that was parsed, onFailed otherwise.
 *
 * @param <T> the type of the result's data
 */
public interface APIResultCallback<T> {
    void onServerResult(ResultData<?> result);

    void onFailed(int responseCode);
}
