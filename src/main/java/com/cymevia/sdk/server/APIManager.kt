/*
 * Builds and starts the SDK's server requests: parameter sets come from APIConfiguration, are
 * tagged with a method name, and go to RequestAsyncTask with the URL, request kind and callback.
 * initSDK starts its GET at once. loadWaterfall first assembles and signs the waterfall parameters
 * in a KPAsyncTask, then starts the request in onPostExecute. Outside a multi-environment setup,
 * plain http URLs are dropped without calling the callback. The class also downloads files with
 * the publisher access key and builds the JSON parameter string for web views.
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils

import com.cymevia.general.structure.ContentData
import com.cymevia.general.utils.EncoderUtils
import com.cymevia.general.utils.KPAsyncTask
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.PropertiesObj
import com.cymevia.general.utils.Utils
import com.cymevia.sdk.utils.TestUtils

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal class APIManager(
    private val context: Context,
    private val apiConfiguration: APIConfiguration,
    val publisherId: String,
    val token: String
) {
    companion object {
        /**
         * Response header that HttpClient reads, case-insensitively, to set the forced GDPR flag.
         */
        const val GDPR_APPLIES_HEADER_KEY = "kdz-force-gdpr"
    }

    private val TAG = APIManager::class.java.simpleName

    private val METHOD_NAME_KEY = "method_name"

    /**
     * Sorts the keys by name, concatenates their values with no separators, then appends the
     * timestamp and token and hashes the result with SHA1. Null values append as "null". Example:
     * {b: "2", a: "1"}, ts 100, token "t" hashes "12100t". When called from WaterfallParamsTask,
     * "ts" is already among the values, so the timestamp appears twice.
     */
    private fun generateRequestHash(
        values: ContentValues,
        timestamp: Long,
        token: String
    ): String {
        val keys = values.keySet()
        val arrList = ArrayList<String>()
        arrList.addAll(keys)
        arrList.sort()

        val sb = StringBuilder()
        for (i in 0 until arrList.size) {
            val value = values.getAsString(arrList.get(i))
            sb.append(value)
        }
        sb.append(timestamp)
        sb.append(token)

        return EncoderUtils.SHA1(sb.toString())
    }

    private fun startServerConnection(
        context: Context, requestUrl: String,
        requestType: HttpClient.RequestType, apiRequestType: APIRequestType,
        values: ContentValues, totalAttempts: Int,
        resultCallback: APIResultCallback<*>,
        isProductionRequest: Boolean
    ) {
        // ignore non-https requests
        if(!TestUtils.isMultiEnv() && requestUrl.startsWith("http://")) {
            // A dropped request never reaches the callback, so the caller receives no result at
            // all.
            return
        }

        val request = RequestAsyncTask(
            context, requestUrl, requestType,
            apiRequestType, values, totalAttempts, resultCallback, isProductionRequest
        )

        request.execute()
    }

    /**
     * Returns true only when a 200 response body was fully copied to destinationFile. Any other
     * status, a plain http URL outside multi-env, or any exception gives false.
     */
    fun downloadAndSaveFile(fileURL: String, destinationFile: File?): Boolean {
        var success = false
        try {
            // ignore non-https requests
            if(!TestUtils.isMultiEnv() && fileURL.startsWith("http://")) {
                return false
            }

            KPLogger.d(TAG, "Downloading file url: $fileURL")
            val url = URL(fileURL)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Content-length", "0")
            urlConnection.setChunkedStreamingMode(0)
            urlConnection.useCaches = false
            urlConnection.allowUserInteraction = false
            urlConnection.connectTimeout = 10000
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            urlConnection.setRequestProperty("Access-Key", publisherId + "::" + token)
            urlConnection.readTimeout = 10000
            urlConnection.connect()

            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = BufferedInputStream(urlConnection.inputStream)
                val outputStream = FileOutputStream(destinationFile)
                val buffer = ByteArray(1024)
                var size = 0
                // Copies in 1 KB chunks until read reports end of stream with -1.
                while (inputStream.read(buffer).also { size = it } > 0) {
                    outputStream.write(buffer, 0, size)
                }
                outputStream.close()
                inputStream.close()
                success = true
            }
            urlConnection.disconnect()
        } catch (e: Exception) {
            KPLogger.d(TAG, "Error when trying download file: " + e.message)
        }
        return success
    }

    /**
     * Copies the configured web-view parameters into a map and adds a cache buster and the widget
     * type, overwriting same-named keys. In the test app it also adds a non-empty override
     * waterfall URL. The result is the map as a JSON object string.
     */
    fun getWebViewParameters(widgetType: String): String {
        val values = apiConfiguration.getWebViewParameters(context)

        val jsonMap: MutableMap<String, Any?> = HashMap()
        for (key in values.keySet()) {
            jsonMap[key] = values[key]
        }

        jsonMap["cb"] = Utils.getCacheBuster()

        jsonMap["widget_type"] = widgetType

        if (TestUtils.isTestApp()) {
            val waterfallUrl = TestUtils.getOverrideWaterfallUrl(context, null)
            if(!TextUtils.isEmpty(waterfallUrl)) {
                jsonMap["waterfall_url"] = waterfallUrl
            }
        }

        return JSONObject(jsonMap).toString()
    }

    fun initSDK(resultCallback: APIResultCallback<PropertiesObj>) {
        val values = apiConfiguration.getBasicParameters(context)
        values.put(METHOD_NAME_KEY, "initSDK")
        startServerConnection(
            context, apiConfiguration.getInitSDKUrl(context),
            HttpClient.RequestType.GET, APIRequestType.INIT_SDK,
            values, 1, resultCallback, true
        )
    }

    fun loadWaterfall(styleID: String?, widgetType: String?, isRewarded: String?, resultCallback: APIResultCallback<ContentData>) {
        // Null arguments are stored as null entries and show up as "null" in the request hash.
        WaterfallParamsTask(styleID, widgetType, isRewarded, resultCallback).execute()
    }

    inner class WaterfallParamsTask(
        private val styleId: String?,
        private val widgetType: String?,
        private val isRewarded: String?,
        private val resultCallback: APIResultCallback<*>
    ) : KPAsyncTask<ContentValues>() {

        /**
         * Order matters: "ts" is added before hashing, so it is part of the signed values.
         * "User-Agent" is added after, so it and "hash" stay outside the signature.
         */
        override fun doInBackground(): ContentValues {
            val values = apiConfiguration.getWaterfallParameters(context)

            values.put(METHOD_NAME_KEY, "waterfall")

            values.put("style_id", styleId)

            values.put("widget_type", widgetType)

            values.put("is_rewarded", isRewarded)

            // Whole seconds since the epoch; the same value is both sent and hashed.
            val timestamp = System.currentTimeMillis() / 1000
            values.put("ts", timestamp)

            val hash = generateRequestHash(values, timestamp, token)
            values.put("hash", hash)

            // HttpClient sends this entry as the User-Agent header, and also as a query parameter.
            values.put("User-Agent", Utils.getDefaultUserAgent())

            return values
        }

        override fun onPostExecute(contentValues: ContentValues) {
            // Starts only after the parameters are built, with a single attempt.
            startServerConnection(
                context, apiConfiguration.getWaterfallUrl(context),
                HttpClient.RequestType.GET, APIRequestType.LOAD_WATERFALL,
                contentValues, 1, resultCallback, true
            )
        }
    }
}
