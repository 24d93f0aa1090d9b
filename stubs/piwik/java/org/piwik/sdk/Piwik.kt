// Stand-in for the Piwik (Matomo) Android SDK's entry point (org.piwik.sdk.Piwik), which can't be
// had here: one per application, it makes the trackers and keeps them.
package org.piwik.sdk

import android.content.Context

class Piwik private constructor(val context: Context) {
    val trackers = ArrayList<Tracker>()

    fun newTracker(config: TrackerConfig): Tracker = Tracker(config).also { trackers.add(it) }

    companion object {
        private var instance: Piwik? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Piwik =
            instance ?: Piwik(context.applicationContext).also { instance = it }
    }
}
