// Stand-in for the Adjust attribution SDK (com.adjust.sdk:adjust-android, not served by Maven
// Central): session callback parameters are kept in memory instead of being sent with sessions.
package com.adjust.sdk

object Adjust {
    val sessionCallbackParameters: MutableMap<String, String> = LinkedHashMap()

    @JvmStatic
    fun addSessionCallbackParameter(key: String, value: String) {
        sessionCallbackParameters[key] = value
    }

    val trackedEvents: MutableList<AdjustEvent> = ArrayList()

    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        trackedEvents += event
    }
}
