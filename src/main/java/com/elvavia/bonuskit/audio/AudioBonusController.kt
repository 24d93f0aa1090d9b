/*
 * Plays a list of audio bonuses on top of BonusController. parse keeps only the audio and
 * follow-text entries, and initAudio loads the entry at a position from the archive and reports it
 * to the delegate. initBonuses stores the cover and callback before the base setup runs.
 * openBonusActivity, clickAt and runAudio load the current position on demand, and release and
 * removeRemotes free the media before handing off to the base class.
 */
package com.elvavia.bonuskit.audio

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat

import androidx.fragment.app.Fragment

import com.elvavia.bonuskit.BonusController
import com.elvavia.bonuskit.BonusMap
import com.elvavia.bonuskit.BonusType
import com.elvavia.bonuskit.defineBonusContext
import com.elvavia.bonuskit.delegate.UIPlayerAudioDelegate
import com.elvavia.logger.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AudioBonusController : BonusController() {

    private var cover: Bitmap? = null
    /**
     * Callback taking a time and a bonus; it is set by initBonuses and cleared by release.
     */
    internal var closure: ((time: Long, bonus: BonusMap) -> Unit)? = null

    /**
     * Passed under the key continuous both as an extra on the activity intent and as an argument
     * of the preview fragment.
     */
    internal var playInContinuous = true

    // 0 means no audio is loaded; every change is reported to the delegate
    var currentState: Int = PlaybackStateCompat.STATE_NONE
        set(value) {
            // The field is stored before the delegate is notified, so playingChange sees the new
            // state.
            field = value
            delegate?.get()?.playingChange()
        }

    var playerAudioDelegate: UIPlayerAudioDelegate = delegateUIPlayerImpl()

    fun initBonuses(
        list: ArrayList<BonusMap>,
        archiveUri: Uri,
        startAt: Int = 0,
        cover: Bitmap? = null,
        closure: ((time: Long, bonus: BonusMap) -> Unit)? = null
    ) {
        this.closure = closure
        this.cover = cover
        super.initBonuses(list, archiveUri, startAt)
    }

    override fun release() {
        this.releaseMedia()
        // Setting this after releaseMedia tells the delegate nothing is loaded, so a later
        // openBonusActivity loads audio again.
        currentState = PlaybackStateCompat.STATE_NONE
        cover = null
        closure = null
        super.release()
    }

    override fun parse(list: ArrayList<BonusMap>) {
        super.parse(list)
        if (list.isNotEmpty()) {
            // keep only the audio and follow-text bonuses
            val filtered = list.filter {
                BonusType.PLAYAUDIO.name.lowercase() == it["type"] ||
                        BonusType.FOLLOWTEXT.name.lowercase() == it["type"]
            }
            // With an empty input list the filter is skipped, so whatever super.parse stored
            // stays.
            bonuses = filtered as MutableList<BonusMap>
            allBonuses = filtered
        }
    }

    override fun openBonusActivity() {
        // Like super.openBonusActivity, does nothing unless initBonuses ran while a delegate was set.
        if (!isIntentInitialized) return
        bonusIntent.putExtra("continuous", playInContinuous)
        super.openBonusActivity()
        // Audio is loaded only when nothing is loaded yet, so reopening the activity during
        // playback does not reload the track.
        if (currentState == PlaybackStateCompat.STATE_NONE) {
            initAudio(currentPosition)
        }
    }

    override fun removeRemotes() {
        releaseMedia()
        super.removeRemotes()
    }

    fun initAudio(position: Int = 0) {
        releaseMedia()

        if (bonuses.isNotEmpty()) {
            currentPosition = position
            val bonus = bonus(position)
            Logger.defineBonusContext(bonus)

            // get audio file
            val src = bonus["src"] as? String ?: return
            val path = bonus["path"] as? String ?: return
            if (bonus["type"] is String) {
                val title = bonus["title"] as? String ?: return
                val file = getFileFromArchive(path, src)
                // A file missing from the archive tears down the whole controller, not just the
                // media.
                if (file == null) {
                    releaseMedia()
                    release()
                } else {
                    initAudioMediaPlayer(file, title)
                    delegate?.get()?.current(bonus)
                }
            }
        }
    }


    private fun createAudioPreview(): UIPlayerAudioFragment {
        val fragment = UIPlayerAudioFragment()
        fragment.arguments = Bundle().apply {
            putBoolean("continuous",playInContinuous)
        }
        fragment.delegate = playerAudioDelegate
        // The cover goes to the activity, not the fragment, and is not set when there is no
        // activity.
        bonusActivity?.cover = cover
        return fragment
    }

    override fun bonusPreview(): Fragment = createAudioPreview()

    override fun clickAt(index: Int) {
        super.clickAt(index)
        runAudio()
    }

    fun runAudio(){
        initAudio(currentPosition)
        GlobalScope.launch(Dispatchers.Main) {
            // Playback is requested on the main thread after a fixed 200 ms pause that follows
            // initAudio.
            delay(200)
            playerAudioDelegate.play()
        }
    }
}
