/*
 * Opens a magazine's contributors screen the way its settings menu does, through
 * IntentFactory.openContributors, against a per-test server. It checks the listed contributors and
 * the invite action. The helper starts a FlipboardActivity, lets the factory start the next
 * screen, checks that the screen is GenericFragmentActivity, and starts it through the harness.
 * The invite test first signs in as "alex" and loads the magazine as one of that user's sections.
 */
package flipboard.activities

import ads.IntentFactory
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A magazine's contributors screen, opened as the magazine's settings menu opens it: it lists and invites contributors. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContributorsFragmentTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Keeps the host activity's controller so tearDown can take it through pause, stop and
     * destroy.
     */
    private var magazine: org.robolectric.android.controller.ActivityController<FlipboardActivity>? = null
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private val server = AppHarness.startServer()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(server)
        // A FlipboardManager is built on the main looper after the app points at the server. Later
        // code reaches it through FlipboardManager.instance.
        FlipboardManager(app, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() {
        magazine?.pause()?.stop()?.destroy()
        AppHarness.signOut()
    }

    private fun openContributors(): GenericFragmentActivity {
        val magazineScreen = Robolectric.buildActivity(FlipboardActivity::class.java).setup().also { magazine = it }.get()
        // The magazine's section id and the "magazine_settings" source are passed as the settings
        // menu would pass them.
        IntentFactory.openContributors(magazineScreen, "flipboard/magazine%2F777", "magazine_settings")
        AppHarness.settle()
        val next = shadowOf(app).nextStartedActivity
        // The started intent must target GenericFragmentActivity, or the test fails before
        // starting the screen.
        assertEquals(GenericFragmentActivity::class.java.name, next.component?.className)
        return (AppHarness.start(next) as GenericFragmentActivity).also { AppHarness.settle() }
    }

    @Test
    fun theScreenListsTheContributorsTheServerHolds() {
        val texts = AppHarness.visibleTexts(openContributors())
        assertTrue(texts.toString(), "Contributors" in texts)
        // "2 members" is the count line for the two contributors named below.
        assertTrue(texts.toString(), "2 members" in texts)
        assertTrue(texts.toString(), "Sam Reader" in texts && "Alex Plus" in texts)
    }

    @Test
    fun aContributorInvitesOneWithTheMagazinesInvitationLink() {
        val manager = FlipboardManager.instance
        // Signs in as "alex" through the real login call, blocking for the first response. The
        // callback's results are ignored.
        manager.loginUser(manager.apiClient.flapNetwork.login("alex", "alex-secret", false).blockingFirst()) { _, _, _ -> }
        AppHarness.settle()
        // The magazine is among the user's sections, as a contributor's magazines are; its feed and the user's
        // magazines tell that its contributors may invite others.
        val weekend = Section("flipboard/magazine%2F777", "magazine", "Weekend Reads", "flipboard", null, false)
        manager.currentUser.sections.add(weekend)
        manager.currentUser.fetchMagazines()
        // Refreshes the magazine's feed. Along with fetchMagazines, this gives the screen the data
        // that lets contributors invite.
        flipboard.service.FeedRefresher.refreshSection(weekend, true, false)
        AppHarness.settle()
        val screen = openContributors()
        // The log is cleared so the count below covers only requests made by the invite tap.
        server.requestLog.clear()
        // One tap on the toolbar's Invite: one invitation link, one chooser.
        screen.flipToolbar!!.menu.performIdentifierAction(flipboard.core.R.id.menu_invite_contributors, 0)
        AppHarness.settle()

        // One tap makes exactly one shortenSection request.
        assertEquals(1, server.requestLog.count { it.startsWith("POST /v1/social/shortenSection/") })
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // No second activity is started after the chooser.
        assertNull(shadowOf(screen).nextStartedActivity)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text carries the magazine title, the accept link and the server's invite
        // token "join-777".
        assertTrue(text, "Weekend Reads" in text && "acceptContributorInvite" in text && "inviteToken=join-777" in text)
    }
}
