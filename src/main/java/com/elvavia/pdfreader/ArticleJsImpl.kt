/*
 * Receives calls from the article web page's JavaScript and turns them into reader actions. Every
 * handler except onLinkClicked first reports the tap through readerInterface.tapOnAction(), then
 * opens ImageActivity for a tapped image, passes a tip click to readerDelegate, or sets tipTouch.
 * JSON that is malformed or lacks a required key is logged at debug level and otherwise dropped.
 */
package com.elvavia.pdfreader

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.webkit.JavascriptInterface

import com.elvavia.logger.Logger
import com.elvavia.pdfreader.delagate.JavascriptActionDelegate

import org.json.JSONException
import org.json.JSONObject

class ArticleJsImpl(val activity: ReaderActivity): JavascriptActionDelegate {
    var jsHandler = Handler()
    var jsHighlightIsActive:Boolean = false
    var tipTouch = false

    @JavascriptInterface
    override fun onItemClicked(json:String) {
        activity.readerInterface.tapOnAction()
        val xmlProvider = activity.readerInterface.xmlProvider
        try {
            val jsonItem = JSONObject(json)
            // getString throws JSONException when itemModel, content or src is missing, which
            // skips the whole action.
            val imageSrc = jsonItem.getJSONObject("itemModel").getJSONObject("content").getString("src")
            // Maps the web image path to the subfile path, e.g.
            // "/api/document/current/xmlv3/image/a.jpg" becomes "Images/a.jpg".
            val imageBytes = xmlProvider.getSubFile(imageSrc.replace("/api/document/current/xmlv3/image", "Images"))
            val text = jsonItem.getJSONObject("itemModel").getJSONObject("content").optString("text")
            // Strips opening and closing one-letter lowercase tags, e.g. "<i>Nice</i> view"
            // becomes "Nice view"; longer tags such as <br> stay. optString above yields an empty
            // legend when text is absent.
            val regex = Regex("<(/?)[a-z]>")

            // ImageActivity reads the "image" and "legend" extras set here to build its page and
            // caption.
            val imageIntent = Intent(activity, ImageActivity::class.java)
            imageIntent.putExtra("image", imageBytes)
            imageIntent.putExtra("legend",text.replace(regex, ""))
            activity.startActivity(imageIntent)
        }  catch (e:JSONException) {
            Logger.log(Log.DEBUG, "rxe onItemClicked parse error")
        }
    }

    @JavascriptInterface
    override fun onLinkClicked(href: String) {
        super.onLinkClicked(href)
    }

    @JavascriptInterface
    override fun onTipActionClicked(json:String) {
        activity.readerInterface.tapOnAction()
        try {
            val jsonItem = JSONObject(json)
            val linkDelegate =  activity.readerDelegate
            if(linkDelegate != null){
                // Nothing is forwarded when readerDelegate is null or its get() returns null; both
                // JSON keys are required.
                linkDelegate.get()?.onTipClicked(jsonItem.getString("entityId"), jsonItem.getString("tip"))
            }
        }
        catch (e:JSONException) {
            Logger.log(Log.DEBUG, "rxe onTipActionClicked parse error")
        }
    }

    @JavascriptInterface
    override fun onTipHide(json:String) {
        activity.readerInterface.tapOnAction()
        tipTouch = true
    }

    @JavascriptInterface
    override fun onTipShow(json:String) {
        activity.readerInterface.tapOnAction()
        tipTouch = true
    }
}
