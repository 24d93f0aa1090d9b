/*
 * Connects the UI player's controls to the shared transport controls and metadata from the audio
 * extension; every call does nothing, or returns 0, while there is no connection or no metadata.
 */
package com.elvavia.bonuskit.audio

import android.support.v4.media.MediaMetadataCompat

import com.elvavia.bonuskit.delegate.UIPlayerAudioDelegate

fun AudioBonusController.delegateUIPlayerImpl() = object: UIPlayerAudioDelegate() {

        override fun play() {
            transporter()?.play()
        }

        override fun pause() {
            transporter()?.pause()
        }

        // The rewind and fast-forward step is decided by the media session's handler, not here.
        override fun prev10(){
            transporter()?.rewind()
        }

        override fun next10() {
            transporter()?.fastForward()
        }

        override fun seek(pos: Long) {
            transporter()?.seekTo(pos)
        }

        override fun currentTime(): Long {
            return metaData()?.bundle?.getLong("CurrentPos") ?: 0
        }



    override fun duration(): Long {
            return metaData()?.bundle?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0
        }

        override fun state(): Int {
            return currentState
        }

    override fun isContinuous(continuous: Boolean){
        // This flag is read by onPlaybackStateChanged to decide whether a stopped bonus moves on
        // to the next one.
        playInContinuous = continuous
    }
}
