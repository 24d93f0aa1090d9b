/*
 * Connects play/pause, continuous and rewind buttons and a seek bar to a UIPlayerAudioDelegate,
 * and polls it once a second while playing. The controls are looked up in the host activity in
 * onStart, not in this fragment's inflated view. onResume reads the delegate state to set the play
 * button and to start or stop the timer. Each timer tick refreshes the seek bar and time labels on
 * the UI thread, and stops itself once the delegate reports stopped or paused.
 */
package com.elvavia.bonuskit.audio

import android.os.Build
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elvavia.bonuskit.R
import com.elvavia.bonuskit.delegate.UIPlayerAudioDelegate
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class UIPlayerAudioFragment : Fragment(), SeekBar.OnSeekBarChangeListener {

    /**
     * Almost every handler and refresh checks this first, so while it is null those clicks do
     * nothing; onDestroy clears it.
     */
    var delegate: UIPlayerAudioDelegate? = null

    private var continuousbtn: Button? = null
    private var playbtn: Button? = null
    private var seekbar: SeekBar? = null
    private var duration: TextView? = null
    private var current: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_u_i_player_audio, container, false)
    }

    override fun onStart() {
        super.onStart()

        //play button gestion
        playbtn = activity?.findViewById(R.id.play)
        // Selected means the playing look; onResume then corrects it from the delegate state.
        playbtn?.isSelected = true
        playbtn?.setOnClickListener(null)
        playbtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if(delegate == null) return

                // states 0, 1 and 2 are the non-playing states
                when(delegate?.state()) {
                    // These three states start playback and polling; any other state pauses and
                    // stops the timer.
                    PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PAUSED -> {
                        delegate?.play()
                        setUpPlayButton(true)
                        runTimer()
                    }
                    else -> {
                        delegate?.pause()
                        setUpPlayButton(false)
                        terminateTimer()
                    }
                }
            }
        })

        //continuous button
        continuousbtn = activity?.findViewById(R.id.continuous)
        // Defaults to true only when there are no arguments; a Bundle lacking the key yields
        // false.
        val isContinuous = arguments?.getBoolean("continuous") ?: true
        continuousbtn?.isSelected = isContinuous
        continuousbtn?.setOnClickListener(null)
        continuousbtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if(delegate == null) return
                // Toggled first so the delegate receives the new selection.
                view.isSelected = !view.isSelected
                delegate?.isContinuous(view.isSelected)
            }
        })

        //seek bar
        seekbar = activity?.findViewById(R.id.seek)
        // User drags are handled in onProgressChanged.
        seekbar?.setOnSeekBarChangeListener(this)

        //prev 10sec
        val prev = activity?.findViewById<Button>(R.id.prev)
        prev?.setOnClickListener(null)
        prev?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                delegate?.prev10()
            }
        })

        duration = activity?.findViewById(R.id.duration)
        current = activity?.findViewById(R.id.currentTime)

        //view color
        val color = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(R.color.default_bgd, activity?.theme)
        else resources.getColor(R.color.default_bgd)
        view?.setBackgroundColor(color)
    }

    override fun onResume() {
        super.onResume()

        // Without a delegate, the button and timer are left as they are.
        if(delegate == null) return

        // Non-playing states show the paused look; any other state shows playing and starts
        // polling.
        when(delegate?.state()) {
            PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PAUSED -> {
                setUpPlayButton(false)
                terminateTimer()
            }
            else -> {
                setUpPlayButton(true)
                runTimer()
            }
        }
    }

    override fun onDestroy() {

        playbtn?.setOnClickListener(null)
        playbtn = null

        continuousbtn?.setOnClickListener(null)
        continuousbtn = null

        // Looked up again because no field holds the rewind button.
        val prev = activity?.findViewById<Button>(R.id.prev)
        prev?.setOnClickListener(null)

        seekbar?.setOnSeekBarChangeListener(null)
        seekbar = null

        current = null
        duration = null

        delegate = null
        // Cancels the Timer so no later tick posts work for this fragment.
        terminateTimer()
        super.onDestroy()
    }

    //MARK - public methods
    fun setUpPlayButton(playing: Boolean) {
        // Does nothing without a delegate, so the button keeps its last look.
        if(delegate != null)
            playbtn?.isSelected = playing
    }

    //MARK - private methods
    private var timer: Timer? = null
    private var task: TimerTask? = null
    private var ref: WeakReference<UIPlayerAudioFragment>? = null

    /**
     * Can run when nothing is scheduled, because each step on a null field is skipped.
     */
    private fun terminateTimer() {
        timer?.cancel()
        timer?.purge()
        ref?.clear()
        ref = null
        task = null
        timer = null
    }

    private fun runTimer() {
        // Stops any earlier timer first, so repeated play clicks and onResume calls leave one
        // poller.
        terminateTimer()
        timer = null

        timer = Timer()
        task = null

        ref?.clear()
        ref = null
        ref = WeakReference(this)

        task = object: TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer thread, so view work is posted to the UI thread;
                // once detached, activity is null and the tick does nothing.
                activity?.runOnUiThread {

                    setUpInfo()
                    // Ends polling when playback is stopped or paused elsewhere, and resets the
                    // button.
                    if (delegate != null && (delegate?.state() == PlaybackStateCompat.STATE_STOPPED || delegate?.state() == PlaybackStateCompat.STATE_PAUSED)) {
                        terminateTimer()
                        setUpPlayButton(false)
                    }
                }
            }
        }

        // First tick after 100 ms, then every 1000 ms.
        timer?.schedule(task, 100, 1000)
    }

    internal fun setUpInfo() {
        if(delegate != null) {
            val dur = delegate?.duration() ?: 0L
            // The seek bar counts whole seconds: a duration of 125400 ms gives max 125 and the
            // label "02:05".
            seekbar?.max = (dur / DateUtils.SECOND_IN_MILLIS).toInt()
            duration?.text = DateUtils.formatElapsedTime(dur/DateUtils.SECOND_IN_MILLIS)
        }

        if(delegate != null) {
            val curr = delegate!!.currentTime()
            setProgressText()
            // Truncates to seconds, e.g. 61900 ms sets progress 61.
            seekbar?.progress = (curr / DateUtils.SECOND_IN_MILLIS).toInt()
        }
    }

    private fun setProgressText() {
        if(delegate != null) {
            val curr = delegate!!.currentTime()
            current?.text = DateUtils.formatElapsedTime(curr/DateUtils.SECOND_IN_MILLIS)
        }
    }

    //MARK - SeekBar delegate
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress set by setUpInfo arrives with fromUser false, so only user drags seek; progress
        // 42 seeks to 42000 ms.
        if(fromUser) {
            delegate?.seek(progress.toLong() * DateUtils.SECOND_IN_MILLIS)
            setProgressText()
        }
    }

    /**
     * Left empty; seeking already happens on each progress change.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
