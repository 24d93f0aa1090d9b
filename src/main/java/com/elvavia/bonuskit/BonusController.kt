/*
 * Coordinates a list of bonus entries for a host delegate: it keeps a floating remote view that
 * animates in and out, launches BonusActivity at a chosen index, and pulls bonus files out of a
 * native archive into cache temp files. initBonuses must run first, since it builds the launch
 * intent, registers lifecycle callbacks that track the live BonusActivity, and stores the archive
 * Uri. The delegate is held weakly, so each step that needs a context does nothing once it is
 * gone. release undoes everything, and its order matters because temp cleanup and callback removal
 * still need the delegate.
 */
package com.elvavia.bonuskit

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.annotation.DrawableRes
import androidx.annotation.IntRange
import androidx.fragment.app.Fragment
import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.OpeningResult
import com.elvavia.bonuskit.delegate.BonusActivityDelegate
import com.elvavia.bonuskit.delegate.BonusDelegate
import com.elvavia.logger.Logger
import java.io.File
import java.io.FilenameFilter
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class BonusController : BonusActivityDelegate {
    /**
     * Index into the filtered bonuses list, not allBonuses; it is sent to the activity as
     * "indexStart".
     */
    internal var currentPosition: Int = 0
    internal lateinit var bonusIntent: Intent
    protected lateinit var remoteView: RemoteView
    internal var bonusActivity: BonusActivity? = null
    /**
     * After parse this is the same list object as allBonuses, so release's clear empties both
     * until filter gives bonuses its own copy.
     */
    internal var bonuses: MutableList<BonusMap> = mutableListOf()
    protected val isRemoteInitialized: Boolean get() = ::remoteView.isInitialized
    protected val isIntentInitialized: Boolean get() = ::bonusIntent.isInitialized

    var delegate: WeakReference<BonusDelegate>? = null
    var allBonuses: MutableList<BonusMap> = mutableListOf()
    private var archive: Long = 0
    private var archiveUrl: Uri? = null
    private var anim: ScaleAnimation? = null
    private var coroutine: Job? = null
    private val closeCompletion = CloseAnimationCompletion()
    private var jobAnimOpen: Job? = null
    private var jobAnimClose: Job? = null
    /**
     * Delay before addRemotes starts its open animation: 600 ms after a close begins (longer than
     * the 500 ms close), reset to 0 when the close animation ends.
     */
    private var animStartDelay: Long = 0

    private var listener: Application.ActivityLifecycleCallbacks? =
        object : Application.ActivityLifecycleCallbacks {
            // Hands each new BonusActivity a weak back-reference so it can call data, bonus and
            // clickAt.
            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
                (activity as? BonusActivity)?.delegate = WeakReference(this@BonusController)
            }

            // A full release happens only when the activity reports it was closed; any other
            // destruction just drops the reference.
            override fun onActivityDestroyed(activity: Activity?) {
                if ((activity as? BonusActivity)?.isClosed == true) {
                    release()
                    bonusActivity = null
                } else {
                    bonusActivity = null
                }
            }

            override fun onActivityPaused(activity: Activity?) = Unit
            override fun onActivityResumed(activity: Activity?) = Unit

            override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) = Unit
            // Any other activity starting sets this to null, so close only finishes a
            // BonusActivity that started last.
            override fun onActivityStarted(activity: Activity?) {
                bonusActivity = activity as? BonusActivity
            }

            override fun onActivityStopped(activity: Activity?) = Unit
        }

    var isClosable: Boolean = true

    //region delegate
    override fun data(): List<BonusMap> = bonuses

    override fun bonus(index: Int): BonusMap = bonuses[index]

    /**
     * The position is remembered so a later openBonusActivity reopens at the clicked entry.
     */
    override fun clickAt(index: Int) {
        currentPosition = index
        delegate?.get()?.clickAt(bonuses[index])
    }

    /**
     * Without a delegate at call time, no intent is built and no callbacks are registered, so
     * openBonusActivity later returns without starting anything.
     */
    fun initBonuses(list: ArrayList<BonusMap>, archiveUri: Uri, @IntRange(from = 0) startAt: Int = 0) {
        currentPosition = startAt
        archiveUrl = archiveUri
        delegate?.get()?.let {
            bonusIntent = Intent(it.context(), BonusActivity::class.java)
            // Registered once, whatever the number of initBonuses calls.
            (it.context().applicationContext as Application).unregisterActivityLifecycleCallbacks(listener)
            (it.context().applicationContext as Application).registerActivityLifecycleCallbacks(
                listener
            )
        }
        parse(list)
        initRemotes()
    }

    /**
     * Inflates without a parent; addRemotes later asks the delegate to attach it.
     */
    open fun initRemotes() {
        delegate?.get()?.let {
            it.context()?.let {
                remoteView =
                    LayoutInflater.from(it).inflate(R.layout.remote_view, null) as RemoteView
                remoteView.setTag("remoteView")
            }
        }
    }

    open fun defineRemoteAction() {
        remoteView.btn?.setOnClickListener(null)
        remoteView.btn?.setOnClickListener { openBonusActivity() }
    }

    /**
     * SINGLE_TOP keeps a BonusActivity already on top from being stacked again. A negative
     * position is clamped to 0 first.
     */
    open fun openBonusActivity() {
        if (!::bonusIntent.isInitialized) return
        delegate?.get()?.let {
            if (currentPosition < 0) currentPosition = 0
            bonusIntent.putExtra("indexStart", currentPosition)
            bonusIntent.putExtra("closeIsEnable", isClosable)
            bonusIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            it.context().startActivity(bonusIntent)
        }
    }

    internal open fun parse(list: ArrayList<BonusMap>) {
        bonuses = list
        allBonuses = list
    }

    fun close() {
        bonusActivity?.finish()
    }

    /**
     * Falls back to 0 when no entry has the given "entityId"; the result indexes bonuses, so a
     * filtered-out entry also yields 0.
     */
    fun setCurrentPosition(entityId: String) {
        currentPosition = bonuses.indexOfFirst { map -> map["entityId"] as? String == entityId }.takeIf { it != -1 } ?: 0
    }

    /**
     * Picks the first entry whose "pdfPages" list holds the page, e.g. page 3 with entries
     * [[1,2],[3]] gives 1; no match gives 0.
     */
    fun setCurrentPosition(page: Int) {
        currentPosition = bonuses.indexOfFirst { map -> (map["pdfPages"] as? MutableList<Int>)?.contains(page) ?: false }.takeIf { it != -1 } ?: 0
    }

    /**
     * Cancels pending open or close jobs and stale listeners so only this close animation's
     * completion detaches the view.
     */
    open fun removeRemotes() {
        if (!::remoteView.isInitialized) return
        jobAnimClose?.cancel()
        jobAnimOpen?.cancel()
        remoteView.container?.clearAnimation()
        anim?.setAnimationListener(null)
        jobAnimClose = GlobalScope.launch(Dispatchers.Main.immediate) {
            animStartDelay = 600
            anim = scaleView(endScale = 0.0f)
            anim?.setAnimationListener(closeCompletion)
            remoteView.container?.startAnimation(anim)
            // Recorded so the next scaleView starts from 0 and a reopen grows from nothing.
            remoteCurrentScale = 0.0f
        }
    }

    /**
     * Returns without a delegate or with no bonuses; the icon type comes from the first entry
     * only.
     */
    fun addRemotes() {
        val delegate = delegate?.get() ?: return
        if (bonuses.isEmpty()) return
        if (!::remoteView.isInitialized) initRemotes()
        jobAnimOpen?.cancel()
        jobAnimOpen = GlobalScope.launch(Dispatchers.Main) {
            delay(animStartDelay)
            // "openlink" is used when "type" is absent; uppercasing with Locale.ROOT keeps the
            // result the same on any device locale.
            val type = (bonuses.first()["type"] ?: "openlink") as String
            remoteView.loadImage(type.toUpperCase(Locale.ROOT))
            defineRemoteAction()

            delegate.addRemoteToView(remoteView)
            remoteView.container?.clearAnimation()
            anim?.setAnimationListener(null)
            anim = scaleView(endScale = 1f)
            // Restores the spot saved when the view was last detached, so reopening does not jump
            // it back to its default place.
            remoteOldPosition?.let {
                remoteView.x = it.x.toFloat()
                remoteView.y = it.y.toFloat()
                remoteOldPosition = null
            }
            remoteView.container?.startAnimation(anim)
            remoteCurrentScale = 1.0f
        }
    }

    fun changeRemoteDrawable(@DrawableRes resId: Int) {
        remoteView.setImageResource(resId)
    }

    /**
     * Steps run while the delegate is still set, because unregistering callbacks and clearing temp
     * files both need its context; the delegate is cleared last.
     */
    open fun release() {
        coroutine?.cancel()
        jobAnimOpen?.cancel()
        removeRemoteFromParent()
        delegate?.get()?.let {
            (it.context().applicationContext as Application).unregisterActivityLifecycleCallbacks(listener)
        }
        bonuses.clear()
        bonusActivity = null
        anim?.cancel()
        anim?.setAnimationListener(null)
        anim = null
        // getFileFromArchive sets archive to -1 after each read, so only a handle still open is
        // closed here.
        if(archive > 0) JNICore.closeArchive(archive)
        archive = 0
        clearTmpDirectory()
        Logger.closeBonusKit()
        delegate?.get()?.exit()
        delegate?.clear()
        delegate = null
    }

    override fun bonusPreview(): Fragment {
        return Fragment()
    }

    /**
     * Synchronized so two concurrent archive reads cannot both overwrite the shared archive
     * handle.
     */
    @Synchronized
    private fun openArchive() {
        archiveUrl?.path?.let {
            archive = JNICore.openArchive(it, JNICore.DlyArchiveOpenType.MINIMAL)
            val file = JNICore.getFile(archive, "xmlcontentv3.dat")
            // This return leaves openArchive itself, so a missing or empty content file skips the
            // open-result check below.
            if (file == null || file.isEmpty()) return
        }
        // Any result other than DOCOPEN_OK makes the delegate exit.
        if (JNICore.openResult(archive) != OpeningResult.valueOf("DOCOPEN_OK").value)
            delegate?.get()?.exit()
    }

    /**
     * Looks first for a cached temp file whose name holds the archive name and src, reusing it
     * without opening the archive. Otherwise it reads path/src from the archive's content sub-file
     * into a new temp file. It returns null when there is no archive Uri or the entry is not
     * found.
     */
    internal fun getFileFromArchive(path: String, src: String): Uri? {
        archiveUrl?.lastPathSegment?.let { dlyFileName ->
            val tmpDir = delegate?.get()?.context()?.cacheDir

            val filter = FilenameFilter { _, name ->
                name?.contains("tmp-bonus-$dlyFileName-${src}") ?: false
            }
            tmpDir?.listFiles(filter)?.let { files ->
                if (files.isNotEmpty()) {
                    files[0].deleteOnExit()
                    return Uri.fromFile(files[0])
                }
            }

            openArchive()
            // The name prefix matches the filter above and the "tmp-bonus-" filter in
            // clearTmpDirectory.
            val tmpFile = File.createTempFile("tmp-bonus-$dlyFileName-$src", "").also {
                it.deleteOnExit()
            }

            JNICore.getZipSubFile(archive, "xmlcontentv3.dat").let { subFile ->
                JNICore.zipSubFileOpen(subFile)
                var bytes: ByteArray? = null
                // An index of -1 means the entry is absent, so bytes stay null and the temp file
                // is deleted below.
                JNICore.zipSubFileGetFileIndex(subFile, "${path}/${src}").let { index ->
                    if (index > -1) bytes = JNICore.zipSubFileReadFile(subFile, index)
                }
                if (bytes != null) {
                    tmpFile.writeBytes(bytes!!)
                    JNICore.subFileClose(subFile)
                    if (archive > 0) JNICore.closeArchive(archive)
                    // Both paths close the archive after one read, so each call reopens it.
                    archive = -1
                    return Uri.fromFile(tmpFile)
                }
                JNICore.subFileClose(subFile)
                if (archive > 0) JNICore.closeArchive(archive)
                archive = -1
                tmpFile.delete()
            }
        }
        return null
    }

    /**
     * Always filters from allBonuses, so filters replace each other rather than stacking.
     */
    fun filter(predicate: (map: BonusMap) -> Boolean) {
        bonuses = allBonuses.filter(predicate).toMutableList()
    }

    private fun clearTmpDirectory() {
        delegate?.get()?.context()?.let { context ->
            val filter = FilenameFilter { _, name -> name?.contains("tmp-bonus-") ?: false }
            context.cacheDir.listFiles(filter)?.forEach { file ->
                // the file is renamed first, then deleted under its new name
                val renamed = File(file.absolutePath + "_")
                file.renameTo(renamed)
                renamed.delete()
            }
        }
    }

    //region helpers
    private var remoteOldPosition: Point? = null
    private var remoteCurrentScale: Float = 0.0f
    /**
     * Scales about the view's centre, 0.5 relative on both axes; fillAfter keeps the final scale,
     * such as 0 after a close, once the 500 ms run ends.
     */
    private fun scaleView(
        startScale: Float = remoteCurrentScale,
        endScale: Float
    ): ScaleAnimation {
        return ScaleAnimation(
            startScale,
            endScale,
            startScale,
            endScale,
            Animation.RELATIVE_TO_SELF,
            .5f,
            Animation.RELATIVE_TO_SELF,
            .5f
        )
            .apply {
                fillAfter = true
                duration = 500
            }
    }

    /**
     * Saves the position before detaching, which addRemotes reads to place the view again.
     */
    private fun removeRemoteFromParent() {
        if (!::remoteView.isInitialized) return
        remoteOldPosition = Point(remoteView.x.toInt(), remoteView.y.toInt())
        if (remoteView.parent is ViewGroup) {
            (remoteView.parent as ViewGroup).apply {
                removeView(remoteView)
                remoteView.requestLayout()
            }
        }
    }

    inner class CloseAnimationCompletion : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {

        }

        /**
         * Runs only for the close animation; it clears the reopen delay and detaches the view once
         * it has shrunk to 0.
         */
        override fun onAnimationEnd(animation: Animation?) {
            animation?.setAnimationListener(null)
            animStartDelay = 0
            removeRemoteFromParent()

        }

        override fun onAnimationStart(animation: Animation?) {
        }
    }
}
