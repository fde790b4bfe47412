/*
 * Checks the "twitter" service's page against a test server for the user session 1001. setUp
 * points the app at the server, switches to that user, asks for the service's config and refreshes
 * the user's info. It then settles, so the accounts are loaded before a test starts. Each test
 * opens the page through IntentFactory.openPage from a bare FlipboardActivity and picks up the
 * intent from the application shadow.
 */
package flipboard.activities

import ads.IntentFactory
import android.app.Application
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** A connected service's page (its sections on the server) and signing out of the service from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServiceListActivityTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var manager: FlipboardManager

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        manager = FlipboardManager(app, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        manager.switchUser(UserSession("1001"))
        manager.getConfigServiceOrDefault("twitter")
        manager.currentUser.refreshUserInfo(null)
        AppHarness.settle()
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun theServicePageListsItsSectionsAndSignsOut() {
        // The account must exist first, so its absence later shows that the sign-out removed it.
        assertNotNull(manager.currentUser.findAccountByService("twitter"))
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        IntentFactory.openPage(from, manager.getConfigServiceOrDefault("twitter"), "getMyLists?service=twitter", null)
        val page = AppHarness.start(shadowOf(app).nextStartedActivity)
        AppHarness.settle()
        val texts = AppHarness.visibleTexts(page)
        assertTrue(texts.toString(), texts.containsAll(listOf("Twitter", "Newsroom", "Science people")))

        // performIdentifierAction runs the sign-out menu item as a tap on it would, without
        // opening the menu.
        page.requireViewById<flipboard.gui.actionbar.FLToolbar>(flipboard.core.R.id.toolbar).menu
                .performIdentifierAction(flipboard.core.R.id.menu_sign_out, 0)
        AppHarness.settle(300)
        // The cast fails the test if no AppCompat dialog was shown.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.settle()
        assertTrue(page.isFinishing)
        assertNull(manager.currentUser.findAccountByService("twitter"))
        // The server dropped the service too: the user's accounts read again lack it.
        manager.currentUser.refreshUserInfo(null)
        AppHarness.settle()
        assertNull(manager.currentUser.findAccountByService("twitter"))
        // Only that service went: the account whose service is flipboard is still there.
        assertEquals("flipboard", manager.currentUser.findAccountByService("flipboard")?.service)
    }

    @Test
    fun theServicePageKeepsOneListWhenRecreated() {
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        IntentFactory.openPage(from, manager.getConfigServiceOrDefault("twitter"), "getMyLists?service=twitter", null)
        // a rotation brings the page back with its list restored, not a second one over it
        val page = Robolectric.buildActivity(ServiceListActivity::class.java, shadowOf(app).nextStartedActivity).setup().recreate()
        AppHarness.settle()
        // Fragments tagged SERVICE_LIST are counted. Restored state brings one back, so 2 would
        // mean the page also added a fresh one on recreation.
        assertEquals(1, page.get().supportFragmentManager.fragments.count { it.tag == "SERVICE_LIST" })
    }
}
