/*
 * Abstract source of the endpoint URLs and parameter sets that APIManager turns into server calls;
 * subclasses supply the values. It also caches a session id from Utils and can add it to a
 * parameter set as "ifa" with type "sessionid".
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.content.Context

import com.cymevia.general.utils.Utils

internal abstract class APIConfiguration {
    abstract fun getBasicParameters(context: Context): ContentValues

    abstract fun getInitSDKUrl(context: Context): String

    abstract fun getWaterfallUrl(context: Context): String

    abstract fun getWaterfallParameters(context: Context): ContentValues

    abstract fun getWebViewParameters(context: Context): ContentValues

    var mSessionId: String? = null

    /**
     * Fetches the id on the first call and reuses it afterwards, unless mSessionId is set back to
     * null from outside.
     */
    protected fun getSessionId(context: Context): String {
        if (mSessionId == null) {
            mSessionId = Utils.getSessionId(context)
        }
        return mSessionId!!
    }

    protected fun setSessionIfa(context: Context, contentValues: ContentValues) {
        contentValues.put("ifa", getSessionId(context))
        contentValues.put("ifa_type", "sessionid")
    }
}
