/*
 * Forwards Firebase Cloud Messaging callbacks to FcmRegistrar, posting each incoming message's
 * data map to the main looper before handing it over.
 */
package flipboard.fcm

import android.os.Handler
import android.os.Looper
import app.notify.FcmRegistrar
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FlipboardFcmMessagingService : FirebaseMessagingService() {
	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		val mainThreadHandler = Handler(Looper.getMainLooper())// handle the message on the main thread
		mainThreadHandler.post {
			FcmRegistrar.onMessageReceived(this, remoteMessage.data)
		}
	}

	/**
	 * Unlike messages, a refreshed token is passed on at once, on whatever thread calls this.
	 */
	override fun onNewToken(token: String) {
		FcmRegistrar.onNewToken(token)
	}
}
