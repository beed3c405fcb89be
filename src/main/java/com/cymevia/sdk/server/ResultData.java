/*
 * Holds a server answer after parsing: the HTTP response code, a status and the typed data.
 * APIResultCallback.onServerResult receives it. Each field stays zero or null until its setter is
 * called.
 */
package com.cymevia.sdk.server;

/**
 * A parsed answer: its response code, its status and its data.
 */
public class ResultData<T> {
    private int mResponseCode;
    private ResponseStatus mResponseStatus;
    private T mData;

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public ResponseStatus getResponseStatus() {
        return mResponseStatus;
    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        mResponseStatus = responseStatus;
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
    }
}
