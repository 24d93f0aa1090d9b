// Stand-in for the Piwik (Matomo) Android SDK's TrackHelper (org.piwik.sdk.extra.TrackHelper),
// which can't be had here: the builder of an event, handed to a Tracker by with().
package org.piwik.sdk.extra

import org.piwik.sdk.Tracker

class TrackHelper private constructor() {
    fun event(category: String?, action: String?) = EventBuilder(category, action)

    class EventBuilder internal constructor(private val category: String?, private val action: String?) {
        private var name: String? = null
        private var value: Float? = null

        fun name(name: String?) = apply { this.name = name }

        fun value(value: Float) = apply { this.value = value }

        fun with(tracker: Tracker) {
            tracker.track(Tracker.Event(category, action, name, value, tracker.userId))
        }
    }

    companion object {
        @JvmStatic
        fun track() = TrackHelper()
    }
}
