/*
 * Forwards custom keys, exceptions and log lines to Firebase Crashlytics, and stops forwarding
 * once setting a key has failed.
 */
package com.elvavia.hybridwebapp.analytics

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.elvavia.logger.CrashLoggerInterface

/**
 * Implementation of [CrashLoggerInterface] using Crashlytics
 */
class CrashlyticsLogger:CrashLoggerInterface {
    /**
     * Set by the first failing define and never cleared. From then on, send and log only write a
     * Logcat error.
     */
    private var defineError:Throwable? = null
    override fun define(context: String, key:String) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, context)
        }catch (e:Throwable){
            e.printStackTrace()
            defineError = e
        }

    }

    override fun send(exception: Exception) {
        if (defineError == null) {
            FirebaseCrashlytics.getInstance().recordException(exception)
        } else {
            Log.e("CrashlyticsLogger", "Bad configuration -> exception not sent")
        }
    }

    override fun log(level: Int, message: String) {
        if(defineError == null){
            FirebaseCrashlytics.getInstance().log(message)
        }else{
            Log.e("CrashlyticsLogger", "Bad configuration -> log not sent")
        }
    }

    /**
     * Unlike send and log, this does not check defineError.
     */
    fun setUserId(userId:String){
        FirebaseCrashlytics.getInstance().setUserId(userId)
    }
}
