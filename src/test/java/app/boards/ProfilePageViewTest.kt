/*
 * Drives the profile page view inside a started activity against the test server, signing the
 * fixture user in before each test and out after it. Each test builds a ProfilePageView, sets it
 * as the host's content and calls onEnter. It then alternates AppHarness.settle with a fixed-size
 * measure and layout, so that posted loads land and the grid actually binds its tiles. The tiles
 * helper reads titles back from the laid-out grid, so assertions check what is on screen rather
 * than a model. Clicks are checked through the shadow activity's queue of started intents.
 */
package app.boards

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import dialogs.EditTextDialogFragment
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.MagazineTileView
import flipboard.history.ViewHistoryActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The profile page (issue 12) of the user "alex" of the server data: his magazines, then settings and history. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ProfilePageViewTest {
    /**
     * The handle signIn returns; the sign-out test clears and reads its request log.
     */
    private lateinit var server: replacementserver.ReplacementServer

    @Before
    fun setUp() {
        // Runs before every test, so each one starts signed in; tearDown signs out, so a test that
        // logs out by itself still ends in the same state.
        server = AppHarness.signIn("alex")
    }

    @After
    fun tearDown() = AppHarness.signOut()

    /**
     * Gives the view an exact 1080 by 4000 pixel size and lays it out at the origin. Without a
     * measure and layout pass the RecyclerView creates no child views, so tiles would return an
     * empty list.
     */
    private fun View.lay() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }

    @Test
    fun thePageShowsTheUsersMagazinesAndOpensSettingsAndHistory() {
        // The started activity serves as the page's context and as the source of the started
        // intents checked below.
        val host = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java))
        val page = ProfilePageView(host)
        host.setContentView(page)
        page.onEnter(null, "test")
        // In two rounds, the first settle lets the profile load post its results and the layout
        // binds them. The second round covers work that the first binding schedules.
        repeat(2) { AppHarness.settle(); page.lay() }

        assertEquals("Alex Plus", page.requireViewById<TextView>(R.id.profile_header_name).text.toString())
        // The list must match the grid's child order exactly, not just its contents.
        assertEquals(listOf("City Desk", "Alex's Picks", "Garden Notes", "Weekend Reads"), tiles(page))
        val bar = page.requireViewById<android.view.ViewGroup>(R.id.profile_header_metric_bar)
        // Only VISIBLE children count, so metrics the bar hides are left out of the expected list.
        val labels = (0 until bar.childCount).map { bar.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
            .map { it.requireViewById<TextView>(R.id.metric_name).text.toString() }
        assertEquals(listOf("Flips", "Likes", "Magazines", "Storyboards"), labels)

        page.requireViewById<View>(R.id.profile_page_header_settings).performClick()
        // nextStartedActivity takes the intent off the queue, so the check after the history click
        // sees only the intent started by that click.
        assertEquals(FLPreferenceActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
        page.requireViewById<View>(R.id.profile_page_header_history).performClick()
        assertEquals(ViewHistoryActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
    }

    /** The titles of the tiles the profile's grid shows. */
    private fun tiles(page: ProfilePageView): List<String> {
        // The grid is taken as the flipper's first child; the cast fails if another view comes
        // first.
        val grid = page.requireViewById<ViewFlipper>(R.id.profile_page_content_container).getChildAt(0) as RecyclerView
        // Children that are not tiles map to null and are dropped. Only attached children are
        // read, so tiles beyond the laid-out height would be missed.
        return (0 until grid.childCount).mapNotNull { (grid.getChildAt(it) as? MagazineTileView)?.titleTextView?.text?.toString() }
    }

    @Test
    fun aCustomFeedRenamedOrDeletedFromItsTileChangesTheOpenProfile() {
        // Creates a custom board on the server before the page opens, so its tile is part of the
        // first load. blockingFirst waits for the response, and single() fails unless exactly one
        // result comes back.
        val board = FlipboardManager.instance.flapClient.flapNetwork.createBagBoard("Harbour Mix", "", listOf("flipboard/topic%2Fnews")).blockingFirst().results.single()
        val host = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java)) as FlipboardActivity
        val page = ProfilePageView(host)
        host.setContentView(page)
        page.onEnter(null, "test")
        repeat(2) { AppHarness.settle(); page.lay() }
        // The current titles are the failure message, so a mismatch shows what the grid held.
        assertTrue(tiles(page).toString(), "Harbour Mix" in tiles(page))

        // The tile's Edit details: a new title.
        val section = Section(board).apply { tocSection.feedType = "board" }
        // Runs the same edit action the tile's overflow menu uses, tagged with the overflow_menu
        // method and the "profile" source.
        BoardActions.editBoard(host, section, true, UsageEvent.MethodEventData.overflow_menu, "profile")
        AppHarness.settle()
        // The dialog is looked up by its fragment tag only after settling, because showing a
        // DialogFragment is posted rather than immediate.
        val edit = host.supportFragmentManager.findFragmentByTag("edit_dialog") as EditTextDialogFragment
        edit.editText!!.setText("Quay Mix")
        (edit.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Two settle and layout rounds let the rename reach the server and the page rebind its
        // grid.
        repeat(2) { AppHarness.settle(); page.lay() }
        assertTrue(tiles(page).toString(), "Quay Mix" in tiles(page) && "Harbour Mix" !in tiles(page))

        // The tile's Delete.
        BoardActions.confirmDeleteSection(section, host, board.boardId, UsageEvent.MethodEventData.overflow_menu, "profile")
        // Settles with an argument of 200 before the confirmation fragment is looked up by tag;
        // the cast fails if it is not shown by then.
        AppHarness.settle(200)
        ((host.supportFragmentManager.findFragmentByTag("delete_board") as DialogFragment).dialog as AlertDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        repeat(2) { AppHarness.settle(); page.lay() }
        // After the delete the grid is back to exactly the four magazines the first test sees, so
        // the board's tile is gone.
        assertEquals(listOf("City Desk", "Alex's Picks", "Garden Notes", "Weekend Reads"), tiles(page))
    }

    @Test
    fun aSignedOutUserIsOfferedToSignUpInsteadOfSharing() {
        // Clearing the log first means the check below can only match a request made by this
        // logout.
        server.requestLog.clear()
        FlipboardManager.instance.logout()
        AppHarness.settle()
        // The server is told of the sign-out.
        assertTrue(server.requestLog.toString(), server.requestLog.any { it.startsWith("POST /v1/flipboard/logout/") })
        val host = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java))
        val page = ProfilePageView(host)
        host.setContentView(page)

        // This check runs right after construction, with no onEnter and no settle, so the share
        // button must already be hidden at that point.
        assertEquals(View.GONE, page.requireViewById<View>(R.id.profile_page_header_share_profile).visibility)
        page.requireViewById<View>(R.id.profile_anonymous_signup_button).performClick()
        // For a signed-out user the sign-up button starts the login activity.
        assertEquals(AccountLoginActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
    }
}
