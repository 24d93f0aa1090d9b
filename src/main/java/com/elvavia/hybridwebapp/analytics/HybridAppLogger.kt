/*
 * Built on a HybridNativeInterface whose activity gives Matomo its context. The init block reads
 * both lazy loggers, so they are created and added to Logger at construction. It then subscribes
 * to token changes, whose update callback has an empty body.
 */
package com.elvavia.hybridwebapp.analytics

import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface
import com.elvavia.logger.Logger

import java.util.Observable
import java.util.Observer

/**
 * Registers the Matomo and Crashlytics loggers and observes token changes
 * */
class HybridAppLogger(val hybrid: HybridNativeInterface):Observer {
    /**
     * Null when AppSetting.pressDataAppId is null; in that case only Crashlytics is added to
     * Logger.
     */
    private val matomoLogger : MatomoLogger? by lazy {
        AppSetting.pressDataAppId?.let{
            MatomoLogger(it, hybrid.activity)
        }
    }
    private val crashlyticsLogger : CrashlyticsLogger by lazy { CrashlyticsLogger() }
    init {
        matomoLogger?.let{Logger.add(it)}
        Logger.add(crashlyticsLogger)
        hybrid.tokenChangeObservable.addObserver(this)
    }
    override fun update(observable: Observable?, arg: Any?) {
    }

}
