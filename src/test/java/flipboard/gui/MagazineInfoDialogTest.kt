package flipboard.gui

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The magazine info screen of a section: the magazine's title, description, owner and contributors, and the actions the user has on it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MagazineInfoDialogTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: FlipboardActivity
    private lateinit var manager: FlipboardManager

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
        manager = FlipboardManager(activity.application, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    private fun magazine(ownerId: String) = Section(TocSection().apply {
        remoteid = "auth/flipboard/magazine%2F77"
        feedType = "magazine"
        title = "Garden Notes"
        description = "What grows where"
        userid = ownerId
    }).apply {
        meta.magazineTarget = "77"
        meta.authorDisplayName = "Ann Owner"
        contributors = listOf(Commentary().apply { userid = "42"; authorDisplayName = "Bob Helper" })
    }

    private fun show(section: Section) {
        MagazineInfoDialog.newInstance(section).show(activity.supportFragmentManager, "Magazine Info")
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    @Test
    fun showsTheMagazineItsOwnerAndContributorsWithFollowForAVisitor() {
        show(magazine(ownerId = "999"))

        compose.onNodeWithText("Garden Notes").assertExists()
        compose.onNodeWithText("What grows where").assertExists()
        compose.onNodeWithText("Ann Owner").assertExists()
        compose.onNodeWithText("Bob Helper").assertExists()
        compose.onNodeWithText("Follow").assertExists()
        compose.onNodeWithText("Delete").assertDoesNotExist()
    }

    @Test
    fun theOwnerGetsEditAndDeleteInsteadOfFollow() {
        show(magazine(ownerId = manager.currentUser.uid))

        compose.onNodeWithText("Edit").assertExists()
        compose.onNodeWithText("Delete").assertExists()
        compose.onNodeWithText("Follow").assertDoesNotExist()
    }
}
