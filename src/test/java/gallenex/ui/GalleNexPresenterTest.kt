/*
 * Drives the magazine edit screen end to end against the harness server. The test signs in a user
 * with an account, loads its magazines and follows one as a Section. It then opens the edit
 * intent, types a new title and description through Compose semantics actions, presses save and
 * reads the magazine back from the server. Every step waits with AppHarness.settle because the
 * fetch, the screen and the save run asynchronously, and tearDown unpoints the app from the
 * server.
 */
package gallenex.ui

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The magazine edit screen (`PresenterType.MagazineCreateOrEdit`) changes the user's magazine on the server.
 * Driven through the screen's semantics without the Compose test rule: the screen focuses its title field from a
 * `LaunchedEffect`, which the rule's eager effect dispatcher runs before the lazy list has laid that field out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GalleNexPresenterTest {
    @After
    fun tearDown() = AppHarness.unpointApp()

    /**
     * Collects every Compose root under the activity's window and returns their merged semantics
     * nodes. This lets the test find text fields and buttons by the actions they support rather
     * than by test tags.
     */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        val roots = ArrayList<ViewRootForTest>()
        // Walks the view tree depth-first, because Compose roots can sit inside ordinary view
        // groups.
        fun walk(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        // Uses merged nodes, so a button's inner label and its click action appear as one node.
        return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    @Test
    fun editingChangesTheMagazinesTitleAndDescriptionOnTheServer() {
        val server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        val manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val user = UserSession("1002")
        // Registers an account under the key "flipboard:1002", matching the session's uid, before
        // switchUser makes the session current.
        user.accounts["flipboard:1002"] = Account(user, UserService().apply { service = "flipboard"; userid = "1002"; name = "Alex Plus" })
        manager.switchUser(user)
        // fetchMagazines returns before the server answers; settle lets it finish so the lookup
        // below can find magazine 900.
        user.fetchMagazines()
        AppHarness.settle(800)
        val magazine = user.findMagazineByRemoteId("flipboard/magazine%2F900")!!
        val section = Section(TocSection().apply { remoteid = magazine.remoteid; title = magazine.title; feedType = "magazine"; service = "flipboard" })
        // The section is added to the user before the edit screen opens with it.
        user.addSection(section, false, true, "test", null, null)

        val context = ApplicationProvider.getApplicationContext<Application>()
        val screen = AppHarness.start(GalleNexPresenter.createEditIntent(context, section, magazine, UsageEvent.MethodEventData.overflow_menu, "test"))
        AppHarness.settle(500)
        // The fields are the nodes that accept SetText: the first is the title and the last is the
        // description.
        val fields = nodes(screen).filter { SemanticsActions.SetText in it.config }
        fields.first().config[SemanticsActions.SetText].action!!(AnnotatedString("City Desk Weekly"))
        fields.last().config[SemanticsActions.SetText].action!!(AnnotatedString("The week's local news"))
        AppHarness.settle(300)
        // The top row's second button saves.
        nodes(screen).filter { SemanticsActions.OnClick in it.config }[1].config[SemanticsActions.OnClick].action!!()
        AppHarness.settle(1500)

        // The harness reports the stored magazine as its title and description joined by " | ".
        assertEquals("City Desk Weekly | The week's local news", server.magazine("flipboard/magazine%2F900"))
    }
}
