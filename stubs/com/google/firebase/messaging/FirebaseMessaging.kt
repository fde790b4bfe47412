// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging is
// served, but cannot start under Robolectric: its FirebaseApp is set up by FirebaseInitProvider, a
// manifest content provider, and Robolectric creates no manifest providers for tests; a token also
// needs a Firebase project and Google Play services). This class shadows the library's: asking for
// a token ends as on a device without Play services, with no token.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class FirebaseMessaging private constructor() {

    /** The push token; no push service answers here, so the task fails as "SERVICE_NOT_AVAILABLE". */
    val token: Task<String>
        get() = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
