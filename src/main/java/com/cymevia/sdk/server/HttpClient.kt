/*
 * Lazily created singleton that makes synchronous HTTP GET and POST calls with HttpURLConnection
 * and wraps the status and body in ResponseData. GET encodes the parameter set into the query
 * string and can pick up the forced-GDPR header; POST sends it as a UTF-8 form body. Outside a
 * multi-environment setup, http URLs get response code 461 and no request is made. IOExceptions
 * are logged, not thrown, so callers must check the code and data. Both calls use 10-second
 * connect and read timeouts.
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.net.Uri

import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.utils.TestUtils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

internal class HttpClient private constructor() {
    enum class RequestType {
        GET, POST
    }

    companion object {
        @Volatile private var instance: HttpClient? = null

        /**
         * Double-checked locking on a volatile field creates at most one instance, even when the
         * first calls are concurrent.
         */
        fun getInstance(): HttpClient {
            return instance ?: synchronized(this) {
                instance ?: HttpClient().also { instance = it }
            }
        }
    }

    /**
     * Values are URL-encoded here, as on the GET path, so "&" or "=" inside a value stays in its
     * field.
     */
    private fun getPostDataString(values: ContentValues): String {
        val result = StringBuilder()
        var first = true
        // Keys follow ContentValues iteration order and are not encoded; only values are. Example:
        // {a: "x&y"} gives "a=x%26y".
        for (key in values.keySet()) {
            if (first) first = false
            else result.append("&")
            result.append(key).append("=").append(Uri.encode(values.getAsString(key)))
        }
        return result.toString()
    }

    /** Send a GET to the server. If requestData is not null, its content will be added to the url as parameters.
     * <br></br>Example: url?param1=value1&param2=value2
     * <br></br>Always returns a ResponseData object; if something went wrong during the connection process it holds no data.
     */
    fun makeGetConnection(
        requestUrl: String, requestData: ContentValues?, readGdprApplies: Boolean
    ): ResponseData {
        // On any failure the object keeps no data, and if the failure is an IOException its code
        // may also be unset.
        val responseData = ResponseData()

        //it's not multi env we only allow https requests
        if(!TestUtils.isMultiEnv()) {
            if(requestUrl.startsWith("http://")) {
                // Returns 461 without touching the network, so callers can tell a refused http URL
                // from a server reply.
                responseData.setResponseCode(461)
                return responseData
            }
        }

        val urlStr = StringBuilder(requestUrl)

        //Adding values to the url. Ex: url?paramName=Value&parameter2=value....
        var appendParam = false
        if (requestData != null && requestData.size() > 0) {
            appendParam = urlStr.indexOf("?", 0, false) <= 0
            if (appendParam) urlStr.append("?")

            val iterator: MutableIterator<String> = requestData.keySet().iterator()

            //Appending the first value, which doesn't need '&' before the variable and value.
            if (appendParam || requestUrl.endsWith("&")) {
                if(iterator.hasNext()) {
                    val key: String = iterator.next()
                    urlStr.append(key).append("=").append(Uri.encode(requestData.getAsString(key)))
                }
            }

            //Appending values that need to be use with '&' between them: '&key1=value1&key2=value2....keyN=valueN'
            while (iterator.hasNext()) {
                val key: String = iterator.next()
                urlStr.append("&").append(key).append("=")
                    .append(Uri.encode(requestData.getAsString(key)))
            }
        }

        try {
            val url = URL(urlStr.toString())
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Content-length", "0")
            connection.setChunkedStreamingMode(0)
            connection.useCaches = false
            connection.allowUserInteraction = false
            connection.connectTimeout = 10 * 1000
            connection.readTimeout = 10 * 1000

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Built from the publisher_id and access_token entries, which are also sent in the
            // query string.
            connection.setRequestProperty(
                "Access-Key",
                requestData?.getAsString("publisher_id") + "::" + requestData?.getAsString("access_token")
            )

            // setting custom User-Agent for waterfall url request
            requestData?.let {
                if (it.containsKey("User-Agent")) {
                    // The User-Agent entry was already appended to the query string, because every
                    // key goes there.
                    connection.setRequestProperty("User-Agent", it.getAsString("User-Agent"))
                }
            }

            connection.connect()

            val responseCode = connection.responseCode
            responseData.setResponseCode(responseCode)

            // Both 200 and 204 read the body. The GDPR header is checked only when the caller asks
            // for it.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                if (readGdprApplies) {
                    val headerFields: MutableMap<String, MutableList<String>>? = connection.headerFields
                    headerFields?.let {
                        for (key in it.keys) {
                            if (APIManager.GDPR_APPLIES_HEADER_KEY.equals(key, true)) {
                                // Uses the first header whose name matches; if its value is not an
                                // integer, the flag becomes 1.
                                responseData.setForceGdprApplies(connection.getHeaderFieldInt(key, 1))
                                break
                            }
                        }
                    }
                }

                val inputStream = BufferedInputStream(connection.inputStream)
                responseData.setData(StreamToStringConverter.readStream(inputStream, null, false))
            } else {
                // Only the status code is kept; the data stays empty.
                KPLogger.e("Server response $responseCode for request:\n$requestUrl")
            }

            connection.disconnect()
        } catch (e: IOException) {
            KPLogger.e(
                " \n                    IO Exception GET request! \n                    ${e.message}"
            )
        }
        return responseData
    }

    //Creating a POST connection and sending the mobile app data. Returns a ResponseData without data in case of error
    fun makePostConnection(
        urlStr: String, requestData: ContentValues
    ): ResponseData {
        val responseData = ResponseData()

        //it's not multi env we only allow https requests
        if(!TestUtils.isMultiEnv()) {
            if(urlStr.startsWith("http://")) {
                responseData.setResponseCode(461)
                return responseData
            }
        }

        try {
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setChunkedStreamingMode(0)
            connection.useCaches = false
            connection.allowUserInteraction = false
            connection.connectTimeout = 10 * 1000
            connection.readTimeout = 10 * 1000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.doInput = true
            // doOutput must be set before the output stream is taken. Taking that stream opens the
            // connection, so the body is written before the later connect call, which then does
            // nothing.
            connection.doOutput = true
            val os = BufferedOutputStream(connection.outputStream)
            val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
            writer.write(getPostDataString(requestData))
            writer.flush()
            writer.close()
            os.close()
            connection.connect()

            val responseCode = connection.responseCode
            responseData.setResponseCode(responseCode)
            // Unlike GET, only 200 reads a body, so a 204 leaves the data empty. No Access-Key or
            // User-Agent header is sent on this path.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = BufferedInputStream(connection.inputStream)
                responseData.setData(StreamToStringConverter.readStream(inputStream, null, false))
            }

            connection.disconnect()
        } catch (e: IOException) {
            KPLogger.e(
                " \n                IO Exception POST request! \n                ${e.message}"
            )
        }
        return responseData
    }
}
