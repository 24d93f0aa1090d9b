// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics), which
// can't be had here: it keeps and logs the keys, messages, exceptions and user id it is given and
// sends nothing.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    val customKeys = LinkedHashMap<String, String>()
    val logs = ArrayList<String>()
    val recordedExceptions = ArrayList<Throwable>()
    var userId: String? = null
        private set

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
        Log.i(TAG, "key $key = $value")
    }

    fun log(message: String) {
        logs.add(message)
        Log.i(TAG, "log $message")
    }

    fun recordException(throwable: Throwable) {
        recordedExceptions.add(throwable)
        Log.i(TAG, "exception $throwable")
    }

    fun setUserId(identifier: String) {
        userId = identifier
        Log.i(TAG, "user id $identifier")
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        /**
         * Needs no Firebase setup in this stub, while the library throws until the default
         * FirebaseApp is initialised.
         */
        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
