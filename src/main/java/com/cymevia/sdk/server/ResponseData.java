package com.cymevia.sdk.server;

/**
 * A raw answer: its response code (0 when no connection was made), its body ("" when there was
 * none) and the forced GDPR value of its kdz-force-gdpr header (null when absent).
 */
public class ResponseData {
    private int mResponseCode;
    /**
     * Starts as "" rather than null, so an answer without a body still has a string to parse.
     */
    private String mData = "";
    /**
     * Boxed so that null (no header) stays distinct from a forced value of 0.
     */
    private Integer mForceGdprApplies;

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public Integer getForceGdprApplies() {
        return mForceGdprApplies;
    }

    public void setForceGdprApplies(Integer forceGdprApplies) {
        mForceGdprApplies = forceGdprApplies;
    }
}
