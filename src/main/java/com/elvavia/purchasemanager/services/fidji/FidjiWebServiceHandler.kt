/*
 * Posts a purchase receipt to a Fidji endpoint and reports the outcome through one callback, which
 * receives a ProductException or null for success. send reads the shared FidjiStoreKit.setting for
 * the base URL and token, appends the path elements, builds the JSON body with json and passes the
 * OkHttp call to enqueue. A 200 response is parsed, and an "error" object in it is converted by
 * extractError, which can turn it into null. Failures are handed to the callback instead of being
 * thrown: a missing setting or token, a network failure, a non-200 status, an unreadable body, or
 * an exception while building the request.
 */
package com.elvavia.purchasemanager.services.fidji

import com.elvavia.purchasemanager.FidjiStoreKit
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.TokenMode
import com.elvavia.purchasemanager.utils.getNonNullMessage
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import kotlin.text.Charsets

/**
 * Open, with open send and enqueue, so subclasses can reuse the request logic and replace the
 * network step.
 */
internal open class FidjiWebServiceHandler {
    //region SEND to FIDJI

    /**
     * send the resquest to Fidji to inform him product purchase
     *
     * @param urlPath Url path after main fidji url
     * @param receipt google play transaction unique id
     * @param issue issue identifier, if any
     */
    internal open fun send(urlPath : Array<String>, receipt: String, issue: String?, callback: (ProductException?) -> Unit) {
        // Checked apart from the apply below so that a missing setting and a missing token give
        // different messages.
        if (FidjiStoreKit.setting == null) {
            callback.invoke(ProductException.Internal(ProductErrorCode.UNKNOWN_ERROR, "Undefine Setting"))
        } else {
            FidjiStoreKit.setting?.apply {
                if (token == null) {
                    callback.invoke(ProductException.Internal(ProductErrorCode.UNKNOWN_ERROR, "Undefine Token in Setting"))
                } else {
                    // Each path element is appended with a leading slash and without URL encoding,
                    // so ["store","s","purchase"] gives base + "/store/s/purchase".
                    var urlRequest = fullFidjiUrl()

                    // update urlRequest
                    urlPath.forEach {pathElement ->
                        urlRequest += "/$pathElement"
                    }

                    // Covers only building and enqueueing; anything thrown later inside the OkHttp
                    // callbacks is handled by their own code.
                    try {
                        val body = json(receipt, issue)
                        val requestBodyString = body.toString()
                        val requestBody = requestBodyString.toByteArray(Charsets.UTF_8)
                            .toRequestBody("application/json".toMediaTypeOrNull())

                        val request = Request.Builder()
                            .url(urlRequest)
                            .post(requestBody)
                            .header("Content-Type", "application/json")
                        // The token mode picks the header name; a null mode or any other mode
                        // sends the request with no token header.
                        when (token?.mode) {
                            TokenMode.ANONYMOUS -> request.header("x-anonymous-token", token!!.value)
                            TokenMode.SYNCHRONIZED -> request.header("x-user-token", token!!.value)
                            else -> Unit
                        }

                        // A new OkHttpClient is built for every send call.
                        val call = OkHttpClient.Builder()
                            .build()
                            .newCall(request.build())

                        // enqueue is asynchronous, so the caller's callback runs later on a thread
                        // chosen by OkHttp, not during send.
                        enqueue(call, object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                callback.invoke(ProductException.Phenix(
                                    ProductErrorCode.UNKNOWN_ERROR,
                                    e.javaClass.simpleName + " : " + e.getNonNullMessage()))
                            }

                            override fun onResponse(call: Call, response: Response) {
                                // Only 200 counts as a reply; any other status, including other
                                // 2xx codes, becomes HTTP_ERROR carrying that status code.
                                when (response.code) {
                                    200 -> {
                                        try {
                                            if (response.body != null) {
                                                val bodyJSON = JSONObject(response.body!!.string())
                                                // A 200 reply can still report an application
                                                // failure under the "error" key.
                                                if (bodyJSON.has("error")) {
                                                    val error = bodyJSON.getJSONObject("error")
                                                    callback.invoke(extractError(error))
                                                } else {
                                                    callback.invoke(null)
                                                }
                                            } else {
                                                callback.invoke(ProductException.Phenix(
                                                    ProductErrorCode.BAD_RESPONSE_ERROR, "No body in Phenix response"))
                                            }
                                        }
                                        catch (e: Throwable) {
                                            // Unparsable JSON, or a missing key in extractError,
                                            // becomes BAD_RESPONSE_ERROR; any other Throwable,
                                            // such as a number or split failure in extractError,
                                            // becomes an Internal error.
                                            callback(
                                                when (e) {
                                                    is JSONException ->
                                                        ProductException.Phenix(
                                                            ProductErrorCode.BAD_RESPONSE_ERROR, e.getNonNullMessage())
                                                    else ->
                                                        ProductException.Internal(
                                                            ProductErrorCode.UNKNOWN_ERROR,
                                                            e.javaClass.simpleName + " : " + e.getNonNullMessage())
                                                }
                                            )
                                        }
                                    }
                                    else -> callback.invoke(ProductException.Phenix(
                                        ProductErrorCode.HTTP_ERROR,
                                        "HTTP ERROR ${response.code}",
                                        response.code
                                    ))
                                }
                            }
                        })
                    } catch (e: Exception) {
                        callback.invoke(ProductException.Internal(
                            ProductErrorCode.UNKNOWN_ERROR,
                            "Request not sent! " + e.javaClass.simpleName + " : " + e.getNonNullMessage()))
                    }
                }
            }
        }
    }

    /**
     * extract error informations from sendRequest response
     */
    private fun extractError(errorInfo: JSONObject): ProductException? {
        var codeError = 0
        var messageError: String

        // Two shapes are accepted: a one-entry object whose value is "code : message", for example
        // {"e":"10424 : done"} gives code 10424 and message "done", or an object with separate
        // "code" and "message" keys.
        if (errorInfo.length() == 1) {
            val assosError = errorInfo.getString(errorInfo.keys().next())
            val splittedError = assosError.split(" : ")
            codeError = splittedError[0].toInt()
            messageError = splittedError[1]
        } else {
            messageError = errorInfo.getString("message")
            codeError = errorInfo.getInt("code")
        }

        // error code 10424 is not reported as a failure
        return if (codeError == 10424)
            null else
            ProductException.Phenix(ProductErrorCode.API_ERROR, messageError, codeError)
    }

    /**
     * build body json to send at Fidji
     *
     * @param receipt : Google play purchase unique id
     * @param issue : issue identifier, if any
     */
    private fun json(receipt: String, issue: String?): JSONObject {
        return JSONObject().apply {
            put("receipt", receipt)
            // The receipt type is always "google".
            put("receipt_type", "google")
            // The issue is sent as a number when it parses as an Int, so "42" becomes 42 and "abc"
            // stays a string; it is left out when null.
            issue?.apply { put("issue_id", issue.toIntOrNull() ?: issue) }
        }
    }

    //endregion

    protected open fun enqueue(httpCall: Call, callback: Callback) {
        // The default just hands the call to OkHttp's asynchronous queue.
        httpCall.enqueue(callback)
    }
}
