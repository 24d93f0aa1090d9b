/*
 * Shows one image full screen in a WebView with its legend beneath, taking both from the "image"
 * and "legend" intent extras. onCreate sets the legend and creates an HtmlLoadTask, onStart runs
 * it, its background step encodes the image into an HTML page and its UI-thread step loads that
 * page. Every touch also passes through a gesture detector, where a downward fling closes the
 * screen and a double tap zooms in or out.
 */
package com.elvavia.pdfreader

import android.os.AsyncTask
import android.os.Bundle
import android.util.Base64
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat

import kotlin.math.abs

class ImageActivity : AppCompatActivity() {

    private var gestureDetector: GestureDetectorCompat? = null
    private var zoomed:Boolean = false
    private var htmlTask: HtmlLoadTask? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Feeding the detector before normal dispatch lets it see touches even when the WebView
        // consumes them.
        gestureDetector!!.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        gestureDetector = GestureDetectorCompat(this, gestureListener)
        findViewById<ImageButton>(R.id.btn_close)?.setOnClickListener(CloseButtonListener( this))
        val legendContainer = findViewById<TextView>(R.id.legend)
        // The cast yields null, showing no text, when "legend" is absent or not a String; the
        // extras bundle itself must exist.
        legendContainer.text = intent.extras!!.get("legend") as? String

        htmlTask = HtmlLoadTask()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<ImageButton>(R.id.btn_close)?.setOnClickListener(null)
        gestureDetector = null
        htmlTask?.cancel(true)
    }

    override fun onStart() {
        super.onStart()

        htmlTask?.let {
            // An AsyncTask may run only once, so the PENDING check keeps a later onStart from
            // executing it again.
            if (it.status == AsyncTask.Status.PENDING) {
                it.execute()
            }
        }
    }

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(e: MotionEvent): Boolean { return true }

        // A fast downward swipe closes the image
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val diffY = e2.y - e1.y
            val diffX = e2.x - e1.x
            if (abs(diffX) < abs(diffY)) {
                // Needs more than 100 px of travel and 100 px/s of speed, mostly vertical and
                // downward: from y 200 to y 450 with diffX 40 and velocityY 900 it finishes, while
                // the same swipe upward does not.
                if (abs(diffY) > 100 && abs(velocityY) > 100 && diffY > 0) {
                    finish()
                    return true
                }
            }
            return false
        }

        // Toggles between the zoomed-in and the normal view
        override fun onDoubleTap(e: MotionEvent): Boolean {
            val webView = findViewById<WebView>(R.id.web_image_container)
            zoomed = if(zoomed){
                // Halving undoes the earlier doubling, so two double taps return to the starting
                // scale.
                webView.zoomBy(1f/2f)
                false
            } else {
                webView.zoomBy(2.0f)
                true
            }
            return true
        }
    }

    private inner class HtmlLoadTask : AsyncTask<Void?, Void?, String?>() {
        override fun doInBackground(vararg params: Void?) = buildImageHtml()

        override fun onPostExecute(html: String?) {
            super.onPostExecute(html)

            val webView = findViewById<WebView>(R.id.web_image_container)
            // The asset base URL lets relative references resolve against the app assets; the
            // image itself is inline.
            webView.loadDataWithBaseURL(
                    "file:///android_asset/",
                    html,
                    "text/html",
                    "utf-8",
                    null
            )
            webView.settings.builtInZoomControls = true
            webView.settings.displayZoomControls = false
            WebView.setWebContentsDebuggingEnabled(false)
        }
    }

    private fun buildImageHtml(): String? {
        // The non-null cast throws when "image" is absent; flag 0 is Base64.DEFAULT.
        val fullImage = intent.extras!!.get("image") as ByteArray
        val base64Image = Base64.encodeToString(fullImage,0)
        val img = String.format("<img src=\"data:image/jpeg;base64,%s\" class=\"img\"/>", base64Image)
        // The {IMAGE} placeholder is replaced by the img tag; the style centers it on black and
        // caps it at the viewport size.
        return ("{IMAGE}<style>\n" +
                "        body{                background-color: black;" +
                "               display: flex;" +
                "               justify-content: center;" +
                "               align-items: center;" +
                "        }\n" +
                "        .img{\n" +
                "            display: block;\n" +
                "            margin-left: auto;\n" +
                "            margin-right: auto;\n" +
                "            max-height: 100%;\n" +
                "            max-width: 100%;\n" +
                "        }\n" +
                "    </style>").replace("{IMAGE}", img)
    }
}
