/*
 * Runs main-API features end to end. Each test signs a user in on the local test server through
 * AppHarness and drives the app's own screens, dialogs or helpers. It then lets work finish with
 * settle and checks the server's state, what the app shows, or both. Screens are hosted in an
 * AboutActivity started by host(), and dialog contents are read by walking the latest dialog's
 * view tree. tearDown signs out after every test so the next one starts with no user.
 */
package flipboard.service

import ads.UserCommsManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.boards.BoardActions
import app.boards.showDeleteMagazineDialog
import app.community.GroupContributorsView
import flipboard.activities.AboutActivity
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.boxer.AppHarness
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.ItemOverflowMenu
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/** The main-API calls of issue 34, each through the app's code that makes it, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainApiJobsTest {
    @After
    fun tearDown() = AppHarness.signOut()

    /**
     * A getter, so each use builds a fresh Section for the news topic instead of sharing one
     * between tests.
     */
    private val news get() = Section(TocSection().apply { remoteid = "flipboard/topic%2Fnews"; feedType = "topic"; title = "News" })

    /**
     * Walks the view tree depth first and keeps the text of every TextView that is shown. A view
     * that is not shown drops its whole subtree, so hidden parts of a dialog never appear in the
     * result.
     */
    private fun texts(v: android.view.View): List<String> = if (!v.isShown) emptyList() else
        listOfNotNull((v as? android.widget.TextView)?.text?.toString()) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Starts an AboutActivity and uses it as the FlipboardActivity that dialogs, sheets and
     * sections need as their host.
     */
    private fun host() = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java)) as FlipboardActivity

    @Test
    fun theFullScreenEducationComesFromTheServerAndShowsItsPage() {
        AppHarness.signIn("sam")
        // The education for this key comes from the server. showUserComm only starts
        // EduFullScreenActivity, so the intent it recorded is started here to read the page's
        // texts.
        UserCommsManager.showUserComm(host(), "launch_group_magazines")
        AppHarness.settle()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(EduFullScreenActivity::class.java.name, next.component?.className)
        val texts = AppHarness.visibleTexts(AppHarness.start(next))
        assertTrue(texts.toString(), texts.containsAll(listOf("Make a magazine with friends", "Invite others to flip into a group magazine.", "Get started")))
    }

    @Test
    fun aOnePageEducationWithNoPictureShowsItsPage() {
        // only the group magazines education has pictures of its own to fall back on
        AppHarness.signIn("sam")
        // A single page whose picture fields are all null must still show its title, its text and
        // the button label.
        EduFullScreenActivity.start(host(), "welcome_back", listOf(flipboard.model.UserCommsPage("welcome_back", "Welcome back", "Pick up where you left off.", null, null, null)),
                emptyList(), "Continue", true)
        val texts = AppHarness.visibleTexts(AppHarness.start(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity))
        assertTrue(texts.toString(), texts.containsAll(listOf("Welcome back", "Pick up where you left off.", "Continue")))
    }

    @Test
    fun theUnreadCountIsTheServersNotificationsByOthersSinceTheLastRead() {
        // Both notifications are addressed to alex (one by sam); sam has none of his own.
        AppHarness.signIn("alex")
        // The count comes from the server's notifications for the signed-in user. After signing
        // out and in as the other account, the count drops to 0 rather than keeping the first
        // user's 2.
        FlipboardManager.instance.currentUser.refreshUnreadCount()
        AppHarness.settle()
        assertEquals(2, FlipboardManager.instance.currentUser.unreadNotificationCount)
        AppHarness.signOut()
        AppHarness.signIn("sam")
        FlipboardManager.instance.currentUser.refreshUnreadCount()
        AppHarness.settle()
        assertEquals(0, FlipboardManager.instance.currentUser.unreadNotificationCount)
    }

    @Test
    fun unfollowingAnAuthorTakesTheUserOffTheAuthorsFollowers() {
        val server = AppHarness.signIn("sam")
        val author = Section(TocSection().apply { remoteid = "flipboard/user%2F1414"; feedType = "profile"; title = "Harbour Writer"; userid = "1414" })
        // Unfollowing a profile section updates the author's followers on the server, leaving only
        // 1002.
        FlipboardManager.instance.currentUser.unfollowSection(author, false, "test", null, null, null)
        AppHarness.settle()
        assertEquals(listOf("1002"), server.followersOf("1414"))
    }

    @Test
    fun deletingAMagazineTakesItOffTheServerAndTheUsersMagazines() {
        val server = AppHarness.signIn("alex")
        val activity = host()
        val magazine = Section(TocSection().apply { remoteid = "flipboard/magazine%2F801"; feedType = "magazine"; title = "Alex's Picks" })
        // The dialog is shown under the tag delete_magazine_dialog. The magazine is deleted only
        // once its positive button is clicked, which the next statement does.
        showDeleteMagazineDialog(activity, magazine, UsageEvent.MethodEventData.overflow_menu, "test", "801")
        AppHarness.settle(200)
        ((activity.supportFragmentManager.findFragmentByTag("delete_magazine_dialog") as DialogFragment).dialog as AlertDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.settle()
        assertFalse(server.magazinesOf("1002").contains("flipboard/magazine%2F801"))
        // The local user's magazine list is updated as well, so a lookup by target 801 returns
        // null.
        assertEquals(null, FlipboardManager.instance.currentUser.findMagazineByTarget("801"))
    }

    @Test
    fun deletingACustomFeedTakesItOffTheServer() {
        val server = AppHarness.signIn("sam")
        // The board is made directly through the network client, so the test has a real board id
        // on the server to delete.
        val board = FlipboardManager.instance.flapClient.flapNetwork.createBagBoard("Mine", "", listOf("flipboard/topic%2Fnews")).blockingFirst().results.single()
        val activity = host()
        BoardActions.confirmDeleteSection(Section(board), activity, board.boardId, UsageEvent.MethodEventData.overflow_menu, "test")
        AppHarness.settle(200)
        ((activity.supportFragmentManager.findFragmentByTag("delete_board") as DialogFragment).dialog as AlertDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.settle()
        assertEquals(null, server.board(board.boardId))
        // The next board gets an id of its own: the app's section of the deleted board does not point at it.
        val next = FlipboardManager.instance.flapClient.flapNetwork.createBagBoard("Next", "", listOf("flipboard/topic%2Fnews")).blockingFirst().results.single()
        assertTrue(next.boardId, next.boardId != board.boardId)
    }

    @Test
    fun aCommentVoteCountsOnTheServer() {
        val server = AppHarness.signIn("sam")
        var voted = false
        // The last lambda is the success callback. It must run, and the server must count exactly
        // one vote on the comment.
        SocialHelper.voteOnComment(Commentary().apply { id = "seed-c2" }, host(), Commentary.CommentVote.UP, {}, { voted = true })
        AppHarness.settle()
        assertTrue(voted)
        assertEquals(1, server.votesOn("seed-c2"))
    }

    @Test
    fun signingInToAServiceWithItsNameAndPasswordConnectsIt() {
        AppHarness.signIn("sam")
        // The service name goes in as an intent extra. Filling the email and password fields and
        // clicking submit should connect the account and close the screen.
        val screen = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), ServiceLoginActivity::class.java).putExtra("service", "tumblr"))
        val root = screen.window.decorView
        root.requireViewById<EditText>(flipboard.core.R.id.account_login_email).setText("samtumbles")
        root.requireViewById<EditText>(flipboard.core.R.id.account_login_password).setText("tumblr-secret")
        root.requireViewById<android.view.View>(flipboard.core.R.id.account_login_submit).performClick()
        AppHarness.settle()
        assertTrue(FlipboardManager.instance.currentUser.hasAccountForService("tumblr"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theContentGuideOfATopicBoardListsItsRelatedSections() {
        AppHarness.signIn("sam")
        // A board made from a topic, as the home's board creator makes it: its content guide is its root topic's.
        val board = Section(FlipboardManager.instance.flapClient.network.createBoard("News", "flipboard/topic%2Fnews", listOf("flipboard/topic%2Fnews")).blockingFirst().results.single())
        // The switcher opens as a dialog, and its texts must include the related sections of the
        // board's root topic.
        FastSectionSwitcher(host(), board).show()
        AppHarness.settle()
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Technology", "Science", "City Desk")))
    }

    @Test
    fun theTitleOfAUsersBoardOpensTheSwitcherWithItsDescriptionAndSources() {
        AppHarness.signIn("sam")
        // A board the user made, one of the user's sections; its page opened as the app opens it, its title tapped.
        val board = Section(FlipboardManager.instance.flapClient.flapNetwork.createBagBoard("Mine", "What I read at lunch", listOf("flipboard/topic%2Fnews")).blockingFirst().results.single())
        // Adding the board to the user's sections lets its page treat it as the user's own.
        // Tapping the title then opens the switcher with the description, the Add sources row and
        // the board's source.
        FlipboardManager.instance.currentUser.addSection(board, false, true, "test", null, null)
        val page = AppHarness.start(SectionLinkHandler.fromSection(board).createIntent(RuntimeEnvironment.getApplication(), "test"))
        AppHarness.settle()
        page.findViewById<android.view.View>(flipboard.core.R.id.package_action_bar_title)!!.performClick()
        AppHarness.settle()
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("What I read at lunch", "Add sources", "News")))
    }

    @Test
    fun aMagazinesSwitcherListsItsSidebarOnceAfterTheMagazineRefreshes() {
        AppHarness.signIn("sam")
        val magazine = Section(TocSection().apply { remoteid = "flipboard/magazine%2F777"; feedType = "magazine"; title = "Weekend Reads" })
        // A sidebar group of the magazine's feed, as the server sends it.
        magazine.addSidebarItem(FeedItem().apply { type = "sidebar"; groupId = "more"; title = "More to read"; items = listOf(FeedItem().apply { remoteid = "flipboard/topic%2Fnews"; title = "News" }) })
        FastSectionSwitcher(host(), magazine).show()
        AppHarness.settle()
        // The row count is read before and after a refresh of the magazine. An equal count means
        // the refresh did not list the sidebar group a second time.
        val rows = AppHarness.find(ShadowDialog.getLatestDialog().window!!.decorView, androidx.recyclerview.widget.RecyclerView::class.java)!!.adapter!!
        val shown = rows.itemCount
        FeedRefresher.refresh(magazine, false, false)
        AppHarness.settle()
        assertEquals(shown, rows.itemCount)
    }

    @Test
    fun theBoardCustomizerOffersTheTopicsRelatedToTheSection() {
        AppHarness.signIn("sam")
        val activity = host()
        // Only related topics are offered. City Desk, which the content guide test does list, must
        // be absent here.
        BoardCustomizePresenter.show(activity, news, UsageEvent.MethodEventData.personalize, "test")
        AppHarness.settle()
        val shown = AppHarness.visibleTexts(activity)
        assertTrue(shown.toString(), shown.containsAll(listOf("Technology", "Science")) && "City Desk" !in shown)
    }

    @Test
    fun doneTappedTwiceOnTheBoardCustomizerMakesOneBoard() {
        val server = AppHarness.signIn("sam")
        val activity = host()
        BoardCustomizePresenter.show(activity, FlipboardManager.instance.currentUser.getSectionById("flipboard/topic%2Fnews")!!, UsageEvent.MethodEventData.personalize, "test")
        AppHarness.settle()
        val done = activity.findViewById<android.view.View>(flipboard.core.R.id.board_customize_done)!!
        // Two quick taps on done must create just one board: the server ends with board-1 and no
        // board-2.
        done.performClick()
        done.performClick()
        AppHarness.settle()
        assertTrue(server.board("board-1") != null)
        assertEquals(null, server.board("board-2"))
    }

    @Test
    fun theGroupSheetListsItsMembersAndItsContributors() {
        AppHarness.signIn("sam")
        val activity = host()
        val group = Section(TocSection().apply { remoteid = "flipboard/magazine%2F777"; feedType = "magazine"; title = "Weekend Reads" })
        group.meta.joinTarget = "777"
        activity.setContentView(GroupContributorsView(activity, group).view)
        // The sheet fills in after settle, and only then are the member and contributor names read
        // from the activity.
        AppHarness.settle()
        val shown = AppHarness.visibleTexts(activity)
        assertTrue(shown.toString(), shown.containsAll(listOf("Harbour Writer", "Sam Reader", "Alex Plus")))
    }

    @Test
    fun lessLikeThisKeepsTheItemsPageAmongTheUsersNegativePreferences() {
        val server = AppHarness.signIn("sam")
        val page = server.baseUrl + "/article/news-1"
        val item = FeedItem().apply { id = "news-1"; type = "post"; sourceURL = page; sourceDomain = "localpost.example" }
        // Less like this opens a bottom sheet. Its done button stores the item's page URL,
        // prefixed with url:, among the user's negative preferences on the server.
        ItemOverflowMenu.showLessLikeThis(host(), item, news, null, "test")
        // The longer settle gives the sheet time to appear before its done button is looked up in
        // the latest dialog.
        AppHarness.settle(300)
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(flipboard.core.R.id.bottom_sheet_done_button)!!.performClick()
        AppHarness.settle()
        assertEquals(listOf("url:$page"), server.negativePreferencesOf("1001"))
    }
}
