/*
 * Shows the table of contents in a web view and remembers the entity the reader picks, so the
 * reading screen can jump to it. provider and changePageDelegate are expected to be set before
 * onCreate. If the provider is missing, no client or script bridge is attached. onCreate feeds the
 * toc.json content to a web view client and exposes this activity to page scripts under
 * android_interface. A link click stores the target; onDestroy applies it and then detaches the
 * client, the bridge and the references.
 */
package com.elvavia.pdfreader

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.elvavia.pdfreader.articlefragment.ArticleXmlFragmentWebViewClient
import com.elvavia.pdfreader.articlefragment.RxeViewHolder
import com.elvavia.pdfreader.delagate.ChangePageDelegate
import com.elvavia.pdfreader.delagate.JavascriptActionDelegate
import com.elvavia.pdfreader.provider.DlyXmlDataProvider
import java.lang.ref.WeakReference

/**
 * Shows the table of contents in a web view and, when closed, moves the reader
 * to the entity that was picked in it.
 */
class TocActivity : AppCompatActivity(), JavascriptActionDelegate {

    /**
     * Because inflate is given a root, it attaches item_rxe to the container and returns the
     * container itself, which is what this holder wraps.
     */
    internal lateinit var rxe: RxeViewHolder

    /**
     * Weak references, so this activity does not keep the provider or the page-changing delegate
     * alive. If either has been collected, the code that uses it is skipped.
     */
    internal var provider: WeakReference<DlyXmlDataProvider>? = null

    internal var changePageDelegate: WeakReference<ChangePageDelegate>? = null

    private var articleClient: WeakReference<ArticleXmlFragmentWebViewClient>? = null

    /**
     * Set by onLinkClicked and applied by navigateToEntity. Null means there is nothing to jump
     * to.
     */
    internal var entityToGo: String? = null

    private fun navigateToEntity() {
        entityToGo?.let { entityId ->
            changePageDelegate?.get()?.gotoEntity(entityId)
        }
    }

    override fun onActionClicked() {
        super.onActionClicked()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toc)

        rxe = RxeViewHolder(layoutInflater.inflate(R.layout.item_rxe,
            findViewById<ViewGroup>(R.id.container)))

        provider?.get()?.also { provider ->
            // Held strongly here until the web view holds it.
            val client = ArticleXmlFragmentWebViewClient(WeakReference(provider))
            articleClient = WeakReference(client)

            // inject table of content
            provider.getSubFile("toc.json").let {
                // An empty toc.json leaves the client without a table of contents or a current
                // entity. The current entity comes from the intent extra "entity", which is null
                // when absent.
                if (it.isNotEmpty()) {
                    client.toc = String(it)
                    client.currentTocEntity = intent.extras?.getString("entity")
                }
            }

            with (rxe.webView) {
                webViewClient = client
                addJavascriptInterface(this@TocActivity, "android_interface")
            }
        }

        findViewById<ImageButton>(R.id.close)?.setOnClickListener(TocCloseListener(this))
    }

    override fun onDestroy() {
        // Runs first, while the delegate reference is still set, so a stored target is honoured
        // whenever the screen closes.
        navigateToEntity()

        rxe.webView.removeJavascriptInterface("android_interface")
        rxe.webView.webViewClient = null

        articleClient?.clear()
        articleClient = null

        // Clearing only empties this weak reference; the provider object itself is left untouched.
        provider?.clear()
        provider = null

        // empty the layout
        findViewById<ViewGroup>(R.id.container).removeAllViewsInLayout()

        findViewById<ImageButton>(R.id.close)?.setOnClickListener(null)

        super.onDestroy()
    }

    @JavascriptInterface
    override fun onItemClicked(json: String) {
        super.onItemClicked(json)
    }

    // toc link clicked
    @JavascriptInterface
    override fun onLinkClicked(href: String) {
        // Keeps everything after the first nine characters of the href. A href shorter than nine
        // characters throws here.
        entityToGo = href.substring(9)

        // JavascriptInterface methods run on a web view background thread, so the follow-up work
        // is posted to the UI thread.
        runOnUiThread(NavigateToEntityTask(this))
    }

    override fun onPause() {
        super.onPause()
        // The closing animation is applied only when the activity is really finishing, not on an
        // ordinary pause.
        if (isFinishing) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_down)
        }
    }

    override fun onStart() {
        super.onStart()

        // The page is reloaded on every start, not only on first creation.
        rxe.webView.loadUrl("file:///android_asset/@elvavia-com/reader-xml-entity/dist/index-delimobi-android.html#current")
        WebView.setWebContentsDebuggingEnabled(false)

        overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out)
    }

    override fun onTipActionClicked(json: String) {
        super.onTipActionClicked(json)
    }

    override fun onTipHide(json: String) {
        super.onTipHide(json)
    }

    override fun onTipShow(json: String) {
        super.onTipShow(json)
    }
}
