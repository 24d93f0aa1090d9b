/*
 * Hosts the hybrid app's web page in a WebView and acts as the native side that the page's
 * JavaScript bridge and web client call into. Each resume shows the launch screen and runs an
 * internet check. onInternetAccessChecked then loads an online or offline URL, or a bundled
 * offline page when nothing is cached, and skips the reload when connectivity matches the last
 * load. Catalog changes arrive through update and go to the JS interface, and token changes are
 * rebroadcast to observers such as the logger. Lifecycle callbacks for every activity track the
 * latest one and forward ReaderActivity events to the reader helper.
 */
package com.elvavia.hybridwebapp.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.R
import com.elvavia.hybridwebapp.analytics.HybridAppLogger
import com.elvavia.hybridwebapp.task.HybridAccesssCheckTask
import com.elvavia.hybridwebapp.task.InternetAccessCallback
import com.elvavia.hybridwebapp.tools.HybridAppBonus
import com.elvavia.hybridwebapp.tools.HybridAppReader
import com.elvavia.hybridwebapp.tools.styledToastMessage
import com.elvavia.hybridwebapp.webkit.HybridAnimationType
import com.elvavia.hybridwebapp.webkit.HybridJSInterface
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface
import com.elvavia.hybridwebapp.webkit.HybridWebViewClient
import com.elvavia.hybridwebapp.webkit.Token
import com.elvavia.hybridwebapp.webkit.URLResponse
import com.elvavia.pdfreader.ReaderActivity

import java.io.File
import java.util.Observable
import java.util.Observer

import org.json.JSONObject

/**
 * Open so that subclasses can swap the bridge through createJSInterface and add URL handlers
 * through additionalUrlInterception.
 */
