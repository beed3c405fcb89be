/*
 * Builds the addresses and form values for the SDK's requests to the ad server. Each address is a
 * path constant appended to the production host, unless TestUtils returns a test server's address,
 * which it reads from saved preferences on every call. The waterfall and web view requests send
 * exactly what getBasicParameters builds: the publisher credentials, the session fields that
 * setSessionIfa adds, and the two consent values.
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.content.Context

import com.cymevia.sdk.consent.ConsentUtil
import com.cymevia.sdk.utils.TestUtils

/**
 * The SDK's configuration: the production server's addresses (which the TestUtils setting
 * overrides) and the publisher's credentials, session and consent in every request.
 */
internal class CymeViaAPIConfiguration(
    private val publisherId: String,
    private val token: String
) : APIConfiguration() {

    companion object {
        const val PRODUCTION_SERVER = "https://ads.cymevia.com"
        const val INIT_PATH = "/sdk/init"
        const val WATERFALL_PATH = "/sdk/waterfall"
    }

    override fun getBasicParameters(context: Context): ContentValues {
        val values = ContentValues()
        values.put("publisher_id", publisherId)
        values.put("access_token", token)
        setSessionIfa(context, values)
        values.put("gdpr", ConsentUtil.getIABGdprForServerRequest(context))
        values.put("gdpr_consent", ConsentUtil.getIABConsentString(context))
        return values
    }

    /**
     * A null from TestUtils means no test server is set, so PRODUCTION_SERVER plus INIT_PATH is
     * used.
     */
    override fun getInitSDKUrl(context: Context): String =
        TestUtils.getOverrideInitUrl(context) ?: PRODUCTION_SERVER + INIT_PATH

    /**
     * TestUtils returns the given production address when no test server is set, so its result is
     * never null here and the !! does not throw.
     */
    override fun getWaterfallUrl(context: Context): String =
        TestUtils.getOverrideWaterfallUrl(context, PRODUCTION_SERVER + WATERFALL_PATH)!!

    override fun getWaterfallParameters(context: Context): ContentValues = getBasicParameters(context)

    override fun getWebViewParameters(context: Context): ContentValues = getBasicParameters(context)
}
