// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served by Maven
// Central). No server is asked: fetch and activate complete at once and no key has a value, so
// getString gives "", getBoolean false and getLong 0, as the SDK does for unset keys.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private val activeValues: MutableMap<String, String> = HashMap()

    fun getString(key: String): String = activeValues[key] ?: ""

    fun getBoolean(key: String): Boolean = getString(key).lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    fun getKeysByPrefix(prefix: String): Set<String> = activeValues.keys.filter { it.startsWith(prefix) }.toSet()

    fun fetch(): Task<Void?> = Tasks.forResult(null)

    fun activate(): Task<Boolean> = Tasks.forResult(false)

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
