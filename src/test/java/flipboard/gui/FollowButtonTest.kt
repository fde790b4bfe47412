/*
 * Tests FollowButton against a FlipboardManager whose preferences are cleared before each test, so
 * it starts from a new user. setUp waits for that user's starting sections to appear. Follow and
 * unfollow both run asynchronously, so the tests idle the main looper and poll. An unfollow asks
 * for confirmation in a dialog fragment tagged "unfollow_confirmation", and the button's flipper
 * shows child 0 before a follow and child 1 after.
 */
package flipboard.gui

import android.app.Application
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The follow button follows a section into the user's table of contents and, once confirmed, unfollows it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FollowButtonTest {
    private lateinit var activity: FlipboardActivity
    private lateinit var manager: FlipboardManager

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
        // Built after the activity, from the activity's application, so the button and the test
        // share this manager.
        manager = FlipboardManager(activity.application, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // Cleared preferences make the manager start with a new user.
        manager.prefs.edit().clear().commit()
        // A new user's cover stories are added on a background thread; follows go after it.
        waitFor { manager.currentUser.sections.isNotEmpty() }
    }

    /**
     * Each section is titled with its own remote id and has the "topic" feed type.
     */
    private fun section(remoteId: String) = Section(TocSection().apply { remoteid = remoteId; title = remoteId; feedType = "topic" })

    /**
     * The button is set as the activity's content, so it is attached when clicked and can show its
     * dialog.
     */
    private fun button(section: Section) = FollowButton(activity).also {
        it.setSection(section)
        activity.setContentView(it)
    }

    /**
     * Child 0 is the follow state; child 1 is the following state.
     */
    private fun FollowButton.shownChild() = findViewById<ViewFlipper>(R.id.follow_button_flipper)!!.displayedChild

    /**
     * Polls up to 100 times, idling the main looper and sleeping 20 ms, so about two seconds. When
     * time runs out it returns quietly, and the assertions after it report the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
    }

    /**
     * Matches sections by remote id only.
     */
    private fun follows(section: Section) = manager.currentUser.sections.any { it.remoteId == section.remoteId }

    /**
     * Idles first so the dialog fragment has been shown, then presses the given button and idles
     * again so its handling runs.
     */
    private fun answerDialog(which: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("unfollow_confirmation") as DialogFragment).dialog as AlertDialog
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Two extra follows keep the table of contents big enough that unfollow is offered.
     */
    @Test
    fun followAddsTheSectionAndUnfollowRemovesItOnlyWhenConfirmed() {
        listOf("topic/dogs", "topic/birds").forEach { manager.currentUser.followSection(section(it), false, false, "test", null, null, null) }
        val cats = section("topic/cats")
        val button = button(cats)
        // Before the click the button shows the follow state.
        assertEquals(0, button.shownChild())

        // The follow completes asynchronously, so the test waits for both the user's list and the
        // button to change.
        button.findViewById<View>(R.id.follow_button_internal)!!.performClick()
        waitFor { follows(cats) && button.shownChild() == 1 }
        assertTrue(follows(cats))
        assertEquals(1, button.shownChild())

        button.findViewById<View>(R.id.following_button_internal)!!.performClick()
        // Cancelling the dialog leaves the section followed.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(follows(cats))

        button.findViewById<View>(R.id.following_button_internal)!!.performClick()
        // Confirming starts the unfollow; the button returns to child 0 once it completes.
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { !follows(cats) && button.shownChild() == 0 }
        assertFalse(follows(cats))
        assertEquals(0, button.shownChild())
    }

    /**
     * With at most two sections, pressing "following" shows no dialog and keeps the follow.
     */
    @Test
    fun unfollowIsRefusedWhileTheTableOfContentsHoldsOnlyTwoSections() {
        val cats = section("topic/cats")
        manager.currentUser.followSection(cats, false, false, "test", null, null, null)
        // Guards the premise: the cover sections plus cats are no more than two.
        assertTrue(manager.currentUser.sections.size <= 2)

        button(cats).findViewById<View>(R.id.following_button_internal)!!.performClick()
        // One idle is enough for a dialog to be shown if the button were going to show one.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("unfollow_confirmation"))
        assertTrue(follows(cats))
    }
}
