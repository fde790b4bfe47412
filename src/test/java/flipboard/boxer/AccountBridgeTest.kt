/*
 * Sends broadcasts to the briefing's own package and checks what its manifest receivers do.
 * Sign-out resets topics, preferences and the token and takes the push registration off the
 * server. Library token broadcasts are kept or dropped, the Flipboard user is read from its
 * provider, a push not from Google's service is refused, and a locale change is saved. The
 * Application is lazy, so setUp writes the URL settings before anything asks for it, then flushes
 * the token and registers an Otto listener that collects sign-out and user-update events into
 * events. tearDown unregisters the listener and removes the settings.
 */
package flipboard.boxer

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import com.squareup.otto.Subscribe
import flipboard.boxer.gcm.FleaGcmRegistrationService
import flipboard.boxer.model.Topics
import flipboard.boxer.network.FleaClient
import flipboard.boxer.network.OAuthManager
import flipboard.boxer.receiver.FlipboardPackageChanged
import flipboard.boxer.receiver.FlipboardUserChanged
import flipboard.boxer.receiver.FlipboardUserUpdated
import flipboard.boxer.settings.TopicManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
 * The account bridge to the Flipboard app and the push registration (issue 18), through the manifest's receivers.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AccountBridgeTest {
    private lateinit var server: ReplacementServer
    /**
     * JUnit makes a new test instance for each test method, so this list holds only the events of
     * the current test.
     */
    private val events = ArrayList<Any>()
    private val listener = object {
        @Subscribe fun signedOut(e: FlipboardUserChanged.SignedOutEvent) { events += e }
        @Subscribe fun updated(e: FlipboardUserUpdated.UserUpdatedEvent) { events += e }
    }

    /** The Flipboard app's account provider, holding one signed-in user. */
    class FlipboardAuthProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
                MatrixCursor(arrayOf("username", "name", "avatar", "magazines")).apply { addRow(arrayOf<Any?>("ann", "Ann Reader", null, 4)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Before
    fun setUp() {
        // The server is started and the settings are written before the Application is touched,
        // because its onCreate already fetches.
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        // a token of an earlier test's server session would be refused here
        flipboard.boxer.network.OAuthManager.getInstance().flushToken()
        BoxerApplication.instance.eventBus.register(listener)
    }

    @After
    fun tearDown() {
        BoxerApplication.instance.eventBus.unregister(listener)
        AppHarness.unpointApp()
    }

    /**
     * setPackage keeps the broadcast inside the app's own receivers. The 300 ms settle lets both
     * their main-looper work and their background work finish before the test asserts.
     */
    private fun send(intent: Intent) {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(intent.setPackage(app.packageName))
        AppHarness.settle(300)
    }

    @Test
    fun signingOutInFlipboardClearsTheBriefingAndUnregistersItsPushes() {
        val app = BoxerApplication.instance
        TopicManager.getInstance().saveTopics(Topics(listOf("sports")))
        app.preferences.edit().putBoolean("has_tapped_get_started", true).putString("registration_id", "reg-1").commit()
        // Registers through the app's own client and blocks until the call completes, so the
        // server holds "reg-1" before the sign-out.
        FleaClient.getInstance().notifyFleaForGcm("reg-1", true).blockingSubscribe()
        assertEquals(setOf("reg-1"), server.pushRegistrations.values.flatten().toSet())

        // Carries service_name "flipboard" with the action id; the second test sends the same
        // action without the service name.
        send(Intent("flipboard.intent.action.USER_CHANGED").putExtra("service_name", "flipboard").putExtra("sstream.api.action.id", 0))
        assertTrue(TopicManager.getInstance().usesDefaultTopics())
        assertFalse(app.preferences.getBoolean("has_tapped_get_started", true))
        assertNull(OAuthManager.getInstance().cachedAccessToken)
        assertTrue(events.any { it is FlipboardUserChanged.SignedOutEvent })

        // the registration service it started takes the device off the old account on the server
        val started = shadowOf(app).nextStartedService
        assertEquals(FleaGcmRegistrationService::class.java.name, started.component?.className)
        // The sign-out only recorded the service start, so the test builds the service from that
        // intent and runs it (flags 0, start id 1).
        Robolectric.buildService(FleaGcmRegistrationService::class.java, started).create().startCommand(0, 1)
        // Unregistration answers on other threads, so the test polls in 100 ms settles for up to 5
        // s and stops as soon as "reg-1" is gone.
        val end = System.currentTimeMillis() + 5000
        while ("reg-1" in server.pushRegistrations.values.flatten() && System.currentTimeMillis() < end) AppHarness.settle(100)
        assertFalse("reg-1" in server.pushRegistrations.values.flatten())
    }

    @Test
    fun aSignOutNamingNoServiceIsTheFlipboardOne() {
        // the library's receiver keeps the tokens of a sign-in and drops them on a sign-out that names no service
        val token = Intent(com.flipboard.util.FDLUtil.ACTION_TOKEN).putExtra("sstream.api.access.token", "a-1").putExtra("sstream.api.refresh.token", "r-1")
        // Intent(token) copies the template, so extras added for one send never leak into the
        // next.
        send(Intent(token).putExtra("service_name", "flipboard"))
        assertEquals("a-1", com.flipboard.util.FlipboardBroadcastReceiver.accessToken)
        send(Intent(token).putExtra("sstream.api.action.id", 0))
        assertNull(com.flipboard.util.FlipboardBroadcastReceiver.accessToken)
        // the briefing's receiver signs out on it too
        send(Intent("flipboard.intent.action.USER_CHANGED").putExtra("sstream.api.action.id", 0))
        assertTrue(events.any { it is FlipboardUserChanged.SignedOutEvent })
    }

    @Test
    fun theFlipboardUserIsReadFromItsProviderWhenItChangesOrItsAppDoes() {
        // From here on, queries to "flipboard.auth" reach FlipboardAuthProvider's single row.
        Robolectric.setupContentProvider(FlipboardAuthProvider::class.java, "flipboard.auth")
        send(Intent("flipboard.intent.action.USER_UPDATED"))
        // The last collected event must be the update; the provider's name and magazine count (4)
        // are expected to come through unchanged.
        val user = (events.last() as FlipboardUserUpdated.UserUpdatedEvent).user
        assertEquals("Ann Reader", user.name)
        assertTrue(user.signedIn)
        assertEquals(4, user.numberOfMagazines)

        events.clear()
        // the briefing's own packages are not the Flipboard app
        // (the system's package broadcasts reach the receiver as they come)
        val app = RuntimeEnvironment.getApplication()
        // onReceive is called directly with a package URI, so only the package name decides
        // whether an update is posted.
        FlipboardPackageChanged().onReceive(app, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:flipboard.boxer.app")))
        assertTrue(events.isEmpty())
        FlipboardPackageChanged().onReceive(app, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:flipboard.app")))
        assertEquals("Ann Reader", (events.single() as FlipboardUserUpdated.UserUpdatedEvent).user.name)
    }

    @Test
    fun aPushThatDoesNotComeFromGooglesServiceIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        var code: Int? = null
        // The ordered broadcast starts with RESULT_OK, and the final receiver runs after the app's
        // receiver and records the result code. RESULT_CANCELED therefore shows that the app's
        // receiver overwrote it.
        app.sendOrderedBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName).putExtra("alert", "Hello"), null,
                object : android.content.BroadcastReceiver() {
                    override fun onReceive(c: android.content.Context, i: Intent) { code = resultCode }
                }, null, android.app.Activity.RESULT_OK, null, null)
        AppHarness.settle(300)
        assertEquals(android.app.Activity.RESULT_CANCELED, code)
        // A refused push must also post no notification.
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun aChangeOfTheSystemLocaleReachesTheBriefing() {
        // The default locale is JVM-wide, so it is restored in finally even when an assertion
        // fails.
        val before = java.util.Locale.getDefault()
        try {
            java.util.Locale.setDefault(java.util.Locale.GERMANY)
            flipboard.boxer.receiver.LocaleChanged().onReceive(RuntimeEnvironment.getApplication(), Intent(Intent.ACTION_LOCALE_CHANGED))
            // Locale.GERMANY.toString() is "de_DE", the form the preference is expected to hold.
            assertEquals("de_DE", BoxerApplication.instance.preferences.getString("locale", null))
        } finally {
            java.util.Locale.setDefault(before)
        }
    }
}
