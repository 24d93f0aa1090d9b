/*
 * Bridges the web page and native Android code: the page calls the @JavascriptInterface methods
 * with JSON strings, and native code answers by building a script and running it through
 * HybridNativeInterface.executeJS via callJs. The nativeAction overloads let the page reach any
 * public method by name, and the others drive document reading and downloads, store pricing and
 * purchases, and screen transitions. The token set by tokenChange is shared state, and downloads
 * are only started once it exists. Progress goes back to the page through updateReadingState and
 * updateDownloadState.
 */
package com.elvavia.hybridwebapp.webkit

import android.util.Log
import android.webkit.JavascriptInterface
import com.elvavia.datamanager.Document
import com.elvavia.documentdownloader.DocumentDownloader
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.R
import com.elvavia.hybridwebapp.extend.downloadWithToken
import com.elvavia.hybridwebapp.extend.get
import org.json.JSONObject

/**
 * Open so subclasses can add public methods that nativeAction then reaches by name, and can
 * override onTokenChanged.
 */
open class HybridJSInterface(protected val nativeInterface: HybridNativeInterface) {

    /**
     * Null until the page calls tokenChange; while null, documentMainAction starts no download.
     */
    private var token: Token? = null
    private val storeHandler = HybridStoreHandler(nativeInterface)

