// Stand-in for the Helpshift support SDK (com.helpshift, not served by Maven Central): keeps what the
// app hands it (install, the signed-in identity, the push token, pushes, the screens asked for) in
// memory instead of talking to Helpshift.
package com.helpshift

import android.app.Activity
import android.app.Application

object Helpshift {
    var platformId: String? = null
        private set
    var domain: String? = null
        private set
    var installConfig: Map<String, Any> = emptyMap()
        private set

    /** The identity given to login; null while logged out. */
    var userIdentity: Map<String, String?>? = null
        private set
    var pushToken: String? = null
        private set
    val handledPushes: MutableList<Map<String, String>> = ArrayList()

    /** The screens asked for, in order: "conversation", "faqs" or "faq:<publishId>". */
    val shownScreens: MutableList<String> = ArrayList()

    @JvmStatic
    fun install(application: Application, platformId: String, domain: String, config: Map<String, Any>) {
        this.platformId = platformId
        this.domain = domain
        this.installConfig = config
    }

    @JvmStatic
    fun login(identity: Map<String, String?>) {
        userIdentity = identity
    }

    @JvmStatic
    fun logout() {
        userIdentity = null
    }

    @JvmStatic
    fun handlePush(data: Map<String, String>) {
        handledPushes += data
    }

    @JvmStatic
    fun registerPushToken(token: String) {
        pushToken = token
    }

    @JvmStatic
    fun showConversation(activity: Activity, config: Map<String, Any>) {
        shownScreens += "conversation"
    }

    @JvmStatic
    fun showFAQs(activity: Activity, config: Map<String, Any>) {
        shownScreens += "faqs"
    }

    @JvmStatic
    fun showSingleFAQ(activity: Activity, publishId: String, config: Map<String, Any>) {
        shownScreens += "faq:$publishId"
    }
}
