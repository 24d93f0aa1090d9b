/*
 * Unit tests of AudioBonusController and BonusController on a bare Activity, with Host as the
 * BonusDelegate: it puts the remote button into a FrameLayout and records every bonus clicked.
 * show() replays what the reader does on a page or article change: remove the remote, filter the
 * bonuses, set the position, add the remote again, then run the looper. The list tests tap the
 * remote and the rows with raw touch events and build the started BonusActivity from its intent.
 * activeRows and idle are declared at the end of the file, and AudioBonusJobTest uses them too.
 */
package com.elvavia.bonuskit

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.bonuskit.audio.AudioBonusController
import com.elvavia.bonuskit.audio.mediaControllerCompatCallback
import com.elvavia.bonuskit.delegate.BonusDelegate
import com.elvavia.pdfreader.downloadedSample
import com.torvitec.application.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration

/**
 * The bonuses the remote button offers on a page or an article (delta mode, as the shell drives
 * the kit), the active row of the bonus list, and the end of a track without continuous play.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BonusControllerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = Host(activity)
    /**
     * Only handed to initBonuses; no test here writes a file at this path.
     */
    private val archive = Uri.fromFile(File(activity.cacheDir, "sample.dly"))

    /**
     * Pages: c1 on 5, a1 on 4 and 5, l1 (a link) on 4, f1 (follow text) on 9.
     */
    private val bonuses = arrayListOf(
        bonus("c1", "playaudio", 5),
        bonus("a1", "playaudio", 4, 5),
        bonus("l1", "openlink", 4),
        bonus("f1", "followtext", 9)
    )

    /** What the reader's page or article change asks of the kit. */
    private fun AudioBonusController.show(pages: List<Int>? = null, article: String? = null) {
        removeRemotes()
        if (pages != null) {
            // Keeps a bonus if any of its pages is shown; with pages [4, 5] this passes c1, a1 and
            // l1, and the kit itself leaves l1 out.
            filter { bonus -> (bonus["pdfPages"] as List<*>).any { it in pages } }
            // The position follows the first page shown, which is 4 in [4, 5].
            setCurrentPosition(pages[0])
        } else {
            // An article keeps only the bonus whose entityId equals it.
            filter { bonus -> bonus["entityId"] == article }
            setCurrentPosition(article!!)
        }
        addRemotes()
        // The remote is added after a delay, so the looper is run on by 1 s before any check.
        idle(1000)
    }

    @Test
    fun pageKeepsTheAudioBonusesOnItsPages() {
        val controller = AudioBonusController().apply { delegate = WeakReference(host) }
        controller.initBonuses(bonuses, archive)

        controller.show(pages = listOf(4, 5))
        assertEquals(listOf("c1", "a1"), controller.data().map { it["entityId"] })
        // The page shown first (4) selects the first bonus on it.
        assertEquals(1, controller.currentPosition)
        // Host adds the RemoteView as the root's first child.
        val remote = host.root.getChildAt(0) as RemoteView
        assertEquals(View.VISIBLE, remote.visibility)
        assertTrue(remote.btn!!.hasOnClickListeners())

        // Each page filters all the document's bonuses again; the link bonus is never offered.
        controller.show(pages = listOf(9))
        assertEquals(listOf("f1"), controller.data().map { it["entityId"] })
        // f1, the only bonus kept for page 9, sits at index 0.
        assertEquals(0, controller.currentPosition)
        controller.show(pages = listOf(4))
        // Page 4 alone keeps only a1: l1 is on the same page but it is a link.
        assertEquals(listOf("a1"), controller.data().map { it["entityId"] })
        controller.show(pages = listOf(7))
        // No bonus lists page 7, so the list ends up empty.
        assertTrue(controller.data().isEmpty())
    }

    @Test
    fun articleKeepsItsOwnBonuses() {
        val controller = AudioBonusController().apply { delegate = WeakReference(host) }
        controller.initBonuses(bonuses, archive)

        controller.show(article = "f1")
        assertEquals(listOf("f1"), controller.data().map { it["entityId"] })
        assertTrue(host.root.getChildAt(0) is RemoteView)
        // Article l1 leaves nothing, since link bonuses are never offered.
        controller.show(article = "l1")
        assertTrue(controller.data().isEmpty())
    }

    @Test
    fun listMarksTheActiveRowAndMovesItOnTap() {
        // The plain BonusController, not the audio one, backs the list here.
        val controller = BonusController().apply { delegate = WeakReference(host) }
        controller.initBonuses(bonuses, archive)
        // Set by entityId; a1 is at index 1 of the four bonuses.
        controller.setCurrentPosition("a1")
        controller.addRemotes()
        idle(1000)

        // A tap on the remote button opens the list, once.
        val remote = host.root.getChildAt(0)
        // Taps the centre of the remote in screen coordinates, sent through the window's decor
        // view.
        val at = IntArray(2).also { remote.getLocationOnScreen(it) }
        tap(activity.window.decorView, at[0] + remote.width / 2f, at[1] + remote.height / 2f)
        idle(0)
        val intent = shadowOf(activity).nextStartedActivity
        // A single tap starts exactly one activity, so a second read finds none.
        assertNull(shadowOf(activity).nextStartedActivity)
        val screenController = Robolectric.buildActivity(BonusActivity::class.java, intent).setup()
        val screen = screenController.get()
        idle(1000)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerview)
        // a1, at index 1, is the only active row.
        assertEquals(listOf(false, true, false, false), activeRows(list))
        assertEquals("a1 title", screen.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // The window's focus, regained, keeps the preview of the bonus shown.
        val preview = screen.supportFragmentManager.fragments.single()
        // Losing the window's focus and getting it back must keep the very same preview fragment.
        screenController.windowFocusChanged(false).windowFocusChanged(true)
        assertTrue(preview === screen.supportFragmentManager.fragments.single())

        // Tapping row 3 (f1) moves the active mark and the title, and the delegate's clickAt
        // receives f1.
        tap(list, 3)
        idle(1000)
        assertEquals(listOf(false, false, false, true), activeRows(list))
        assertEquals("f1 title", screen.findViewById<TextView>(R.id.toolbar_title).text.toString())
        assertEquals(listOf("f1"), host.clicked.map { it["entityId"] })
    }


    @Test
    fun withoutContinuousPlayTheNextBonusWaits() {
        // Binds the playback service as the app does, before the controller needs it.
        AppHost.bindSoundController(RuntimeEnvironment.getApplication())
        val controller = AudioBonusController().apply { delegate = WeakReference(host) }
        // Before its bonuses are set up, the kit opens no list.
        controller.openBonusActivity()
        assertNull(shadowOf(activity).nextStartedActivity)
        // Both bonuses point at Bonus/tone.wav, which the downloaded sample archive holds.
        controller.initBonuses(arrayListOf(audio("a1"), audio("a2")), Uri.fromFile(downloadedSample()))
        controller.openBonusActivity()
        // In front, the list has the window's focus.
        val screen = Robolectric.buildActivity(BonusActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().windowFocusChanged(true).get()
        idle(1000)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerview)

        // Turns continuous play off before the first bonus starts.
        screen.findViewById<View>(R.id.continuous).performClick()
        tap(list, 0)
        idle(1000)
        // After a1 ends, a1 stays active and the position stays at 0, rather than moving on to a2.
        trackEnds()
        assertEquals(listOf(true, false), activeRows(list))
        assertEquals(0, controller.currentPosition)
    }

    @Test
    fun releaseLeavesNothingBehindAndTheKitStartsAgain() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.bindSoundController(app)
        val crashes = mutableListOf<Throwable>()
        // Exceptions thrown on this thread, where the main looper's tasks run here, are collected,
        // so a callback arriving after release shows up in the list.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val sample = Uri.fromFile(downloadedSample())
        val controller = AudioBonusController().apply { delegate = WeakReference(host) }
        controller.initBonuses(arrayListOf(audio("a1")), sample)

        // An audio file missing from the archive gives no file, and leaves none behind.
        assertNull(controller.getFileFromArchive("Bonus", "missing.wav"))
        // Extracted files are named by the prefix tmp-bonus-, the archive's name and the file's
        // name, so this prefix finds any leftover.
        assertTrue(File(System.getProperty("java.io.tmpdir")).list()!!.none { it.startsWith("tmp-bonus-101.dly-missing.wav") })

        // Released while the playback service is still being bound, and while the remote button
        // waits to open: the binding is dropped and nothing runs later.
        controller.initAudio(0)
        controller.removeRemotes()
        controller.addRemotes()
        controller.release()
        idle(1000)
        // No service connection is left bound once release has run.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        assertTrue(crashes.isEmpty())
        // The handler is taken off again, so later tests on this thread are not affected.
        Thread.currentThread().uncaughtExceptionHandler = null

        // The shell sets the same controller up for the next document: its list opens again.
        controller.delegate = WeakReference(host)
        controller.initBonuses(arrayListOf(audio("a1")), sample)
        controller.openBonusActivity()
        val screen = Robolectric.buildActivity(BonusActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The reused controller's list shows its new bonus, so release left it able to start over.
        assertEquals("a1 title", screen.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }

    /** The end of the track, as the playback service reports it to the kit's controller. */
    private fun trackEnds() {
        // Reports STOPPED at 1000 ms straight to the controller's callback, then runs the clock on
        // by 1.5 s to allow a move to the next track.
        mediaControllerCompatCallback!!.onPlaybackStateChanged(
            PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_STOPPED, 1000, 1f).build())
        idle(1500)
    }

    private fun audio(id: String): BonusMap = mapOf(
        "entityId" to id, "type" to "playaudio", "title" to "$id title", "pdfPages" to mutableListOf(4),
        "path" to "Bonus", "src" to "tone.wav"
    )

    private fun tap(list: RecyclerView, position: Int) {
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // The row's bounds are relative to the list, so the touch goes to the list at the row's
        // centre.
        tap(list, row.left + row.width / 2f, row.top + row.height / 2f)
    }

    /**
     * A down and then an up 50 ms later at the same point, which makes a tap.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * pdfPages is given as a mutable list of the pages passed in.
     */
    private fun bonus(id: String, type: String, vararg pages: Int): BonusMap = mapOf(
        "entityId" to id, "type" to type, "title" to "$id title", "pdfPages" to pages.toMutableList(),
        "path" to "bonus", "src" to "$id.mp3"
    )

    /**
     * Records clicks, and adds the remote view only when it has no parent, so a second add of the
     * same view does not throw.
     */
    private class Host(private val activity: Activity) : BonusDelegate {
        val root = FrameLayout(activity).also { activity.setContentView(it) }
        val clicked = mutableListOf<BonusMap>()

        override fun current(info: BonusMap) = Unit
        override fun exit() = Unit
        override fun addRemoteToView(view: View) {
            if (view.parent == null) root.addView(view)
        }
        override fun context(): Context = activity
        override fun clickAt(bonus: BonusMap) {
            clicked += bonus
        }
    }
}

/** The rows of a bonus list that show as the active one (marked and selected alike). */
internal fun activeRows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { position ->
    val row = list.findViewHolderForAdapterPosition(position) as BonusViewHolder
    // A row counts as active when its marker is visible; its selected state must agree, or the
    // assertion fails.
    val active = row.active!!.visibility == View.VISIBLE
    assertEquals(active, row.itemView.isSelected)
    active
}

/** The main looper's clock running [ms] on. */
internal fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