open class HybridActivity :
        AppCompatActivity(),
        InternetAccessCallback,
        Observer,
        HybridNativeInterface,
        Application.ActivityLifecycleCallbacks
{

    // Set in onCreate from the shared default manager. This activity observes it from then until
    // onDestroy.
    override lateinit var catalogMgr: CatalogManager

    private lateinit var webView: WebView
    // Holds a bitmap of the container for page transitions. prepareAnimation fills it and
    // hybridAnimation moves it away.
    private lateinit var screenShotView: ImageView


    // Built once in setWebSettings and exposed to page scripts. update, updateReadingState and the
    // callback dialog push data to the page through it.
    private lateinit var jsInterface: HybridJSInterface

    private val logger by lazy { HybridAppLogger(this) }

    private lateinit var launchScreen: View

    private lateinit var sharedPref: SharedPreferences;

    // Last activity in the process seen created, started or resumed. It stays null until the first
    // such callback.
    private var _currentActivity: Activity? = null

    // Connectivity of the last URL load. It starts as Undefined, so the first check after creation
    // never matches and always loads.
    private var previousOnlineState = OnlineState.Undefined

    override val reader: HybridAppReader
            by lazy { HybridAppReader(this) }

    override val bonus: HybridAppBonus
            by lazy { HybridAppBonus(this) }

    // A subclass is needed because Observable.setChanged is protected.
    inner class TokenObservable: Observable()
    {
        internal fun newToken(token: Token) {
            // notifyObservers does nothing unless the changed flag is set, so it is set before
            // each broadcast.
            setChanged()
            notifyObservers(token)
            clearChanged()
        }
    }

    override val tokenChangeObservable = TokenObservable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Private preferences file that backs appInCache.
        sharedPref = getSharedPreferences("HybridData", Context.MODE_PRIVATE)

        tokenChangeObservable.addObserver(logger);

        if (Document.documentsFolderRootPath == null) {
            val filesDirectory: File = applicationContext.filesDir
            Document.documentsFolderRootPath = "file://" + filesDirectory.path + "/"
        }

        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_hybrid)
        webView = findViewById(R.id.webView)

        //init launch screen
        launchScreen = findViewById(R.id.launchScreen)
        // Swallow touches while the launch screen is shown
        launchScreen.setOnTouchListener { _, _ -> true }

        //configure webeView
        setWebSettings()

        //init catalog manager
        catalogMgr = CatalogManager.getDefault(applicationContext)
        // From here on, every catalog notification lands in update.
        catalogMgr.addObserver(this)

        // Registered on the Application, so callbacks arrive for every activity in the process,
        // including this one, until onDestroy removes it.
        application.registerActivityLifecycleCallbacks(this)

        screenShotView = findViewById(R.id.screenShotView)

        // Keeps the web view above the screenshot view at rest. prepareAnimation brings the
        // screenshot forward only for a transition.
        webView.bringToFront()
    }

    // Must run before any loadUrl, because the bridge and the web client are attached here.
    private fun setWebSettings() {

        webView.settings.domStorageEnabled = true
        // Replaces the default user agent, so every request from this WebView carries this fixed
        // string.
        webView.settings.userAgentString = "com.elvavia.hybride.app.android"
        webView.settings.allowFileAccess = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.settings.javaScriptEnabled = true

        jsInterface = createJSInterface()
        // Page scripts reach the interface as window.Android.
        webView.addJavascriptInterface(jsInterface, "Android")

        // The client receives this activity as its HybridNativeInterface.
        webView.webViewClient = HybridWebViewClient(this)
    }

    protected open fun createJSInterface() = HybridJSInterface(this)

    // Empty by default. Subclasses may return handlers, each turning a DLYDocument into a
    // URLResponse.
    override fun additionalUrlInterception(): Map<String, (DLYDocument) -> URLResponse> =
        mapOf()

    // When arg is a Document, its download state is pushed first. The issue list is refreshed on
    // every call, even when arg is null or of another type.
    open override fun update(observable: Observable?, arg: Any?) {
        // The catalog hands on the document whose state changed
        (arg as? Document)?.let { jsInterface.updateDownloadState(it) }
        jsInterface.libraryIssues()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from the reader. The state check in
        // onInternetAccessChecked stops needless reloads.
        loadWebsite()
    }

    private fun loadWebsite() {
        launchScreen.visibility = View.VISIBLE
        // The result arrives asynchronously in onInternetAccessChecked.
        HybridAccesssCheckTask(this).execute();
    }

    override fun onInternetAccessChecked(isOnline: Boolean) {
        // A result that arrives after the activity began finishing is dropped without touching the
        // WebView.
        if (!isFinishing && !isDestroyed) {
            // With no connection and nothing cached, only the bundled page can be shown.
            // previousOnlineState stays unchanged so the next check tries again, and the launch
            // screen is left as it is.
            if (!isOnline && !appInCache) {
                webView.loadUrl("file:///android_asset/offline_without_cache/index.html")
                return
            }

            // If the first check is online, Undefined differs from Online, so the page loads. A
            // later resume that is still online only hides the launch screen. Going offline
            // differs again and loads the offline URL.
            val state = if (isOnline) OnlineState.Online else OnlineState.Offline
            // Same connectivity as the last load: the page is already there
            if (previousOnlineState == state) {
                launchScreen.visibility = View.GONE
                return
            }

            val url = AppSetting.websiteUrl(isOnline)
            if (isOnline) {
                // Online loads bypass the HTTP cache to fetch the current site. Offline loads use
                // LOAD_DEFAULT, which may serve cached responses.
                webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            } else {
                webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            }
            // The launch screen stays up after this load until hideLaunchScreen is called.
            webView.loadUrl(url)
            previousOnlineState = state
        }
    }

    override fun onDestroy() {
        // Undoes both registrations made in onCreate.
        catalogMgr.deleteObserver(this)
        application.unregisterActivityLifecycleCallbacks(this)
        super.onDestroy()
    }

    // === HybridNativeInterface ===

    override val context: Context
        get() {
            return this
        }

    // Persisted flag that defaults to false and is read by onInternetAccessChecked. apply writes
    // to disk in the background, but later reads see the new value at once.
    override var appInCache: Boolean
        get() {
            return sharedPref.getBoolean("appInCache", false)
        }
        set(value) {
            val editor: SharedPreferences.Editor = sharedPref.edit()
            editor.putBoolean("appInCache", value)
            editor.apply()
        }

    override fun hideLaunchScreen() {
        launchScreen.visibility = View.GONE
    }

    override fun showLaunchScreen() {
        launchScreen.visibility = View.VISIBLE
    }

    override fun openExternalMailer(url: String) {
        // The mailto URL becomes an ACTION_SEND with recipient, body and subject. CC is added only
        // when present.
        val mailTo: MailTo = MailTo.parse(url)
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
        intent.putExtra(Intent.EXTRA_TEXT, mailTo.body)
        intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
        mailTo.cc?.let { intent.putExtra(Intent.EXTRA_CC, arrayOf(it)) }
        // This type limits the chooser to apps that handle email messages.
        intent.type = "message/rfc822"
        startActivity(intent)
    }

    override fun openExternalDial(url: String) {
        // Hands the URL to whichever app views it. For a tel: URI this opens the dialer without
        // placing the call.
        val callIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(callIntent)
    }

    override fun executeJS(javascript: String) {
        // Posting moves the call onto the UI thread, which evaluateJavascript requires. The result
        // is ignored.
        webView.post { webView.evaluateJavascript(javascript, null) }
    }

    override fun otherWebView(json: String) {
        // get throws a JSONException when "url" is absent, and the cast fails when its value is
        // not a String.
        val url = JSONObject(json).get("url") as String
        val intent = Intent(this, OtherWebActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(OtherWebActivity.URL_TO_LOAD, url);
        startActivity(intent)
    }

    override fun summaryView(json: String) {
        val jsonObj = JSONObject(json)
        // Each of puc and issue_id is optional. opt returns null when the key is missing, and that
        // extra is then not added.
        val puc = jsonObj.opt("puc") as Int?
        val docId = jsonObj.opt("issue_id") as Int?
        val intent = Intent(this, SummaryActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        puc?.let { intent.putExtra(SummaryActivity.KEY_PUC, it) }
        docId?.let { intent.putExtra(SummaryActivity.KEY_DOC_ID, it) }
        startActivity(intent)
    }

    override fun openSettingsActivity() {
        val intent = Intent(this, SettingsActivity::class.java)
        // Passes this activity's concrete class name along with the intent.
        intent.putExtra(SettingsActivity.KIOSK_ACTIVITY_CLASS, this::class.qualifiedName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun toastMessage(messageId: Int) {
        styledToastMessage(messageId)
    }

    override fun toastMessage(message: String) {
        styledToastMessage(message)
    }

    override fun nativeActionNotFound(action: String, data: String?, callback: String?) {
        // The dialog appears only when the package name equals this literal. In any other package
        // the call does nothing.
        if ("com.elvavia.delimobi.sampler" == packageName) {
            val title = getString(R.string.nativeActionNotFoundTitle, action)
            val builder = AlertDialog.Builder(this).setTitle(title)

            if (data != null) {
                // Shows the action's data in an editable field.
                builder.setView(LayoutInflater.from(this).inflate(R.layout.data_view, null).apply {
                    val dataEdit: EditText = findViewById(R.id.dataEdit)
                    dataEdit.setText(data)
                })
            }

            if (callback != null) {
                val callbackButtonTitle = getString(R.string.callback, callback)
                // Opens a second dialog where a parameter can be entered before the named callback
                // is invoked.
                builder.setNegativeButton(callbackButtonTitle) { _, _ -> showCallbackParameter(callback) }
            }

            builder.setNeutralButton(android.R.string.cancel, null)

            builder.show()
        } // Ignore when not in sampler
    }

    private fun showCallbackParameter(callback: String) {
        val title = getString(R.string.callbackTitle, callback)
        val builder = AlertDialog.Builder(this).setTitle(title)
        // The run block both sets the dialog view and returns the field, so the button below can
        // read it.
        val paramEdit: EditText =
                LayoutInflater.from(this).inflate(R.layout.param_view, null).run {
                    val paramEdit: EditText = findViewById(R.id.paramEdit)
                    builder.setView(this)

                    paramEdit
                }

        // The text is read at click time, so edits made in the dialog are sent.
        builder.setPositiveButton(R.string.call) { _, _ -> jsInterface.callJs(callback, paramEdit.text.toString()) }

        builder.setNeutralButton(android.R.string.cancel, null)
        builder.show()
    }

    override val activity: Activity
        get() {
            return this
        }

    // Captures the container into a bitmap of its own size, then puts the screenshot on top at the
    // origin, fully opaque, so the page can change behind it. A 1080×1920 container takes about
    // 8.3 MB at 4 bytes a pixel, and createBitmap throws if either side is 0.
    override fun prepareAnimation() {
        runOnUiThread {
            val layout: RelativeLayout = findViewById(R.id.container)
            //create a bitmap
            val bitmap = Bitmap.createBitmap(
                    layout.width,
                    layout.height,
                    Bitmap.Config.ARGB_8888
            )
            //Bind a canvas to it
            val canvas = Canvas(bitmap)
            //Draw the view inside the canvas
            layout.draw(canvas)
            screenShotView.bringToFront()
            screenShotView.x = 0f
            screenShotView.y = 0f
            screenShotView.alpha = 1f
            screenShotView.setImageBitmap(bitmap)
        }
    }

    override fun cancelHybridAnimation() {
        // POP with zero duration and delay hides the screenshot at once.
        hybridAnimation(HybridAnimationType.POP, 0, 0)
    }

    override fun hybridAnimation(withType: HybridAnimationType, duration: Long, delay: Long) {
        runOnUiThread {
            // Animate the screenshot taken in prepareAnimation away
            val animator = screenShotView.animate()
                    .setStartDelay(delay)
                    .setDuration(duration)
            // POP fades the screenshot to transparent. Any other type slides it left by its width,
            // so a width of 1080 ends at x = -1080. The next prepareAnimation resets x, y and
            // alpha.
            if (withType == HybridAnimationType.POP) {
                animator.alpha(0f)
            } else {
                animator.x(-screenShotView.width.toFloat())
            }
            animator.start()
        }
    }

    override fun tokenChange(newToken: Token) {
        // Observers, including the logger added in onCreate, receive the new token.
        tokenChangeObservable.newToken(newToken)
    }

    override fun updateReadingState(document: Document, isReading: Boolean) {
        jsInterface.updateReadingState(document, isReading)
    }

    override val currentActivity: Activity
        get() {
            // Falls back to this activity before any lifecycle callback has fired.
            return _currentActivity ?: this;
        }


    // === Application.ActivityLifecycleCallbacks ===

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Only created, started and resumed update the current activity, so it stays set after
        // that activity pauses.
        _currentActivity = activity
        val readerActivity = activity as? ReaderActivity
        if (readerActivity != null) {
            reader.onActivityCreated(readerActivity, savedInstanceState)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        _currentActivity = activity
        val readerActivity = activity as? ReaderActivity
        if (readerActivity != null) {
            reader.onActivityStarted(readerActivity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        _currentActivity = activity
        val readerActivity = activity as? ReaderActivity
        if (readerActivity != null) {
            reader.onActivityResumed(readerActivity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Pause, stop, save and destroy events are only forwarded to the reader helper for
        // ReaderActivity instances.
        val readerActivity = activity as? ReaderActivity
        if (readerActivity != null) {
            reader.onActivityPaused(readerActivity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        val readerActivity = activity as? ReaderActivity
        if (readerActivity != null) {
            reader.onActivityStopped(readerActivity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        val readerActivity = activity as? ReaderActivity
        if (readerActivity != null) {
            reader.onActivitySaveInstanceState(readerActivity, outState)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        val readerActivity = activity as? ReaderActivity
        if (readerActivity != null) {
            reader.onActivityDestroyed(readerActivity)
        }
    }
}
