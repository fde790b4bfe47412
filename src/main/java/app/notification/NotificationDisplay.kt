package app.notification

import android.app.Notification
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import flipboard.core.R
import flipboard.model.NotificationMessage
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shows a push message from Flipboard as a local notification: its title (the app's name when it
 * has none) and alert text; tapping it opens the message's actionURL.
 */
object NotificationDisplay {
    private const val CHANNEL_ID = "flipboard_messages"

    /** Each message is posted under a new id, so it does not replace an earlier one. */
    private val nextId = AtomicInteger(BaseNotification.baseId)

    @JvmStatic
    fun show(context: Context, message: NotificationMessage) {
        MessageNotification(nextId.incrementAndGet(), message).show(context, CHANNEL_ID)
    }

    private class MessageNotification(id: Int, private val message: NotificationMessage) : BaseNotification(id) {
        override fun build2(context: Context, channelId: String): Observable<Notification> {
            val usage = Bundle().apply {
                putString("usage_event_type", message.usage_event_type)
                putString("flab_cell_id", message.flab_cell_id)
                putString("flab_experiment_id", message.flab_experiment_id)
            }
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.flipboard_status_bar)
                .setColor(ContextCompat.getColor(context, R.color.brand_red))
                .setContentTitle(message.title ?: context.getString(R.string.flipboard_app_title))
                .setContentText(message.alert)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert))
                .setAutoCancel(true)
                .setContentIntent(createPendingIntent(context, message.actionURL, usage))
            if (message.dateSent > 0) {
                builder.setWhen(message.dateSent)
            }
            return Observable.just(builder.build())
        }
    }
}
