/*
 * Sends analytics events to a Matomo (Piwik) tracker for the given site ID. The tracker is created
 * lazily on first use and shared by setUserId and sendData.
 */
package com.elvavia.hybridwebapp.analytics

import android.content.Context

import com.elvavia.logger.DataKey
import com.elvavia.logger.DataLoggerInterface

import org.piwik.sdk.Piwik
import org.piwik.sdk.Tracker
import org.piwik.sdk.TrackerConfig
import org.piwik.sdk.extra.TrackHelper

class MatomoLogger(private val pressDataAppId:Int,private val context: Context) : DataLoggerInterface{
    private val tracker: Tracker by lazy{
        val config = TrackerConfig.createDefault("http://matomo.example", pressDataAppId)
        Piwik.getInstance(context).newTracker(config)
    }

    fun setUserId(userId:String){
        tracker.userId = userId
    }

    override fun sendData(data: Map<String, String>) {
        // Category, action and name are read from the map by DataKey name. VALUE must be numeric
        // text: for example, "2.5" becomes 2.5f, and anything else makes parseFloat throw.
        if(data.containsKey(DataKey.VALUE.name)){
            TrackHelper.track().event(data[DataKey.CATEGORY.name], data[DataKey.ACTION.name]).name(data[DataKey.NAME.name]).value(java.lang.Float.parseFloat(data[DataKey.VALUE.name].toString())).with(tracker)
        }else{
            TrackHelper.track().event(data[DataKey.CATEGORY.name], data[DataKey.ACTION.name]).name(data[DataKey.NAME.name]).with(tracker)
        }
    }



}
