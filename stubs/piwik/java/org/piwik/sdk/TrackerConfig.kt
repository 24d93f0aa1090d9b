// Stand-in for the Piwik (Matomo) Android SDK's TrackerConfig (org.piwik.sdk), which can't be had
// here: the address and site id of a tracker.
package org.piwik.sdk

class TrackerConfig(val apiUrl: String, val siteId: Int, val trackerName: String) {
    companion object {
        @JvmStatic
        fun createDefault(apiUrl: String, siteId: Int) = TrackerConfig(apiUrl, siteId, "Default Tracker")
    }
}
