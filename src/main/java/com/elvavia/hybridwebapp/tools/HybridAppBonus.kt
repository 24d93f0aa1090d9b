/*
 * Connects an AudioBonusController to the hybrid reader. open loads a document's bonus list into
 * the controller, and changePage and changeArticle re-filter the shown bonuses and move the
 * controller's position. The controller is created lazily and kept in _bonusController, and exit
 * clears it so the next access builds a new one. The controller calls back through the
 * BonusDelegate methods, held by weak reference, to place its remote views in the activity's root
 * layout and to handle clicks. Clicks are read against currentReaderMode, which the last
 * changePage or changeArticle call sets, and setting decides per mode whether bonuses are filtered
 * to the current position (delta) and whether a click moves the reader (fullGoTo).
 */
package com.elvavia.hybridwebapp.tools

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout

import com.elvavia.bonuskit.audio.AudioBonusController
import com.elvavia.bonuskit.delegate.BonusDelegate
import com.elvavia.datamanager.DLYDocument
import com.elvavia.hybridwebapp.R
import com.elvavia.hybridwebapp.extend.bitmapCover
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

open class HybridAppBonus(private val nativeInterface: HybridNativeInterface) : BonusDelegate {

    /**
     * Null until the first getBonusController call, and again after exit.
     */
    protected var _bonusController : AudioBonusController? =null

    /**
     * Stays undefine until changePage or changeArticle runs, so clickAt does nothing before then.
     */
    private var currentReaderMode : DisplayMode = DisplayMode.undefine
    /**
     * Both modes default to delta, showing only the bonuses that match the current page or
     * article.
     */
    open var setting : BonusSetting = BonusSetting(BonusListBehaviour.delta,BonusListBehaviour.delta)

    open fun getBonusController(): AudioBonusController{
        return _bonusController ?: run {
            val newController = AudioBonusController()
            _bonusController = newController
            newController
        }
    }

    /**
     * An empty list returns at once and leaves any current controller untouched. Loading runs in a
     * GlobalScope coroutine, so the method returns before the bonuses are set.
     */
    open fun open(bonuses: ArrayList<Map<String, Any>>, document : DLYDocument, timeIntervalClosure : ((Long, Map<String, Any>)->Unit)?, displayBonusList : Boolean = false) {
        if (bonuses.size < 1){
            return
        }
        // Shuts down any controller left from an earlier open before the new list is loaded.
        _bonusController?.let {
            it.close()
            it.release()
        }
        // A weak reference, so the controller does not keep this object alive.
        getBonusController().delegate = WeakReference(this)

        // Nothing loads if the activity has no assets or the document has no file path.
        nativeInterface.currentActivity.assets?.let {
            GlobalScope.async {
                document.filePath?.let { fileUrl ->
                    val uri = Uri.parse(fileUrl.toString())
                    // The cover may come over the network; the remote's views are made on the main thread.
                    val cover = document.bitmapCover()
                    // Loading, adding remotes and opening the list screen all start from the first
                    // bonus (startAt = 0).
                    withContext(Dispatchers.Main) {
                    getBonusController()
                        .initBonuses(
                            list = bonuses,
                            archiveUri = uri,
                            startAt = 0,
                            cover = cover,
                            closure = timeIntervalClosure
                        )
                    getBonusController().addRemotes()
                    if (displayBonusList) {
                        getBonusController().openBonusActivity()
                    }
                    }
                }
            }
        }
    }

    /**
     * atPage must not be empty, because atPage[0] is read below. With atPage [3, 4], a bonus with
     * pdfPages [4, 9] is kept and a bonus with no pdfPages is dropped.
     */
    open fun changePage(atPage : List<Int>, withChangeReadingMode: Boolean){
       currentReaderMode = DisplayMode.readerPage
       if(setting.displayBonusInPage==BonusListBehaviour.delta){
           getBonusController().removeRemotes()
           getBonusController().filter { bonus ->
               ((bonus["pdfPages"] as? ArrayList<Int>) ?: ( ArrayList<Int>())).filter { atPage.contains(it) }.count() > 0
           }
       } else {
           noFilter()
       }
       // With several visible pages, the first one in the list sets the position.
       getBonusController().setCurrentPosition(atPage[0])
       getBonusController().addRemotes()
    }

    /**
     * In delta mode, only bonuses whose entityId equals identifier are kept.
     */
    open fun changeArticle(identifier : String, withChangeReadingMode: Boolean){
        currentReaderMode = DisplayMode.readerArticle
        if(setting.displayBonusInArticle==BonusListBehaviour.delta){
            getBonusController().removeRemotes()
            getBonusController().filter { bonus ->
                (bonus["entityId"] as? String) == identifier
            }
        } else {
            noFilter()
        }
        getBonusController().setCurrentPosition(identifier)
        getBonusController().addRemotes()
    }

    private fun noFilter(){
        getBonusController().filter { true }
    }

    /**
     * A view that is already shown is skipped so it is not added twice. Otherwise it goes last,
     * drawn on top, in R.id.root, and nothing happens if that layout is absent.
     */
    override fun addRemoteToView(view: View) {
        if (view.isShown){
            return
        }
        val layout = nativeInterface.currentActivity.findViewById<RelativeLayout>(R.id.root)
        layout?.addView(view, layout.childCount)
    }

    /**
     * In page mode with fullGoTo, a bonus with pdfPages [5, 7] sends the reader to page 5, and an
     * empty list does nothing.
     */
    override fun clickAt(bonus: Map<String, Any>) {
        when(currentReaderMode){
            DisplayMode.readerArticle -> {
                if(setting.displayBonusInArticle==BonusListBehaviour.fullGoTo) {
                    (bonus["entityId"] as? String)?.let {
                        nativeInterface.reader.goto(xmlEntity = it)
                    }
                }
            }
            DisplayMode.readerPage -> {
                if(setting.displayBonusInPage==BonusListBehaviour.fullGoTo) {
                    val pdfPages = (bonus["pdfPages"] as? ArrayList<Int>) ?: arrayListOf()
                    if (pdfPages.count() > 0) {
                        nativeInterface.reader.goto(pdfPages[0])
                    }
                }
            }
            else -> {
            }
        }
    }

    override fun context(): Context {
        return nativeInterface.context
    }

    override fun current(info: Map<String, Any>) {
    }

    /**
     * Only drops the reference, so the next getBonusController call creates a fresh controller.
     */
    override fun exit() {
        this._bonusController = null
    }

    override fun playingChange() {
    }

    /**
     * Closes the controller but keeps it in the field, unlike exit.
     */
    fun close() {
        _bonusController?.let {
            it.close()
        }
    }
}
