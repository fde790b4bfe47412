package flipboard.activities

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.gui.TopicTagView
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The main app's first launch: the router opens the first-launch cover, the cover the topic picker, and the topics
 * picked there become the user's cover stories at the server once the user has signed in.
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
    fun tearDown() = AppHarness.unpointApp()

    private fun next(): Activity = AppHarness.start(shadowOf(app).nextStartedActivity).also { AppHarness.settle() }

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

        val picked = listOf("News", "Technology", "Science")
        // The tags show the titles in capitals.
        tags(picker.window.decorView).filter { tag -> picked.any { it.equals(tag.text.toString(), ignoreCase = true) } }.forEach { it.performClick() }
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()

        // The picks wait for the sign-in, then go to the server as the sections of the user's cover stories.
        val login = next()
        assertTrue(login is AccountLoginActivity)
        login.requireViewById<EditText>(flipboard.core.R.id.account_login_email).setText("sam")
        login.requireViewById<EditText>(flipboard.core.R.id.account_login_password).setText("sam-secret")
        login.requireViewById<View>(flipboard.core.R.id.account_login_submit).performClick()
        AppHarness.settle()
        val result = shadowOf(login)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        shadowOf(picker).receiveResult(login.intent, result.resultCode, result.resultIntent)
        AppHarness.settle(3000)

        val coverTitles = manager.currentUser.coverStories.items.map { it.title }
        assertTrue(coverTitles.toString(), "City council approves new river bridge" in coverTitles)
        assertTrue(coverTitles.toString(), "Telescope spots water vapour on a distant planet" in coverTitles)
        assertFalse(coverTitles.toString(), "Coffee prices climb to a ten-year high" in coverTitles)
    }
}
