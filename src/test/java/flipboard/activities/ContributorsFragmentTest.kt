package flipboard.activities

import ads.IntentFactory
import android.app.Activity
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/** A magazine's contributors screen, opened as the magazine's settings menu opens it: it lists and invites contributors. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContributorsFragmentTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val opened = ArrayList<Activity>()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(app, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() {
        opened.forEach { it.windowManager.removeViewImmediate(it.window.decorView) }
        shadowOf(Looper.getMainLooper()).idle()
        AppHarness.unpointApp()
    }

    private fun openContributors(): GenericFragmentActivity {
        val magazine = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get().also { opened += it }
        IntentFactory.openContributors(magazine, "flipboard/magazine%2F777", "magazine_settings")
        AppHarness.settle()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(GenericFragmentActivity::class.java.name, next.component?.className)
        return (AppHarness.start(next) as GenericFragmentActivity).also { opened += it; AppHarness.settle() }
    }

    @Test
    fun theScreenListsTheContributorsTheServerHolds() {
        val texts = AppHarness.visibleTexts(openContributors())
        assertTrue(texts.toString(), "Contributors" in texts)
        assertTrue(texts.toString(), "2 members" in texts)
        assertTrue(texts.toString(), "Sam Reader" in texts && "Alex Plus" in texts)
    }

    @Test
    fun aContributorInvitesOneWithTheMagazinesInvitationLink() {
        val manager = FlipboardManager.instance
        manager.loginUser(manager.apiClient.flapNetwork.login("alex", "alex-secret", false).blockingFirst()) { _, _, _ -> }
        AppHarness.settle()
        // The magazine is among the user's sections, as a contributor's magazines are.
        manager.currentUser.sections.add(Section("flipboard/magazine%2F777", "magazine", "Weekend Reads", "flipboard", null, false))
        val screen = openContributors()
        val fragment = screen.supportFragmentManager.fragments.single() as ContributorsFragment
        fragment.onOptionsItemSelected(RoboMenuItem(flipboard.core.R.id.menu_invite_contributors))
        AppHarness.settle()

        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "Weekend Reads" in text && "acceptContributorInvite" in text && "inviteToken=join-777" in text)
    }
}
