// Stand-in for the Piwik (Matomo) Android SDK's Tracker (org.piwik.sdk.Tracker), which can't be
// had here: it keeps and logs the events it is given (with the user id at the time) and sends
// nothing.
package org.piwik.sdk

import android.util.Log

class Tracker internal constructor(val config: TrackerConfig) {
    class Event(val category: String?, val action: String?, val name: String?, val value: Float?, val userId: String?)

    var userId: String? = null
    val events = ArrayList<Event>()

    fun track(event: Event) {
        events.add(event)
        Log.i("Piwik", "site ${config.siteId} event category=${event.category} action=${event.action} name=${event.name} value=${event.value} user=${event.userId}")
    }
}
