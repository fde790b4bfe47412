/*
 * Opens CommentaryPresenter's sheets against a local replacement server and a freshly switched-in
 * reader, drives the Compose UI, and reads back the comments, flags and blocks the server
 * recorded. setUp points the app at the server, clears cached feed items and switches in user
 * 1004; tearDown closes screens before unpointing the app. Some tests swap the main API address
 * through a settings override and build a new FlipboardManager so the address is picked up; each
 * restores or removes what it changed. After each action, settle runs the harness and then waits
 * for Compose to go idle.
 */
package com.flipboard.commentary

import flipboard.io.FeedItemCache
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import app.commentary.CommentNavigator
import commentary.CommentDrafts
import commentary2.EmbeddedItem
import mentionmodel.MentionTextState
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.model.UserService
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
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
import org.robolectric.shadows.ShadowToast
import replacementserver.ReplacementServer

/** An item's comments, opened as the program opens them, against the comments the replacement server holds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommentaryPresenterTest {
    /**
     * An empty rule launches no activity; the screens come from AppHarness.start.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: ReplacementServer
    private lateinit var uid: String

    private val item = FeedItem().apply {
        // An id of its own: the screen looks its item up by id in the user's stored sections first, where earlier tests
        // left the server's copy of news-1, which takes no replies. Its comments are those of news-1 (socialActivityId).
        id = "news-1-commented"; socialActivityId = "news-1"; service = "flipboard"; type = "post"; canReply = true
        title = "City council approves new river bridge"
    }
    /**
     * The section the sheet is opened from; its remote id is a topic id in percent-encoded form.
     */
    private val section = Section(TocSection().apply { remoteid = "flipboard/topic%2Fnews"; title = "News" })

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        // The new manager takes in the server address set on the line before.
        val manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // Earlier tests' saved section items would stand in for this test's item (the screen looks an item id up there first).
        FeedItemCache.clearAll()
        // A reader the server does not know yet: no name, nobody blocked.
        val user = UserSession("1004")
        // Account keyed by service and user id, so the reader counts as signed in to flipboard.
        user.accounts["flipboard:1004"] = Account(user, UserService().apply { service = "flipboard"; userid = "1004" })
        manager.switchUser(user)
        // Kept to match the author prefix the server records on new comments.
        uid = user.uid
    }

    @After
    fun tearDown() {
        // Screens close first, while the app still points at the server.
        AppHarness.closeScreens()
        AppHarness.unpointApp()
    }

    private fun settle() {
        // Harness work runs for 800 ms first, then Compose settles, so both network replies and
        // the UI updates they cause land before the next check.
        AppHarness.settle(800)
        compose.waitForIdle()
    }

    /** Opens the item's commentary sheet on [embedded]; returns the application for its strings. */
    private fun openSheet(embedded: EmbeddedItem): Application {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Started the way the app opens it, through createIntent, on the embedded page the caller
        // chose.
        AppHarness.start(CommentaryPresenter.createIntent(context, item, section, embedded, false, false, "test"))
        settle()
        return context
    }

    private fun post(text: String) {
        // The composer is the only node that takes text input.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        settle()
    }

    @Test
    fun showsPostsRepliesAndModeratesCommentsOnTheServer() {
        val context = openSheet(EmbeddedItem.COMMENTS)
        compose.onNodeWithText("Finally, a second crossing.").assertExists()
        compose.onNodeWithText("Spring sounds optimistic.").assertExists()

        // An empty comment cannot be sent.
        compose.onNodeWithContentDescription(context.getString(R.string.new_comment)).performClick()
        settle()
        // With nothing typed, the post button stays disabled.
        compose.onNodeWithText(context.getString(R.string.post_button)).assertIsNotEnabled()

        // A comment with an @mention picked from the people search.
        post("@ale")
        compose.onNodeWithText("Alex Plus").performClick()
        post("see this")
        compose.onNodeWithText(context.getString(R.string.post_button)).performClick()
        settle()
        // The server records a comment as author uid, colon, then the text, with the mention
        // written as its handle.
        assertEquals("$uid: @alex see this", server.commentsOf("news-1").last())

        // A reply goes under its comment, the composer emptied after the comment before.
        compose.onAllNodesWithText(context.getString(R.string.reply_button)).onFirst().performClick()
        settle()
        post("Agreed")
        compose.onNodeWithText(context.getString(R.string.post_button)).performClick()
        settle()
        val afterReply = server.commentsOf("news-1")
        // The reply lands at index 1, right after its parent at 0, and carries none of the
        // previous comment's text.
        assertEquals("Alex Plus: Finally, a second crossing.", afterReply[0])
        assertTrue(afterReply[1], afterReply[1].startsWith("$uid: ") && afterReply[1].endsWith("Agreed") && "see this" !in afterReply[1])

        // Report, block and delete open from a comment's menu and go through their confirmations.
        compose.onNodeWithText("Spring sounds optimistic.").performClick()
        compose.onNodeWithText(context.getString(R.string.flag_inappropriate)).performClick()
        settle()
        compose.onNodeWithText(context.getString(R.string.flag_inappropriate)).performClick()
        settle()
        // seed-c2 is the server's id for the tapped comment.
        assertEquals(listOf("seed-c2"), server.commentFlags.map { it.commentId })

        compose.onNodeWithText("Spring sounds optimistic.").performClick()
        compose.onNodeWithText(context.getString(R.string.block_user_confirm_button)).performClick()
        settle()
        compose.onNodeWithText(context.getString(R.string.block_user_confirm_button)).performClick()
        settle()
        // 1003 is the author of that comment; once the author is blocked, the comment leaves the
        // list.
        assertEquals(listOf("1003"), server.blockedBy(uid))
        compose.onNodeWithText("Spring sounds optimistic.").assertDoesNotExist()

        // The last node containing "Agreed" is taken, since that text may show more than once.
        compose.onAllNodesWithText("Agreed", substring = true).onLast().performClick()
        compose.onNodeWithText(context.getString(R.string.delete_button)).performClick()
        settle()
        // Delete from the menu, then remove in the confirmation.
        compose.onNodeWithText(context.getString(R.string.remove_button)).performClick()
        settle()
        assertTrue(server.commentsOf("news-1").none { it.endsWith("Agreed") })
    }

    @Test
    fun aCommentTheServerFlagsAsToxicShowsItsWarningOnTheNewCommentSheet() {
        // A main API that answers every call as the server answers a comment it flags as toxic.
        val toxic = """{"success":false,"errorcode":1108,"errormessage":"Please keep it civil."}""".toByteArray()
        // Port 0 lets the system pick a free port, read back later from address.port.
        val flagging = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path gets the same 200 reply with the toxic body.
            createContext("/") { it.sendResponseHeaders(200, toxic.size.toLong()); it.responseBody.use { out -> out.write(toxic) } }
            start()
        }
        try {
            PreferencesStore.getSettingsPreferences().edit().putString("pref_key_flap_base_url_override", "http://127.0.0.1:${flagging.address.port}").commit()
            val user = FlipboardManager.instance.currentUser
            // A new manager picks up the overridden address; the current user is switched into it
            // so the reader stays signed in.
            FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread).switchUser(user)
            val context = openSheet(EmbeddedItem.COMMENTS)
            compose.onNodeWithContentDescription(context.getString(R.string.new_comment)).performClick()
            settle()
            post("Nobody wants this bridge")
            compose.onNodeWithText(context.getString(R.string.post_button)).performClick()
            settle()
            // The server's errormessage text is shown as sent.
            compose.onNodeWithText("Please keep it civil.").assertExists()
        } finally {
            // stop(0) shuts the server down without waiting.
            flagging.stop(0)
            // The unsent comment stays as the item's draft: dropped once the screen is closed, for the later tests.
            AppHarness.closeScreens()
            // Saving an empty MentionTextState replaces the leftover draft for this item id.
            CommentDrafts.save(item.id, MentionTextState())
        }
    }

    @Test
    fun theLikesSheetShowsWhoLikedTheItemNotItsComments() {
        openSheet(EmbeddedItem.LIKES)
        compose.onNodeWithText("Alex Plus").assertExists()
        compose.onNodeWithText("Finally, a second crossing.").assertDoesNotExist()
    }

    @Test
    fun aLikesErrorIsShownAndThenCleared() {
        // The main API answers nothing, so the likes cannot be fetched (a manager made now uses the address).
        PreferencesStore.getSettingsPreferences().edit().putString("pref_key_flap_base_url_override", "http://127.0.0.1:1").commit()
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread).switchUser(UserSession(uid))
        val sheet = AppHarness.start(CommentaryPresenter.createIntent(ApplicationProvider.getApplicationContext(), item, section, EmbeddedItem.LIKES, false, false, "test"))
        settle()
        // The failure is reported as a toast, and the view model's error state is back to None
        // afterwards.
        assertTrue(ShadowToast.shownToastCount() > 0)
        assertEquals(CommentaryErrorState.None, ViewModelProvider(sheet as ComponentActivity)[LikesCommentaryViewModel::class.java].errorState.value)
    }

    @Test
    fun theLegacyCommentsFlagOpensTheOlderCommentsScreen() {
        // Set before opening and removed in finally, so other tests get the newer sheet.
        PreferencesStore.getSettingsPreferences().edit().putBoolean("pref_key_use_legacy_comments_sheet", true).commit()
        try {
            val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
            // With the flag on, the next started activity must be CommentsActivity.
            CommentNavigator.openComments(activity, section, item, "test", false, false, false, false)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(CommentsActivity::class.java.name, started.component?.className)
            // The item's section is one the reader does not follow: the screen still finds it, and shows the comments.
            val comments = AppHarness.start(started)
            settle()
            // The screen stays open rather than finishing, and shows a seeded comment.
            assertTrue(!comments.isFinishing)
            assertTrue(AppHarness.visibleTexts(comments).toString(), "Finally, a second crossing." in AppHarness.visibleTexts(comments))
        } finally {
            PreferencesStore.getSettingsPreferences().edit().remove("pref_key_use_legacy_comments_sheet").commit()
        }
    }

    @Test
    fun showMoreLoadsTheNextPageOfCommentsFromTheServer() {
        // 26 comments on an item: one more than a page.
        repeat(26) { n ->
            (URL("${server.baseUrl}/v1/social/reply/1003?oid=news-3&text=Comment+${n + 1}").openConnection() as HttpURLConnection)
                    .run { requestMethod = "POST"; doOutput = true; outputStream.close(); inputStream.close() }
        }
        val context = ApplicationProvider.getApplicationContext<Application>()
        // A separate item, news-3, whose comment count the waits below follow from 25 to 26.
        val news3 = FeedItem().apply { id = "news-3"; socialActivityId = "news-3"; service = "flipboard"; type = "post"; title = "Markets open higher" }
        val sheet = AppHarness.start(CommentaryPresenter.createIntent(context, news3, section, EmbeddedItem.COMMENTS, false, false, "test"))
        val model = ViewModelProvider(sheet as ComponentActivity)[CommentaryViewModel::class.java]
        // Reads the current value of the thread flow, blocking until one is there.
        fun thread() = runBlocking { model.commentThread.first() }
        // Each poll idles the main looper so loading can progress; the first page holds 25
        // comments, with hasMoreComments set.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); thread().comments.size == 25 }
        assertTrue(thread().hasMoreComments)

        val more = context.getString(R.string.show_more_overflow_title)
        // Scrolls until the show-more row is composed, since rows outside the list's view cannot
        // be clicked.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(more))
        compose.onNodeWithText(more).performClick()
        // The second page brings the 26th comment, after which hasMoreComments is false.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); thread().comments.size == 26 }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Comment 26"))
        assertEquals(false, thread().hasMoreComments)
    }
}