    fun callJs(jsFuncName: String, param: String = "") {
        // Runs componentFn inside the page object's zone. The param sits in a single-quoted JS
        // literal, so backslashes are doubled first and single quotes then become @_#_@. For
        // example, a'b\c is sent as a@_#_@b\\c.
        this.nativeInterface.executeJS("window.$jsFuncName.zone.run(() => {window.$jsFuncName.componentFn('${param.replace("\\", "\\\\").replace("'", "@_#_@")}');});")
    }

    @JavascriptInterface
    fun nativeAction(fctName: String) {
        try {
            // Looks up a public method with no parameters on the runtime class, so subclass
            // methods are found too; a missing name goes to nativeActionNotFound instead of
            // throwing.
            val method = this::class.java.getMethod(fctName)
            method.invoke(this)
        } catch (e: NoSuchMethodException) {
            Log.e("Could not find function", fctName)
            this.nativeInterface.nativeActionNotFound(fctName);
        }
    }

    @JavascriptInterface
    fun nativeAction(fctName: String, data: String) {
        try {
            // Same dispatch as the no-argument overload, but the method must take exactly one
            // String parameter.
            val method = this::class.java.getMethod(fctName, String::class.java)
            method.invoke(this, data)
        } catch (e: NoSuchMethodException) {
            Log.e("Could not find function", fctName)
            this.nativeInterface.nativeActionNotFound(fctName, data);
        }
    }

    @JavascriptInterface
    fun nativeAction(fctName: String, data: String, callbackName: String) {
        try {
            // The target must take two Strings, the data and the JS callback name, as
            // completeWithRealPrice and purchaseWithOffer do.
            val method = this::class.java.getMethod(fctName, String::class.java, String::class.java)
            method.invoke(this, data, callbackName)
        } catch (e: NoSuchMethodException) {
            Log.e("Could not find function", fctName)
            this.nativeInterface.nativeActionNotFound(fctName, data, callbackName);
        }
    }

    //mark : nativeAction
    @JavascriptInterface
    fun defineDeviceToken(){
        val jsonObject = JSONObject()
        try {
            // If the device token cannot be read, the method returns and nothing is sent to the
            // page, so appInCache stays unchanged.
            val deviceToken = DocumentDownloader.deviceToken(null)
            jsonObject.put("device_token", deviceToken)
            Log.d("device token", deviceToken)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        val appVersion = this.getApplicationVersion();

        jsonObject.put("device_description", android.os.Build.MODEL)
        jsonObject.put("device_os", "Android ${android.os.Build.VERSION.RELEASE}")
        jsonObject.put("app_id", AppSetting.appId)
        jsonObject.put("api_key", AppSetting.apiKey)
        jsonObject.put("api_url", AppSetting.phenixUrl)
        jsonObject.put("app_version", "${appVersion.versionName} (${appVersion.versionCode})")
        jsonObject.put("angular_version", AppSetting.currentVersion.toString());
        this.callJs("deviceApllicationInformation", jsonObject.toString())
        // Set only after the device information has been handed to executeJS.
        this.nativeInterface.appInCache = true
    }

    private fun getApplicationVersion(): AppVersion {
        // Reads VERSION_CODE and VERSION_NAME from the BuildConfig class of the running package.
        // They are static fields, so get is given null as the receiver.
        val buildConfig = Class.forName(this.nativeInterface.context.packageName + ".BuildConfig")
        val codeField = buildConfig.getField("VERSION_CODE")
        val nameField = buildConfig.getField("VERSION_NAME")
        val versionCode = codeField.get(null) as Int
        val versionName = nameField.get(null) as String
        return AppVersion(versionCode, versionName)
    }

    @JavascriptInterface
    fun goToNativeView(input: String) {
        when (input) {
            "settings" -> this.nativeInterface.openSettingsActivity()
            else -> this.nativeInterface.otherWebView(input)
        }
    }

    @JavascriptInterface
    fun documentMainAction(json: String) {
        Log.d("documentAction", json)
        val jsonObject = JSONObject(json)
        val doc = this.nativeInterface.catalogMgr.get(jsonObject)

        if (doc != null) {
            if (doc.checkReadable()) {
                // One button toggles: a readable document opens, one in progress is cancelled, and
                // otherwise a download starts with the current token.
                this.nativeInterface.reader.read(doc)
            } else {
                if (this.nativeInterface.catalogMgr.inDownloading.contains(doc)) {
                    doc.cancelDownload()
                } else {
                    val token = this.token
                    if (token != null) {
                        doc.downloadWithToken(token)
                    }
                }
            }
        }
    }

    @JavascriptInterface
    fun documentSecondAction(json: String) {
        val jsonObject = JSONObject(json)
        val doc = this.nativeInterface.catalogMgr.get(jsonObject)

        if (doc != null) {
            if (doc.checkReadable()) {
                // A readable document is deleted; otherwise only a running download, one with a
                // downloader, is cancelled.
                this.nativeInterface.catalogMgr.delete(doc)
            } else {
                if (doc.downloader != null) {
                    doc.cancelDownload()
                }
            }
        }
    }

    @JavascriptInterface
    fun documentSummaryAction(json: String) {
        this.nativeInterface.summaryView(json)
    }

    @JavascriptInterface
    fun libraryIssues() {
        val json = this.nativeInterface.catalogMgr.getAllMetadata()

        Log.d("libraryCatalog", json.toString())
        this.callJs("libraryCatalog", json.toString())
    }

    @JavascriptInterface
    fun tokenChange(json: String) {
        val jsonObject = JSONObject(json)
        // All three keys must be present, or the call is ignored and the previous token is kept.
        // customerHash is optional, and optString turns a missing value into an empty string.
        if (!jsonObject.has("token")) { return }
        if (!jsonObject.has("isAuthentified")) { return }
        if (!jsonObject.has("storeSelected")) { return }
        val tokenValue = jsonObject.getString("token") ?: return
        val isAuthentified = jsonObject.getBoolean("isAuthentified")
        val storeJSO = jsonObject.getJSONObject("storeSelected") ?: return
        if (!storeJSO.has("id")) { return }
        if (!storeJSO.has("label")) { return }
        // toString accepts the store id whether the page sends it as a number or as a string.
        val storeId = storeJSO.get("id").toString()
        val storeName = storeJSO.getString("label") ?: return
        val customerHash = jsonObject.optString("customerHash")
        val store = Store(storeId, storeName)
        this.token = Token(tokenValue, isAuthentified, store, customerHash)
        // The native side is notified before the store handler updates its settings with the same
        // token.
        this.nativeInterface.tokenChange(this.token!!)
        this.storeHandler.updateSettings(this.token!!)
    }

    @JavascriptInterface
    fun completeWithRealPrice(json: String, jsCallback: String) {
        val jsonObject = JSONObject(json)
        this.storeHandler.askPriceFor(jsonObject, fun(jsonResult) {
            // Results with an error key are dropped, so the page callback never runs for a failed
            // price lookup.
            if (jsonResult.has("error")) {
                return
            }
            this.callJs(jsCallback, jsonResult.toString())
        })
    }

    @JavascriptInterface
    fun purchaseWithOffer(json: String, jsCallback: String) {
        val jsonObject = JSONObject(json)
        storeHandler.askPurchaseFor(jsonObject, this.nativeInterface.activity) { jsonResult ->
            this.callJs(jsCallback, jsonResult.toString())
        }
    }

    @JavascriptInterface
    fun restorePurchased(json: String, jsCallback: String) {
        this.storeHandler.askRestorePurchased() { jsonResult ->
            this.callJs(jsCallback, jsonResult.toString())
        }
    }

    // mark: trandformation animation

    @JavascriptInterface
    fun hybribAnimation(json: String) {
        val jsonObject = JSONObject(json)
        if (!jsonObject.has("action")) { return }
        val action = jsonObject.getString("action") ?: return
        // duration and delay default to 0 when absent; any unknown action falls through and does
        // nothing.
        val duration = jsonObject.optLong("duration", 0)
        val delay = jsonObject.optLong("delay", 0)
        when (action) {
            "prepare" -> this.nativeInterface.prepareAnimation()
            "push" -> this.nativeInterface.hybridAnimation(HybridAnimationType.PUSH, duration, delay)
            "pop" -> this.nativeInterface.hybridAnimation(HybridAnimationType.POP, duration, delay)
            "modal" -> this.nativeInterface.hybridAnimation(HybridAnimationType.MODAL, duration, delay)
            "dismiss" -> this.nativeInterface.hybridAnimation(HybridAnimationType.DISMISS, duration, delay)
            "cancel" -> this.nativeInterface.cancelHybridAnimation()
            else -> return
        }
    }

    fun updateReadingState(document: Document, isReading: Boolean) {
        val metaData = document.metadata ?: return

        if (isReading) {
            // Reading is reported as 1.5 and finished reading as 2.0. This writes into the
            // document's own metadata object before sending it.
            metaData.put("state", 1.5f)
        } else {
            metaData.put("state", 2.0f)
        }
        this.callJs("updateDownloadState", metaData.toString())
    }

    fun updateDownloadState(document: Document) {

        // A status of -1 marks a failed download. The toast is shown, and the -1 is still
        // forwarded as the state.
        if (document.statusValue == -1F) { // download failed
            this.nativeInterface.toastMessage(R.string.downloadFailed)
        }

        val statusValue = document.statusValue

        val metaData = document.metadata ?: return
        metaData.put("state", statusValue)
        this.callJs("updateDownloadState", metaData.toString())
    }

    /**
     * Hook with an empty default for subclasses.
     */
    open fun onTokenChanged(token: Token) {}
}
