/*
 * Delivers push messages straight to FlipboardFcmMessagingService and reads what
 * NotificationManager holds through its Robolectric shadow. deliver builds a fresh service for
 * each message, hands it a RemoteMessage made of the given data pairs and settles, so image
 * fetches from the server can finish; posted lists the notifications still posted. The tests cover
 * plain, large-image and small-image messages and a tap, grouped social messages and their delete
 * intent, missing images, a malformed group, and token registration. setUp points the app at a new
 * server and tearDown unpoints it after each test.
 */
package flipboard.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.boxer.BoxerApplication
import com.google.firebase.messaging.FirebaseMessaging
import flipboard.service.FlipboardUrlHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import replacementserver.ReplacementServer

/**
 * Push (issue 17): a message the push service delivers to the app's messaging service reaches FcmRegistrar, which
 * posts the notification of the message's kind; a tap opens its link, swiping an inbox away clears it; the push token
 * is registered with the briefing server.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PushNotificationsTest {
    private lateinit var server: ReplacementServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each read goes to the current application and its notification shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    private fun deliver(vararg data: Pair<String, String>) {
        // Each delivery creates its own service instance, so any grouping across messages must
        // live outside that instance.
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())
        // Settles after each delivery, so the notification and any image it fetches are posted
        // before the next message.
        AppHarness.settle(1000)
    }

    private fun posted(): List<Notification> = notifications.allNotifications

    @Test
    fun eachKindOfMessageIsPostedAsItsNotificationAndATapOpensItsLink() {
        deliver("alert" to "Bridge opens", "actionURL" to "flipboard://showSection/topic%2Fnews")
        deliver("title" to "Photos", "alert" to "The view", "largeImage" to "${server.baseUrl}/image/view.png")
        deliver("title" to "Story", "alert" to "Read on", "smallImage" to "${server.baseUrl}/image/story.png")
        // Sorting by when puts the notifications in delivery order; the destructuring takes the
        // first three.
        val (plain, picture, icon) = posted().sortedBy { it.`when` }.let { listOf(it[0], it[1], it[2]) }
        assertEquals("Bridge opens", plain.extras.getString(NotificationCompat.EXTRA_TEXT))
        // largeImage leads to a big-picture style that carries a picture extra.
        assertNotNull(picture.extras.get(NotificationCompat.EXTRA_PICTURE))
        // smallImage becomes the notification's large icon.
        assertNotNull(icon.getLargeIcon())

        // The shadow exposes the intent inside the PendingIntent, which must target
        // FlipboardUrlHandler.
        val tapped = shadowOf(plain.contentIntent).savedIntents.last()
        assertEquals(FlipboardUrlHandler::class.java.name, tapped.component!!.className)
        // Running the handler with that intent must start SectionActivity for the section link.
        Robolectric.buildActivity(FlipboardUrlHandler::class.java, tapped).setup()
        assertEquals(SectionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun socialMessagesOfOneGroupShareAnInboxThatSwipingClears() {
        // Both deliveries share this group JSON, so they fold into one notification.
        val group = """{"type":"addedPost","actor":{"name":"Ann"},"magazine":{"magazineId":"m1","magazineText":"Trips"}}"""
        deliver("alert" to "Ann flipped a story", "group" to group)
        deliver("alert" to "Ann flipped another", "group" to group)
        val inbox = posted().single()
        // The lines are kept in arrival order.
        assertEquals(listOf("Ann flipped a story", "Ann flipped another"),
                inbox.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)!!.map { it.toString() })

        // Sending the delete intent stands for the swipe; afterwards nothing is posted, and the
        // group starts over, so a third message stands alone with one line.
        inbox.deleteIntent.send()
        AppHarness.settle(300)
        assertEquals(0, posted().size)
        deliver("alert" to "Ann flipped a third", "group" to group)
        assertEquals(1, posted().single().extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)!!.size)
    }

    @Test
    fun aMessageWhoseImageCannotBeHadIsPostedWithoutIt() {
        // A path the server does not serve.
        val missing = "${server.baseUrl}/uploaded/missing.png"
        deliver("title" to "Photos", "alert" to "The view", "largeImage" to missing)
        deliver("title" to "Story", "alert" to "Read on", "smallImage" to missing)
        deliver("alert" to "Bo flipped a story", "group" to """{"type":"addedPost","actor":{"name":"Bo","image":"$missing"},"magazine":{"magazineId":"m2","magazineText":"Art"}}""")
        // One notification is posted per message even though every image fetch failed.
        assertEquals(3, posted().size)
    }

    @Test
    fun aMessageWithAMalformedGroupIsPostedPlain() {
        // A group that is not JSON still gives a plain notification, with the alert as its text.
        deliver("alert" to "Odd group", "group" to "not json {")
        assertEquals("Odd group", posted().single().extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test
    fun theTokenThePushServiceIssuesIsRegisteredWithTheBriefingServer() {
        // A device whose launcher hosts the briefing (the launcher tells the app so).
        BoxerApplication.launcherSupportSettings = true
        try {
            // The long settle gives the app time to obtain a token and register it with the
            // server.
            AppHarness.settle(3000)
            // result reads the token task's outcome directly.
            val token = FirebaseMessaging.getInstance().token.result
            // The flattened set must hold only this token: it was registered, and no other token
            // was.
            assertEquals(setOf(token), server.pushRegistrations.values.flatten().toSet())
        } finally {
            BoxerApplication.launcherSupportSettings = false
        }
    }
}
