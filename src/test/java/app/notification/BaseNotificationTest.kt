/*
 * Tests how a `BaseNotification` is posted, on a Robolectric system notification manager. Two
 * inner subclasses supply `build`: one whose tap opens a link, one whose picture load fails.
 * `show(app, channel)` calls `build` and posts the result under the id given to the constructor,
 * on the channel whose id is given to `show`. The tests then read the posted notifications,
 * channels and tap intent back from the shadow manager. `setUp` creates the manager that is bound
 * to the main looper.
 */
package app.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import io.reactivex.rxjava3.core.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** How a notification reaches the system: its channel, its id, and what a tap opens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseNotificationTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same system service the notifications are posted to, so its shadow shows what `show`
     * posted.
     */
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** A notification whose tap opens [url]. */
    private inner class LinkNotification(id: Int, private val url: String) : BaseNotification(id) {
        /**
         * Emits a single notification whose tap intent comes from `createPendingIntent` for the
         * link.
         */
        override fun build(context: Context, channelId: String): Observable<Notification> = Observable.just(
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(createPendingIntent(context, url, null))
                .build()
        )
    }

    /** A notification whose picture cannot be loaded: it falls back through the shared error handler. */
    private inner class PictureNotification(id: Int) : BaseNotification(id) {
        /**
         * The picture load fails at once. The error is routed through `nullOnError` before `map`
         * builds a notification without a picture, and the test expects it to be posted.
         */
        override fun build(context: Context, channelId: String): Observable<Notification> =
            Observable.error<Any>(java.io.IOException("no picture")).onErrorReturn(nullOnError).map {
                NotificationCompat.Builder(context, channelId).setSmallIcon(android.R.drawable.ic_dialog_info).build()
            }
    }

    @Before
    fun setUp() {
        FlipboardManager(app, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @Test
    fun showPostsUnderItsIdOnAChannelOfItsImportance() {
        // `FLAG_IMMUTABLE` states the intent's mutability, which newer Android versions require
        // when a `PendingIntent` is created.
        val delete = PendingIntent.getBroadcast(app, 0, Intent("dismissed"), PendingIntent.FLAG_IMMUTABLE)
        // The delete intent is set before `show`, so it must be carried into the posted
        // notification.
        LinkNotification(7, "flipboard://showSection/a").apply { setDeleteIntent(delete) }.show(app, "breaking_news")
        LinkNotification(8, "flipboard://showSection/b").show(app, "digest")

        assertSame(delete, shadowOf(notificationManager).getNotification(7).deleteIntent)
        // The expected importance is chosen by the channel id: "breaking_news" is high and
        // "digest" is low.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel("breaking_news").importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel("digest").importance)
        // Ids 7 and 8 differ, so both notifications are posted side by side rather than one
        // replacing the other.
        assertEquals(2, shadowOf(notificationManager).size())
    }

    @Test
    fun aPictureThatFailsToLoadLeavesTheNotificationShownWithoutIt() {
        PictureNotification(9).show(app, "digest")
        assertNotNull(shadowOf(notificationManager).getNotification(9))
    }

    @Test
    fun aTapOpensTheLinkOverTheHomeScreen() {
        LinkNotification(7, "flipboard://showSection/a").show(app, "digest")
        // The tap intent's saved intents are the stack it launches, read here in order.
        val tap = shadowOf(notificationManager).getNotification(7).contentIntent
        val stack = shadowOf(tap).savedIntents
        // The home screen comes first, under the link's screen, so going back from the link lands
        // on home.
        assertEquals(HomeCarouselActivity::class.java.name, stack[0].component?.className)
        assertEquals(FlipboardUrlHandler::class.java.name, stack[1].component?.className)
        assertEquals("flipboard://showSection/a", stack[1].dataString)
        // The notification id travels with the link intent under `extra_notification_id`; the
        // default of -1 makes a missing extra fail the check.
        assertEquals(7, stack[1].getIntExtra("extra_notification_id", -1))
    }
}
