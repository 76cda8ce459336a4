// Stand-in for Firebase Crashlytics (firebase-crashlytics, not served): keeps what it is given where a test can read it, and writes it to the log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    @Volatile var collectionEnabled = false
        private set
    @Volatile var user: String? = null
        private set
    val keys: MutableMap<String, Any> = java.util.concurrent.ConcurrentHashMap()
    val exceptions: MutableList<Throwable> = java.util.concurrent.CopyOnWriteArrayList()

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setCustomKey(key: String, value: String) = keep(key, value)

    fun setCustomKey(key: String, value: Int) = keep(key, value)

    fun setCustomKey(key: String, value: Boolean) = keep(key, value)

    fun setUserId(id: String) {
        user = id
        Log.i(TAG, "user id: $id")
    }

    /**
     * Only stores the throwable in exceptions and logs it; Crashlytics itself records a non-fatal
     * event for a later report.
     */
    fun recordException(throwable: Throwable) {
        exceptions.add(throwable)
        Log.w(TAG, "recorded exception, keys $keys", throwable)
    }

    private fun keep(key: String, value: Any) {
        keys[key] = value
        Log.d(TAG, "$key = $value")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
