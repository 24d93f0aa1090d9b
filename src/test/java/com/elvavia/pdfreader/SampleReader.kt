/*
 * Builds a ready reader for tests: downloadedSample packs a sample folder into the app's files
 * folder and activates it with a DRM block issued for the device signature, and SampleReader
 * creates ReaderActivity on it and records what the reader reports back. Its constructor hooks the
 * lifecycle callback only around create(), runs the rest of the lifecycle unless the activity is
 * already finishing, and returns once the PDF is loaded or the activity has finished. settle,
 * tapAt and tap drive the main looper and touches.
 */
package com.elvavia.pdfreader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.stub.Packer
import com.elvavia.pdfreader.delagate.ReaderBonusDelegate
import com.elvavia.pdfreader.delagate.ReaderDelegate
import com.elvavia.pdfreader.pdffragment.PDFFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stub.server.StandInServer
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration

/**
 * The sample document 101 as the app has it once downloaded: packed as the server packs it, and
 * activated with a DRM block the server issued for this device.
 */
internal fun downloadedSample(folder: File = File("stubs/sample/101"), name: String = "101.dly"): File {
    val app = RuntimeEnvironment.getApplication()
    val archive = File(app.filesDir, name)
    Packer.pack(folder, archive)
    JNICore.deviceToken(null)
    // The block is issued for the signature read after deviceToken(null), then applied to the
    // packed archive together with the cache folder.
    val block = StandInServer.issueDrmBlock(archive, JNICore.getDeviceSignature())
    JNICore.applyDRMblock(archive.path, block, block.size, app.cacheDir.path)
    return archive
}

/**
 * The reader on a file, opened with the intent HybridAppReader gives; its delegates are set as
 * the activity is created, as HybridAppReader does, and keep what the reader tells them.
 */
internal class SampleReader(private val file: File) : ReaderDelegate, ReaderBonusDelegate {
    /**
     * exited is set by exitReader; articles gets every identifier changeArticle receives, in
     * order, with repeats kept.
     */
    var exited = false
    val articles = mutableListOf<String>()
    val controller: ActivityController<ReaderActivity>
    val activity: ReaderActivity get() = controller.get()
    val pdf: PDFFragment get() = activity.fragpdf

    init {
        val app = RuntimeEnvironment.getApplication()
        // Other activities are ignored, and the callback is registered only for the create() call,
        // so activities created later get no delegates from it.
        val callbacks = object : ReaderActivityCycleLifeListener() {
            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
                (activity as? ReaderActivity)?.run {
                    // The reader holds these weakly, so the test must keep this object referenced
                    // for the callbacks to arrive.
                    readerDelegate = WeakReference(this@SampleReader)
                    readerBonusDelegate = WeakReference(this@SampleReader)
                }
            }
        }
        app.registerActivityLifecycleCallbacks(callbacks)
        val intent = Intent(app, ReaderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        controller = Robolectric.buildActivity(ReaderActivity::class.java, intent).create()
        app.unregisterActivityLifecycleCallbacks(callbacks)
        // A reader that finishes as it is created goes no further, as on Android.
        if (!activity.isFinishing) {
            controller.start().postCreate(null).resume().visible()
        }
        idleUntil { activity.isFinishing || pdf.pspdffragment.document != null }
    }

    /** The activity the reader started last, shown over it; memory may be reclaimed meanwhile. */
    fun <T : Activity> started(type: Class<T>): ActivityController<T> {
        val intent = shadowOf(activity).nextStartedActivity
        val controller = Robolectric.buildActivity(type, intent).create()
        // A collection is requested before the new activity comes up, so weakly held state such as
        // the delegates may be cleared; gc() does not promise it.
        System.gc()
        return controller.start().postCreate(null).resume().visible()
    }

    override fun fileUrl(): Uri = Uri.parse(file.toURI().toString())
    override fun exitReader() { exited = true }
    override fun changeArticle(identifier: String, withChangeReadingMode: Boolean) { articles += identifier }
    override fun changePage(atPage: List<Int>, withChangeReadingMode: Boolean) {}
    override fun openBonuses(bonuses: ArrayList<Map<String, Any>>, timeIntervalClosure: (Long, Map<String, Any>) -> Unit) {}
}

/** Lets the main looper's clock run for a while, background work going on meanwhile. */
internal fun settle(millis: Long = 1000) {
    // Rounded down to whole 25 ms rounds: the default 1000 gives 40 rounds, 1 s of looper time and
    // about 200 ms of sleep; less than 25 gives none.
    repeat((millis / 25).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        Thread.sleep(5)
    }
}

/** A finger's tap at a point of the window, as the touch screen reports it. */
internal fun Activity.tapAt(x: Float, y: Float) {
    val down = SystemClock.uptimeMillis()
    // Both events carry the same down time; the up is stamped 20 ms later but sent at once, with
    // no modifier keys.
    dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, y, 0))
    // A view's click is posted.
    shadowOf(Looper.getMainLooper()).idle()
}

/** A tap in the middle of the view, once it is laid out. */
internal fun Activity.tap(view: View) {
    // Idling first lets a pending layout run, so size and position are set; before layout they are
    // 0 and the tap would land on the view's corner.
    shadowOf(Looper.getMainLooper()).idle()
    // The activity's dispatchTouchEvent takes window coordinates; a 100×40 view at (10, 300) is
    // tapped at (60, 320).
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    tapAt(at[0] + view.width / 2f, at[1] + view.height / 2f)
}
