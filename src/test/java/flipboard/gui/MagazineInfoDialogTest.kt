/*
 * Shows MagazineInfoDialog for a built-in magazine section inside a Robolectric activity and
 * inspects its Compose content. The magazine has a fixed title, description, owner name and
 * contributor list; its owner id decides whether the current user sees visitor or owner actions.
 * One test recreates the activity to check that the dialog keeps its section. One accepts a stored
 * invite as a signed-in user. One removes a contributor through a confirmation and polls a
 * ReplacementServer until it records the removal.
 */
package flipboard.gui

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import flipboard.boxer.AppHarness
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.acceptInvite
import flipboard.model.Commentary
import flipboard.model.Invite
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import invite.InviteRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The magazine info screen of a section: the magazine's title, description, owner and contributors, and the actions the user has on it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MagazineInfoDialogTest {
    /**
     * An empty rule starts no activity of its own; it finds the composition inside the dialog the
     * activity shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Kept so a test can recreate the activity and tearDown can destroy it.
     */
    private lateinit var controller: ActivityController<FlipboardActivity>
    private lateinit var activity: FlipboardActivity
    private lateinit var manager: FlipboardManager

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }
        activity = controller.get()
        // The manager uses the main looper, so its work runs when tests idle it.
        manager = FlipboardManager(activity.application, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    /** The screen goes away with its test: a composition left running would keep later Compose tests from settling. */
    @After
    fun tearDown() {
        // Walks the activity through pause, stop and destroy in order, which dismisses the dialog
        // and ends its composition.
        controller.pause().stop().destroy()
        // Lets the destroy callbacks queued on the main looper run before the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The magazine's remote id carries an "auth/" prefix and target "777"; contributor "42" is
     * named Bob Helper, and any other id is named "User <id>".
     */
    private fun magazine(ownerId: String, contributorIds: List<String> = listOf("42")) = Section(TocSection().apply {
        remoteid = "auth/flipboard/magazine%2F777"
        feedType = "magazine"
        title = "Garden Notes"
        description = "What grows where"
        userid = ownerId
    }).apply {
        meta.magazineTarget = "777"
        meta.authorDisplayName = "Ann Owner"
        contributors = contributorIds.map { id -> Commentary().apply { userid = id; authorDisplayName = if (id == "42") "Bob Helper" else "User $id" } }
    }

    /**
     * Idles the looper so the fragment transaction commits, then waits for Compose to finish its
     * first frame.
     */
    private fun show(section: Section) {
        MagazineInfoDialog.newInstance(section).show(activity.supportFragmentManager, "Magazine Info")
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * An owner id of 999 is not the current user, so the visitor actions are shown.
     */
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

    /**
     * Recreating the activity restores the dialog fragment, which must still have its section.
     */
    @Test
    fun theDialogKeepsItsMagazineWhenTheActivityIsRecreated() {
        show(magazine(ownerId = "999"))
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()

        compose.onNodeWithText("Garden Notes").assertExists()
        compose.onNodeWithText("Bob Helper").assertExists()
    }

    /**
     * When the owner id equals the current user's uid, the dialog treats the user as the owner.
     */
    @Test
    fun theOwnerGetsEditAndDeleteInsteadOfFollow() {
        show(magazine(ownerId = manager.currentUser.uid))

        compose.onNodeWithText("Edit").assertExists()
        compose.onNodeWithText("Delete").assertExists()
        compose.onNodeWithText("Follow").assertDoesNotExist()
    }

    /**
     * The invite is stored under the section's remote id before acceptInvite looks for it.
     */
    @Test
    fun aSignedInUserWhoAcceptsAnInviteStaysSignedIn() {
        AppHarness.signIn("sam")
        val uid = FlipboardManager.instance.currentUser.uid
        val section = magazine(ownerId = "999")
        InviteRepository.instance.saveInvite(section.remoteId, Invite().apply { magazineTarget = "777"; inviteToken = "join-777" })
        var accepted = false
        acceptInvite(activity, section, section.remoteId) { accepted = true }
        // Waits until the accept request has finished and the callback has run.
        AppHarness.settle()

        assertTrue(accepted)
        // The same uid afterwards shows the user was not replaced.
        assertEquals(uid, FlipboardManager.instance.currentUser.uid)
        AppHarness.signOut()
    }

    /**
     * Only the owner can edit contributors, so the owner is the current user.
     */
    @Test
    fun theOwnerRemovesAContributorOnlyOnceTheConfirmationIsAccepted() {
        val server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        show(magazine(ownerId = manager.currentUser.uid, contributorIds = listOf("1001", "1002")))
        compose.onNodeWithText("Edit contributors").performClick()
        // Scrolls the list until the last contributor is composed, so the Remove button of each
        // row exists.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("User 1002"))

        // The first Remove belongs to User 1001, the first row.
        compose.onAllNodesWithText("Remove")[0].performClick()
        compose.onNodeWithText("Remove User 1001 from the contributors of this magazine?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Remove User 1001 from the contributors of this magazine?").assertDoesNotExist()
        // The server keys contributors by the remote id without its "auth/" prefix; after Cancel
        // both remain.
        assertEquals(listOf("1001", "1002"), server.contributorsOf("flipboard/magazine%2F777"))

        compose.onAllNodesWithText("Remove")[0].performClick()
        // The dialog's confirm button is told apart from the rows' Remove buttons by having a
        // dialog as an ancestor.
        compose.onNode(hasText("Remove") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // The removal reaches the server asynchronously; poll up to 100 times at 20 ms before the
        // final check.
        for (i in 0 until 100) {
            if (server.contributorsOf("flipboard/magazine%2F777") == listOf("1002")) break
            Thread.sleep(20)
        }
        assertEquals(listOf("1002"), server.contributorsOf("flipboard/magazine%2F777"))
    }
}
