package app.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.util2.PendingIntentFlags
import flipboard.core.R
import flipboard.model.NotificationMessage
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shows a push message from Flipboard as a local notification of its kind: a social message (one
 * with a [NotificationMessage.group]) joins the inbox of its group, a message with a large image
 * shows the picture, one with a small image shows it as the large icon, any other is plain text.
 * Tapping it opens the message's actionURL; a message with an expiry is taken down at that time.
 */
object NotificationDisplay {
    private const val CHANNEL_ID = "flipboard_messages"

    /** Each message is posted under a new id, so it does not replace an earlier one. */
    private val nextId = AtomicInteger(BaseNotification.baseId)

    /** The inbox notification of each group (its type and magazine), by notification id, with its rows so far. */
    private val groupIds = HashMap<String, Int>()
    private val groupRows = HashMap<Int, MutableList<String>>()

    @JvmStatic
    fun show(context: Context, message: NotificationMessage) {
        val usage = Bundle().apply {
            putString("usage_event_type", message.usage_event_type)
            putString("flab_cell_id", message.flab_cell_id)
            putString("flab_experiment_id", message.flab_experiment_id)
        }
        val title = message.title ?: context.getString(R.string.flipboard_app_title)
        val group = message.group
        val notification = when {
            group != null -> {
                val id = synchronized(this) { groupIds.getOrPut("${group.type}:${group.magazine?.magazineId}") { nextId.incrementAndGet() } }
                val rows = synchronized(this) { groupRows.getOrPut(id) { ArrayList() }.apply { add(message.alert) }.toTypedArray() }
                InboxNotification(id, message.actionURL, group.actor?.image, title, rows, usage).apply {
                    // Swiping the inbox away starts it afresh.
                    val clear = Intent(context, ClearNotificationReceiver::class.java).putExtra("extra_clear_id", id)
                    setDeleteIntent(PendingIntent.getBroadcast(context, id, clear, PendingIntentFlags.applyMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))
                }
            }
            message.largeImage != null -> ImageNotification(nextId.incrementAndGet(), title, message.alert, message.actionURL, message.largeImage, message.dateSent, usage)
            message.smallImage != null -> BigPictureNotification(nextId.incrementAndGet(), title, message.alert, message.actionURL, message.smallImage, message.dateSent, usage)
            else -> MessageNotification(nextId.incrementAndGet(), message, usage)
        }
        (if (message.expireAt > 0) DelayedNotification(notification, message.expireAt) else notification).show(context, CHANNEL_ID)
    }

    /** Takes down the notification [id] and forgets the rows of its inbox. */
    @JvmStatic
    fun clear(context: Context, id: Int) {
        synchronized(this) {
            groupRows.remove(id)
            groupIds.values.remove(id)
        }
        BaseNotification.cancel(context, id)
    }

    private class MessageNotification(id: Int, private val message: NotificationMessage, private val usage: Bundle) : BaseNotification(id) {
        override fun build(context: Context, channelId: String): Observable<Notification> {
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.flipboard_status_bar)
                .setColor(ContextCompat.getColor(context, R.color.brand_red))
                .setContentTitle(message.title ?: context.getString(R.string.flipboard_app_title))
                .setContentText(message.alert)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert))
                .setAutoCancel(true)
                .setContentIntent(createPendingIntent(context, message.actionURL, usage))
            if (message.dateSent > 0) {
                builder.setWhen(message.dateSent * 1000)
            }
            return Observable.just(builder.build())
        }
    }
}
