package com.cymevia.sdk.server

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import com.cymevia.general.structure.ContentData
import com.cymevia.general.utils.KPAsyncTask
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.PropertiesObj
import com.cymevia.sdk.consent.ConsentUtil
import org.json.JSONObject

/**
 * class that handles HTTP requests in a separated thread
 */
internal class RequestAsyncTask(
    private val mContext: Context?,
    private val mServerUrl: String,
    private val restRequestType: HttpClient.RequestType,
    private val sdkRequestType: APIRequestType?,
    private val mContentValues: ContentValues,
    private var numOfReconnectionsOnFail: Int,
    private val mResultCallback: APIResultCallback<*>?,
    private var readGDPRHeaders: Boolean
) : KPAsyncTask<ResultData<*>>() {

    private val TAG = "RequestAsyncTask"

    override fun doInBackground(): ResultData<*>? {
        var response: ResponseData? = null
        var resultData: ResultData<*>? = null

        /*
         * begin reconnection loop:
         * numOfReconnectionAttempts == 0 is an original request;
         * numOfReconnectionAttempts > 0 is a re-connection.
         */
        var numOfReconnectionAttempts = 0
        // The loop runs at most numOfReconnectionsOnFail + 1 times, the first pass being the
        // original request; a negative count means no request is made and null is returned.
        while (!isCancelled && numOfReconnectionAttempts <= numOfReconnectionsOnFail) {
            //Check if activity is valid for service call
            if (mContext is Activity) {
                // A destroyed or finishing activity stops the work before each attempt, so no
                // request is sent on its behalf.
                if (mContext.isDestroyed || mContext.isFinishing) return null
            }

            numOfReconnectionAttempts++
            if (isCancelled) break
            try {
                val client: HttpClient = HttpClient.getInstance()
                if (restRequestType === HttpClient.RequestType.POST) {
                    response = client.makePostConnection(mServerUrl, mContentValues)
                } else if (restRequestType === HttpClient.RequestType.GET) {
                    response = client.makeGetConnection(mServerUrl, mContentValues, readGDPRHeaders)
                }
            } catch (ioException: Exception) {
                if (sdkRequestType != null) {
                    KPLogger.e(
                        """ 
                                IO Exception On [${sdkRequestType.name}] request! 
                                ${ioException.message}"""
                    )
                }
            }
            if (isCancelled) break
            if (response != null) { //got response  no need for reconnection.
                break
            }

            //sleep method for reconnection
            try {
                if (!isCancelled) { //make sure not got canceled while in timeout
                    // The back-off grows linearly with the attempt number: 600 ms after the first
                    // failure, 1200 ms after the second, 1800 ms after the third.
                    val timeoutMillis: Int = (numOfReconnectionAttempts * 300 * 2)
                    Thread.sleep(timeoutMillis.toLong())
                }
            } catch (e: Exception) {
                // An interrupted sleep ends the retries, and whatever response was last obtained
                // (null here) is used.
                break
            }
        }

        /*
            * end reconnection loop
            */
        if (isCancelled) return null
        if (response != null && !isCancelled) { //check if async task got canceled
            if (mContext != null) { //check existence of valid container to operate data
                try {
                    resultData = parseWebServiceResponse(mContext, sdkRequestType, response)
                } catch (parseException: Exception) {
                    KPLogger.e(
                        TAG, "Error when trying to parse service response: "
                                + parseException.message
                    )
                }
            }
        }
        return resultData
    }

    /**
     * This method handles response and return the result into mResultCallback
     * if it is not null & not cancelled
     */
    override fun onPostExecute(data: ResultData<*>?) {
        // can reach here with mResultCallback == null !

        //Check if activity is valid for service call
        if (mContext is Activity) {
            // The callback is skipped entirely for a dead activity, so neither onServerResult nor
            // onFailed fires.
            if (mContext.isDestroyed || mContext.isFinishing) return
        }
        if (isCancelled) return
        // Only 2xx codes count as success; a null result, including a failed parse, reaches
        // onFailed with code 0.
        if (data != null && data.getResponseCode() >= 200 && data.getResponseCode() < 300) {
            mResultCallback?.onServerResult(data)
        } else {
            val responseCode = if (data != null) data.getResponseCode() else 0
            mResultCallback?.onFailed(responseCode)
        }
    }

    /**
     * This method takes a raw response string from a request and transform it into a different object
     *
     * @param context     the context to save the data from the response
     * @param requestType the request type : one of [APIRequestType]
     * @param response    the response from the server
     * @return the parsed response casted as a [ResultData] class for each request type
     */
    private fun parseWebServiceResponse(
        context: Context?,
        requestType: APIRequestType?,
        response: ResponseData
    ): ResultData<*>? {
        if (requestType == null || context == null) return null

        // check the forced gdpr applies header
        val responseCode = response.getResponseCode()
        val forceGdprApplies = response.getForceGdprApplies()
        // The GDPR override is stored only from 2xx responses, so error pages cannot change the
        // consent state.
        if (forceGdprApplies != null && responseCode in 200..299) {
            ConsentUtil.setForceGdprApplies(context, forceGdprApplies)
        }
        val responseData: String = response.getData()
        return when (requestType) {
            APIRequestType.LOAD_WATERFALL -> {
                val contentData = ContentData()
                // A 204 carries no body, so the ContentData is returned empty rather than decoded.
                if (responseCode != 204 && responseCode in 200..299) {
                    contentData.decodeResponse(responseData)
                }
                ResultData<Any?>().apply {
                    setResponseCode(responseCode)
                    setData(contentData)
                }
            }

            APIRequestType.INIT_SDK -> {
                try {
                    val responseStatus = ResponseStatus(responseData)
                    ResultData<Any?>().apply {
                        setResponseCode(responseCode)
                        setResponseStatus(responseStatus)
                        // Data is attached only when the status reports success; otherwise the
                        // result holds just the code and status.
                        if (responseStatus.isSuccessful) {
                            data = PropertiesObj(JSONObject(responseData).optJSONObject("data"))
                        }
                    }
                } catch (exception: Exception) {
                    KPLogger.e(TAG, "Error when trying to parse validate SDK: " + exception.message)
                    // A body that cannot be parsed as a status yields null, which onPostExecute
                    // reports as failure code 0.
                    null
                }
            }
            else -> {
                // Request types without a parser produce no result and therefore always end in
                // onFailed.
                null
            }
        }

    }
}
