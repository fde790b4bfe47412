// Stand-in for Google Cloud Messaging's client class (play-services-gcm, not on Maven Central; the push service
// itself needs Google Play services): it tells the kinds of push broadcast apart, as the receiver asks it to.
package com.google.android.gms.gcm

import android.content.Context
import android.content.Intent

class GoogleCloudMessaging private constructor() {

    /** The kind of a received push broadcast: its `message_type` extra; a plain message has none. */
    fun getMessageType(intent: Intent): String = intent.getStringExtra("message_type") ?: MESSAGE_TYPE_MESSAGE

    companion object {
        const val MESSAGE_TYPE_MESSAGE = "gcm"

        private val instance = GoogleCloudMessaging()

        @JvmStatic
        fun getInstance(context: Context): GoogleCloudMessaging = instance
    }
}
