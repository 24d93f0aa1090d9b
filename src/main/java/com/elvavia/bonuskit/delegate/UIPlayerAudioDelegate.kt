/*
 * Declares only abstract members and holds no state. Each subclass therefore chooses how the
 * transport calls and isContinuous reach a player, and where the three readings come from.
 */
package com.elvavia.bonuskit.delegate

/**
 * What the audio player fragment drives: the transport actions, and the position and duration in
 * milliseconds and the playback state (a PlaybackStateCompat state) that it shows.
 */
abstract class UIPlayerAudioDelegate {
    abstract fun play()
    abstract fun pause()
    abstract fun prev10()
    abstract fun next10()
    abstract fun seek(pos: Long)
    abstract fun currentTime(): Long
    abstract fun duration(): Long
    abstract fun state(): Int
    abstract fun isContinuous(continuous: Boolean)
}
