// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging is
// served, but cannot start under Robolectric: its FirebaseApp is set up by FirebaseInitProvider, a
// manifest content provider, and Robolectric creates no manifest providers for tests; a token from
// Google's push service also needs a Firebase project and Google Play services). This class shadows
// the library's: it issues this install's push token itself, one random id made on the first ask and
// kept for the process, as the push service keeps one token per install.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val issued: String by lazy { "fcm-" + UUID.randomUUID() }

    /** The push token of this install. */
    val token: Task<String>
        get() = Tasks.forResult(issued)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
