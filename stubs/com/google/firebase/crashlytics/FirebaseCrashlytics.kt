// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served by Maven
// Central): keeps the custom keys, log messages and recorded exceptions in memory instead of sending them.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val customKeys: MutableMap<String, Any> = LinkedHashMap()
    val recordedExceptions: MutableList<Throwable> = ArrayList()
    val logMessages: MutableList<String> = ArrayList()
    var userId: String = ""
        private set

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    fun setCustomKey(key: String, value: Boolean) {
        customKeys[key] = value
    }

    fun setUserId(identifier: String) {
        userId = identifier
    }

    fun log(message: String) {
        logMessages += message
    }

    fun recordException(throwable: Throwable) {
        recordedExceptions += throwable
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
