/*
 * Holds the outcome of a server request as a success flag and an error code, set either through
 * the setters or by parsing the JSON response body; keys that are absent or null leave the
 * defaults of false and null.
 */
package com.cymevia.sdk.server;

import com.cymevia.general.utils.KPLogger;

import java.io.Serializable;

import org.json.JSONObject;

public class ResponseStatus implements Serializable {
    private static final String TAG = "ResponseStatus";

    private static final long serialVersionUID = 1L;
    private boolean mIsSuccessful;
    private String mErrorCode;

    /**
     * Ctor
     */
    public ResponseStatus() {
    }

    /**
     * This constructor parse the response json string in order to initialise the current status and error.
     * 
     * @param json - The json string obtained from the request
     */
    public ResponseStatus(String json) {
        try {
            if (json != null) {
                JSONObject jsonObj = new JSONObject(json);
                // An absent or null "success" key leaves mIsSuccessful false, so such a response
                // reads as failed.
                if (jsonObj.has("success") && !jsonObj.isNull("success"))
                    mIsSuccessful = jsonObj.getBoolean("success");

                if (jsonObj.has("error_code") && !jsonObj.isNull("error_code"))
                    mErrorCode = jsonObj.getString("error_code");
            }
        } catch (Exception e) {
            // Parse errors are logged rather than thrown, so a field read before the failure keeps
            // its value and the rest keep their defaults.
            KPLogger.e(TAG, "Error creating response status: " + e.getMessage());
        }
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public boolean getIsSuccessful() {
        return mIsSuccessful;
    }

    public void setErrorCode(String errorCode) {
        mErrorCode = errorCode;
    }

    public void setIsSuccessful(boolean isSuccessful) {
        mIsSuccessful = isSuccessful;
    }
}
