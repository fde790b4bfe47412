package com.flipboard.customFeed

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

/** The custom feed tuning screen, opened as the program opens them, saving boards on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomFeedPresenterTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: ReplacementServer
    private lateinit var origin: FlipboardActivity

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        val manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val user = UserSession("1004")
        user.accounts["flipboard:1004"] = Account(user, UserService().apply { service = "flipboard"; userid = "1004"; name = "Robin Tuner" })
        manager.switchUser(user)
        origin = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    private fun settle(millis: Long = 800) {
        AppHarness.settle(millis)
        compose.waitForIdle()
    }

    @Test
    fun tuningMutesATopicOfAnItemInTheFeed() {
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
            sectionLinks = listOf(FeedSectionLink().apply { remoteid = "flipboard/topic%2Ftechnology"; title = "Technology"; type = FeedSectionLink.TYPE_TOPIC })
        }
        // The board is one of the user's sections, showing the item.
        section.items = listOf(item)
        FlipboardManager.instance.currentUser.addSection(section, false, true, "test", null, null)
        CustomFeedTuningPresenter.start(origin, item, section, "test")
        val tuning = AppHarness.start(shadowOf(origin).nextStartedActivity)
        settle()
        compose.onNodeWithText("# TECHNOLOGY").performClick()
        compose.onNodeWithText("Update").performClick()
        settle(1500)

        assertEquals("Morning Mix | personalized | flipboard/topic%2Fnews | {\"operation\":\"AND\",\"filters\":[{\"operation\":\"NONE\",\"values\":[\"flipboard/topic%2Ftechnology\"]}]}",
                server.board("board-1"))
        assertTrue(tuning.isFinishing)
    }
}
