/*
 * Runs the main app's first launch against a test server, starting from a cleared settings file.
 * next() starts whatever intent the last screen fired, so the long test moves through the screens
 * in launch order. FirstLaunchManager.topicInfos carries the picks from the picker to the sign-in,
 * and the login's result is handed back to the picker by hand. The other tests seed state
 * directly: a failing state upload on sign-up, picks turned into cover stories, and the reminder
 * alarm left by an unfinished cover.
 */
package flipboard.activities

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import app.onboarding.FirstLaunchManager
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The main app's first launch: the router opens the first-launch cover, the cover the topic picker, whose picks wait
 * for the sign-in, where a new user creates an account; a new account's picks become its cover stories at the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnboardingTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var manager: FlipboardManager

    @Before
    fun setUp() {
        val server = AppHarness.startServer()
        manager = FlipboardManager(app, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // A fresh install: the settings file holds nothing but the server's URLs.
        manager.prefs.edit().clear().commit()
        AppHarness.pointAppAt(server)
    }

    @After
    fun tearDown() {
        // Open screens are closed before the app stops pointing at this test's server.
        AppHarness.closeScreens()
        AppHarness.unpointApp()
    }

    /**
     * Pops the oldest started intent the application recorded, starts it and settles. The intent
     * is null when no screen was started.
     */
    private fun next(): Activity = AppHarness.start(shadowOf(app).nextStartedActivity).also { AppHarness.settle() }

    /**
     * Only visible tags count, so the clicks below land on tags the user could see.
     */
    private fun tags(view: View): List<TopicTagView> = when (view) {
        is TopicTagView -> if (view.visibility == View.VISIBLE) listOf(view) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { tags(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theCoverLeadsToTheTopicPickerWhosePicksMakeTheCoverStories() {
        AppHarness.start(Intent(app, LaunchActivity::class.java))
        val cover = next()
        assertTrue(cover is FirstLaunchCoverActivity)
        cover.requireViewById<View>(flipboard.core.R.id.first_launch_get_started_button).performClick()
        val picker = next()
        assertTrue(picker is TopicPickerActivity)

        // No topic picked yet: the button asks for three and is off.
        val continueButton = picker.requireViewById<View>(flipboard.core.R.id.topic_picker_continue_button)
        assertFalse(continueButton.isEnabled)
        assertTrue(AppHarness.visibleTexts(picker).toString(), "Choose at least 3 to continue" in AppHarness.visibleTexts(picker))

        // Three picks, the fewest that turn the continue button on.
        val picked = listOf("News", "Technology", "Science")
        // Each tag keeps its topic.
        val shown = tags(picker.window.decorView)
        // Tags whose tag isn't a TopicInfo give a null title and are never clicked. If fewer than
        // three titles match, the next check fails and prints the tag texts.
        shown.filter { (it.tag as? flipboard.model.TopicInfo)?.title in picked }.forEach { it.performClick() }
        assertTrue(shown.map { it.text }.toString(), continueButton.isEnabled)
        continueButton.performClick()

        // The picks wait for the sign-in.
        val login = next()
        assertTrue(login is AccountLoginActivity)
        // Compared as sets, since the order in which picks are stored is not checked.
        assertEquals(picked.toSet(), FirstLaunchManager.topicInfos.map { it.title }.toSet())
        // A new user creates an account there.
        login.requireViewById<View>(flipboard.core.R.id.account_login_create).performClick()
        login.requireViewById<EditText>(flipboard.core.R.id.account_login_name).setText("Kim New")
        login.requireViewById<EditText>(flipboard.core.R.id.account_login_email).setText("kim@example.com")
        login.requireViewById<EditText>(flipboard.core.R.id.account_login_password).setText("kim-secret")
        login.requireViewById<View>(flipboard.core.R.id.account_login_submit).performClick()
        AppHarness.settle()
        val result = shadowOf(login)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // Robolectric does not pass results between activities by itself. receiveResult delivers
        // the login's code and data to the picker, matched by the login intent it was started
        // with.
        shadowOf(picker).receiveResult(login.intent, result.resultCode, result.resultIntent)
        AppHarness.settle()
        // The picker's handling of that result ends the first launch and starts the home screen.
        assertFalse(manager.isFirstLaunch)
        val home = shadowOf(app).nextStartedActivity
        assertEquals(flipboard.gui.board.HomeCarouselActivity::class.java.name, home.component?.className)
        // The new account's picks became its cover stories.
        AppHarness.settle(3000)
        assertEquals("Kim New", manager.currentUser.getAccount("flipboard")?.name)
        val coverTitles = manager.currentUser.coverStories.items.map { it.title }
        // The message lists every cover title when the expected story is missing.
        assertTrue(coverTitles.toString(), "Telescope spots water vapour on a distant planet" in coverTitles)
        // The new account follows its picks, and the home opens on them (its favorites at the server).
        val pickedIds = FirstLaunchManager.topicInfos.map { it.remoteid }
        assertTrue(manager.currentUser.sections.map { it.remoteId }.containsAll(pickedIds))
        val pager = AppHarness.start(home).requireViewById<flipboard.gui.HomeCarouselViewPager>(flipboard.core.R.id.home_carousel_viewpager)
        AppHarness.settle(3000)
        val pages = pager.adapter as flipboard.gui.board.CarouselPagerAdapter
        // Section ids of the pages at indices 0 up to, but not including, the adapter's lastIndex
        // must equal the picks as a set, so their order does not matter.
        assertEquals(pickedIds.toSet(), (0 until pages.lastIndex).map { pages.getSectionAt(it)?.remoteId }.toSet())
    }

    /** A sign-up made while the server cannot be reached, with state still to upload: the screen shows the failure. */
    @Test
    fun aSignUpWhoseStateUploadFailsShowsTheFailure() {
        manager.currentUser.pendingStateRequest = flipboard.model.UserState(0, null)
        // Nothing listens on port 1.
        flipboard.service.PreferencesStore.getSettingsPreferences().edit().putString("pref_key_flap_base_url_override", "http://127.0.0.1:1").commit()
        // Started straight on the sign-in, skipping the cover and the picker.
        val login = AppHarness.start(AccountLoginActivity.createIntent(app, "firstlaunch", true))
        login.requireViewById<EditText>(flipboard.core.R.id.account_login_email).setText("kim@example.com")
        login.requireViewById<EditText>(flipboard.core.R.id.account_login_password).setText("kim-secret")
        login.requireViewById<View>(flipboard.core.R.id.account_login_submit).performClick()
        AppHarness.settle()
        assertEquals(View.VISIBLE, login.requireViewById<View>(flipboard.core.R.id.account_login_error).visibility)
        assertTrue(login.requireViewById<View>(flipboard.core.R.id.account_login_submit).isEnabled)
    }

    @Test
    fun aNewAccountsPicksBecomeItsCoverStoriesAtTheServer() {
        AppHarness.settle()
        // Remote ids take the form flipboard/topic%2F<name>, with the slash URL-encoded as %2F.
        FirstLaunchManager.topicInfos = listOf("news", "science").map { TopicInfo("flipboard/topic%2F$it", it, false) }
        FirstLaunchManager.finishFirstLaunch(false, "firstlaunch")
        AppHarness.settle(3000)
        val coverTitles = manager.currentUser.coverStories.items.map { it.title }
        assertTrue(coverTitles.toString(), "City council approves new river bridge" in coverTitles)
        assertTrue(coverTitles.toString(), "Telescope spots water vapour on a distant planet" in coverTitles)
        // The news and science picks both reach the cover stories, and this third story must stay
        // out.
        assertFalse(coverTitles.toString(), "Coffee prices climb to a ten-year high" in coverTitles)
    }

    @Test
    fun leavingTheCoverUnfinishedPostsTheReminderADayLater() {
        AppHarness.start(Intent(app, LaunchActivity::class.java))
        assertTrue(next() is FirstLaunchCoverActivity)
        // Closing the screens while the cover is still unfinished is what schedules the reminder
        // alarm.
        AppHarness.closeScreens()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // 23 hours is 82,800,000 ms. The lower bound leaves slack for time spent in the test while
        // still requiring roughly a day's delay.
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis() + 23 * 3600_000L)
        // The alarm's PendingIntent is fired directly instead of moving the clock forward; the
        // notification with id 4 must then be posted.
        alarm.operation!!.send()
        AppHarness.settle(300)
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4))
    }
}
