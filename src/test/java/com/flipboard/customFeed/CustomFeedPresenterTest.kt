/*
 * Drives the custom-feed builder and its tuning screen end to end under Robolectric against a
 * local replacement server, then reads back what the server stored for board-1. setUp starts the
 * server, points the app at it, builds a manager with one signed-in session, and creates an origin
 * activity. Each test asks a presenter to start a screen from that origin, takes the recorded
 * intent from the origin's shadow and launches it through AppHarness. The tests wait on the
 * screen's view model state rather than on fixed delays. Each assertion compares the server's
 * record of a board, written as title, ranking, sources and filter JSON separated by " | ".
 */
package com.flipboard.customFeed

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import app.customfeed.ui.FeedSetupStep
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.UserService
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import replacementserver.ReplacementServer
import java.net.URLEncoder

/** The custom feed builder (sources searched and an RSS feed added) and its tuning screen, opened as the program opens them, saving boards on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomFeedPresenterTest {
    /**
     * createEmptyComposeRule launches no activity of its own, so it queries the Compose content of
     * whichever activity AppHarness starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Started fresh in setUp for each test; every assertion reads boards back from it.
     */
    private lateinit var server: ReplacementServer
    /**
     * The activity the presenters start screens from; its shadow records the started intent, which
     * AppHarness then launches.
     */
    private lateinit var origin: FlipboardActivity

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        // Given the main looper's handler and thread; the second and third tests reach the manager
        // afterwards through FlipboardManager.instance, not through this local.
        val manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val user = UserSession("1004")
        // The account map key joins the service name and the user id given to UserService.
        user.accounts["flipboard:1004"] = Account(user, UserService().apply { service = "flipboard"; userid = "1004"; name = "Robin Tuner" })
        // Made current before any screen opens, so the builder and the later
        // currentUser.addSection calls act for this session.
        manager.switchUser(user)
        // setup() takes the activity through create, start and resume, so it is ready to start
        // other activities.
        origin = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // Screens are closed before the app is unpointed, which reverses the order used in setUp.
        AppHarness.closeScreens()
        AppHarness.unpointApp()
    }

    /**
     * Waits (up to [timeoutMillis]) until [condition] holds: the main looper is idled on every check, so what the
     * background work posted (the search, the add request, the save) runs; no fixed sleep.
     */
    private fun await(timeoutMillis: Long = 20_000, condition: () -> Boolean) =
            compose.waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Matches exact text; fetchSemanticsNodes returns an empty list on zero matches instead of
     * failing, so this can be polled inside await.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps a control, once it shows, through its semantics (the builder's press animations keep a touch-driven test from settling). */
    private fun tap(text: String) {
        await { shows(text) }
        // onLast picks the last match in tree order when the label appears more than once.
        compose.onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun buildsAFeedFromSearchedSourcesAndSavesItOnTheServer() {
        // The builder is not running yet: its intent waits on origin's shadow until
        // nextStartedActivity takes it.
        CustomFeedPresenter.start(origin, "test")
        val builder = AppHarness.start(shadowOf(origin).nextStartedActivity)
        // ViewModelProvider on the builder activity returns that activity's own view model
        // instance, so the waits read the screen's live state.
        val model = ViewModelProvider(builder as ComponentActivity)[CustomFeedViewModel::class.java]
        await { shows("Name your custom feed") }
        // onNode fails on more than one match, so this relies on the name field being the only
        // editable node at this step.
        compose.onNode(hasSetTextAction()).performTextInput("Science Watch")
        tap("SET")
        tap("SELECT")
        // The sources step shows the user's own sections once they are read; a search starts only after that.
        await { model.getScreen() == FeedSetupStep.AddSources && model.feedStateFlow.value == FeedState2.Empty && shows("Done") }
        compose.onNode(hasSetTextAction()).performTextInput("sci")
        tap("# SCIENCE")
        // Remote ids keep the slash percent-encoded, so the comparison uses "topic%2Fscience".
        await { model.selectedSources.value.any { it.getRemoteId() == "flipboard/topic%2Fscience" } }

        // An RSS feed by its URL: a page that is no feed shows the error, a feed is added.
        tap("Not seeing the RSS feed you want? Tap here to add one.")
        // The add-feed field appears as a second editable node, so the following steps address it
        // with onLast.
        await { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        // performTextReplacement clears whatever the field held, so the same field can be reused
        // for the second URL without tapping the prompt again.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(server.baseUrl + "/v1/static/config.json")
        tap("ADD FEED")
        // The error message repeats the exact URL that was tried, so the expected text is built
        // from the same base URL.
        await { shows("no RSS feed at ${server.baseUrl}/v1/static/config.json") }
        val feedUrl = server.baseUrl + "/v1/static/city-news.rss"
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(feedUrl)
        tap("ADD FEED")
        // The count is two: the searched topic and the RSS feed.
        await { model.selectedSources.value.size == 2 }

        tap("Done")
        // Waiting for both the Landing step and hasSources keeps Finish from being tapped before
        // the sources have reached the landing state.
        await { model.getScreen() == FeedSetupStep.Landing && model.landingStateFlow.value.hasSources }
        tap("Finish")
        // isFinishing turns true once the activity calls finish.
        await { builder.isFinishing }

        // The RSS source id is "flan/rss%2F" followed by the form-encoded feed URL, where for
        // example ":" becomes "%3A" and "/" becomes "%2F".
        val rss = "flan/rss%2F" + URLEncoder.encode(feedUrl, "UTF-8")
        // Sources are stored comma-joined in the order they were selected; no filter was set, so
        // the stored filter is an AND with an empty filters list.
        assertEquals("Science Watch | personalized | flipboard/topic%2Fscience,$rss | {\"operation\":\"AND\",\"filters\":[]}", server.board("board-1"))
    }

    @Test
    fun theRankingStepChangesHowASavedFeedIsOrderedOnTheServer() {
        // Built on the app's own API service, so boards created here land on the replacement
        // server.
        val boards = app.customfeed.ui.BoardRepository(FlipboardManager.instance.apiClient.flapSuspendService)
        // A feed with no name is refused, with the server's reason.
        val refused = kotlinx.coroutines.runBlocking {
            // Title and description are empty; the refusal comes back as an ApiResult.Error value
            // rather than an exception.
            boards.createBoard("", "", com.flipboard.networking.flap.data.BoardRanking2.personalized, listOf("flipboard/topic%2Fnews"), emptyList())
        }
        assertEquals("a board needs a title", (refused as api.ApiResult.Error).message)
        val made = kotlinx.coroutines.runBlocking {
            boards.createBoard("Morning Mix", "", com.flipboard.networking.flap.data.BoardRanking2.personalized, listOf("flipboard/topic%2Fnews"), emptyList())
        }
        // made.toString() is the assertion message, so a failed creation shows what came back.
        assertTrue(made.toString(), made is api.ApiResult.Success)
        // Its boardId matches the key the later assertions read from the server.
        val section = Section(TocSection().apply { remoteid = "flipboard/board%2Fboard-1"; title = "Morning Mix"; boardId = "board-1"; service = "flipboard" })
        // The board is one of the user's sections.
        FlipboardManager.instance.currentUser.addSection(section, false, true, "test", null, null)
        // startForSection opens the builder on this existing board instead of a new one.
        CustomFeedPresenter.startForSection(origin, section, "test")
        val builder = AppHarness.start(shadowOf(origin).nextStartedActivity)
        val model = ViewModelProvider(builder as ComponentActivity)[CustomFeedViewModel::class.java]
        await { model.isFeedBound() }
        tap("ADD")
        // The ranking's menu opens from a tap on the current ranking (a touch: its anchor has no click action).
        await { shows("Personalized") }
        compose.onAllNodesWithText("Personalized").onFirst().performClick()
        tap("Most recent")
        // BoardRanking2.age is what "Most recent" selects, and the server stores it as "age".
        await { model.getRanking() == com.flipboard.networking.flap.data.BoardRanking2.age }
        tap("Save")
        tap("Finish")
        await { builder.isFinishing }

        // Only the ranking changed; the title, the source and the empty filter are as created.
        assertEquals("Morning Mix | age | flipboard/topic%2Fnews | {\"operation\":\"AND\",\"filters\":[]}", server.board("board-1"))

        // A rename (the board's overflow "edit title") keeps the ranking and the filter.
        app.boards.BoardActions.editBoard(origin, section, true, flipboard.toolbox.usage.UsageEvent.MethodEventData.overflow_menu, "test")
        // The dialog's editText stays null until its view exists, so the wait checks the field and
        // not just the fragment.
        await { origin.supportFragmentManager.findFragmentByTag("edit_dialog")?.let { (it as dialogs.EditTextDialogFragment).editText } != null }
        val edit = origin.supportFragmentManager.findFragmentByTag("edit_dialog") as dialogs.EditTextDialogFragment
        edit.editText!!.setText("Evening Mix")
        (edit.dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The rename reaches the server asynchronously; waiting on the stored title avoids reading
        // the old record.
        await { server.board("board-1")!!.startsWith("Evening Mix") }
        assertEquals("Evening Mix | age | flipboard/topic%2Fnews | {\"operation\":\"AND\",\"filters\":[]}", server.board("board-1"))
    }

    @Test
    fun tuningMutesATopicOfAnItemInTheFeed() {
        // The board is created straight through the repository, so this test starts from a saved
        // board without going through the builder.
        val made = FlipboardManager.instance.apiClient.flapSuspendService.let { service ->
            kotlinx.coroutines.runBlocking {
                app.customfeed.ui.BoardRepository(service).createBoard("Morning Mix", "", com.flipboard.networking.flap.data.BoardRanking2.personalized,
                        listOf("flipboard/topic%2Fnews"), emptyList())
            }
        }
        assertTrue(made.toString(), made is api.ApiResult.Success)
        val section = Section(TocSection().apply { remoteid = "flipboard/board%2Fboard-1"; title = "Morning Mix"; boardId = "board-1"; service = "flipboard" })
        val item = FeedItem().apply {
            id = "news-3"; type = "post"; service = "flipboard"; title = "Markets open higher"
            // The item's single section link is a topic, and tuning shows its title as "#
            // TECHNOLOGY".
            sectionLinks = listOf(FeedSectionLink().apply { remoteid = "flipboard/topic%2Ftechnology"; title = "Technology"; type = FeedSectionLink.TYPE_TOPIC })
        }
        // The board is one of the user's sections, showing the item.
        section.items = listOf(item)
        FlipboardManager.instance.currentUser.addSection(section, false, true, "test", null, null)
        // Opens the tuning screen for this item within this board.
        CustomFeedTuningPresenter.start(origin, item, section, "test")
        val tuning = AppHarness.start(shadowOf(origin).nextStartedActivity)
        tap("# TECHNOLOGY")
        tap("Update")
        await { tuning.isFinishing }

        // Muting adds one NONE filter listing the topic's remote id inside the top-level AND,
        // while the ranking and the sources stay as created.
        assertEquals("Morning Mix | personalized | flipboard/topic%2Fnews | {\"operation\":\"AND\",\"filters\":[{\"operation\":\"NONE\",\"values\":[\"flipboard/topic%2Ftechnology\"]}]}",
                server.board("board-1"))
        assertTrue(tuning.isFinishing)
    }
}
