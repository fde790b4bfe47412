package gallenex.ui

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.model.TocSection
import flipboard.model.UserService
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The magazine edit screen (`PresenterType.MagazineCreateOrEdit`) changes the user's magazine on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GalleNexPresenterTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun editingChangesTheMagazinesTitleAndDescriptionOnTheServer() {
        val server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        val manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val user = UserSession("1001")
        user.accounts["flipboard:1001"] = Account(user, UserService().apply { service = "flipboard"; userid = "1001"; name = "Sam Reader" })
        manager.switchUser(user)
        user.fetchMagazines()
        AppHarness.settle(800)
        val magazine = user.findMagazineByRemoteId("flipboard/magazine%2F900")!!
        val section = Section(TocSection().apply { remoteid = magazine.remoteid; title = magazine.title; feedType = "magazine"; service = "flipboard" })
        user.addSection(section, false, true, "test", null, null)

        val context = ApplicationProvider.getApplicationContext<Application>()
        AppHarness.start(GalleNexPresenter.createEditIntent(context, section, magazine, UsageEvent.MethodEventData.overflow_menu, "test"))
        AppHarness.settle(500)
        compose.waitForIdle()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("City Desk Weekly")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("The week's local news")
        // The top row's second button saves.
        compose.onAllNodes(hasClickAction())[1].performClick()
        AppHarness.settle(1500)

        assertEquals("City Desk Weekly | The week's local news", server.magazine("flipboard/magazine%2F900"))
    }
}
