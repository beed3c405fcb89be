package com.cymevia.sdk.utils

import android.content.Context

import com.cymevia.general.utils.SharedPreferencesUtils
import com.cymevia.sdk.server.CymeViaAPIConfiguration

/**
 * The SDK's test-environment setting: a host (a test app, a test, the example) can point the SDK
 * at another ad server before init. The setting is saved in the SDK's preferences; while it is
 * set, the init and waterfall addresses are that server's and plain http is allowed.
 */
object TestUtils {

    private const val TEST_SERVER_KEY = "TEST_SERVER_URL"

    /**
     * Volatile so isMultiEnv and isTestApp on any thread see the last value written by
     * setTestServer or a lookup.
     */
    @Volatile
    private var testServerUrl: String? = null

    /**
     * Points the SDK at the server, for example "http://127.0.0.1:8080"; null goes back to the
     * production server.
     */
    @JvmStatic
    fun setTestServer(context: Context, serverUrl: String?) {
        // Null removes the key instead of storing it, so later lookups find no override.
        if (serverUrl == null) {
            SharedPreferencesUtils.removeSharedPreferencesData(context, TEST_SERVER_KEY)
        } else {
            SharedPreferencesUtils.saveStringValue(context, TEST_SERVER_KEY, serverUrl)
        }
        // Cached at once, so isMultiEnv and isTestApp change without waiting for another lookup.
        testServerUrl = serverUrl
    }

    private fun getTestServer(context: Context): String? {
        // Reloads from preferences on every lookup and refreshes the cache. A setting saved in an
        // earlier run reaches isMultiEnv only after a lookup.
        testServerUrl = SharedPreferencesUtils.loadStringValue(context, TEST_SERVER_KEY)
        return testServerUrl
    }

    @JvmStatic
    fun isMultiEnv(): Boolean = testServerUrl != null

    @JvmStatic
    fun isTestApp(): Boolean = testServerUrl != null

    /**
     * The test server's init address, or null while the setting is not set.
     */
    @JvmStatic
    fun getOverrideInitUrl(context: Context): String? =
        getTestServer(context)?.let { it + CymeViaAPIConfiguration.INIT_PATH }

    @JvmStatic
    fun getOverrideWaterfallUrl(context: Context, defaultUrl: String?): String? =
        getTestServer(context)?.let { it + CymeViaAPIConfiguration.WATERFALL_PATH } ?: defaultUrl
}
