/*
 * Renders a community group's header and its join button in one activity against a local test
 * server, then drives the join flow from start to end. setUp starts the server, points the app at
 * it and constructs the FlipboardManager; tearDown unpoints the app. The test checks the visible
 * texts before joining, then clicks the button, fills the sheet the click opens and submits it. It
 * then checks both the server's group membership for the user and the button's label.
 */
package app.community

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.FLEditText
import flipboard.model.TocSection
import flipboard.model.UserService
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import replacementserver.ReplacementServer

/** A community group's header and join button: joining through the button's sheet joins the group on the server and the button turns to "Joined". */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommunityJoinButtonTest {
    /**
     * Kept so the test can ask the server which groups the user joined.
     */
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun joiningThroughTheSheetJoinsTheGroupOnTheServerAndShowsJoined() {
        val user = FlipboardManager.instance.currentUser
        // Registers a "flipboard" service account for the current user, keyed by the service name
        // and uid, with the user's own uid as its userid.
        user.accounts["flipboard:${user.uid}"] = Account(user, UserService().apply { service = "flipboard"; userid = user.uid })
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            // The theme is set before setup so the inflated views get the app theme.
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
        val group = Section(TocSection().apply { remoteid = "flipboard/magazine%2F777"; feedType = "magazine"; title = "Weekend Reads" })
        // The join target "777" is what the server must record; the expected groupsOf result below
        // is the same id.
        group.meta.joinTarget = "777"
        group.meta.authorDescription = "Essays for slow weekends"
        val header = GroupHeaderView(activity).apply { bindSection(group) }
        val joinButton = CommunityJoinButton(activity, group, "test")
        activity.setContentView(android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // The header gets a height of 600 pixels so that its texts are laid out and counted as
            // visible.
            addView(header, 0, 600)
            addView(joinButton.button)
        })
        AppHarness.settle(300)
        // Order matters: header title, then description, then the button's label.
        assertEquals(listOf("Weekend Reads", "Essays for slow weekends", "Join group"), AppHarness.visibleTexts(activity))

        joinButton.button.performClick()
        AppHarness.settle(500)
        // The sheet is taken as the last dialog shown, so nothing else may open a dialog between
        // the click and this line.
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<FLEditText>(R.id.community_group_join_full_name)!!.setText("Ann Reader")
        sheet.findViewById<FLEditText>(R.id.community_group_join_bio)!!.setText("Reads on weekends")
        sheet.findViewById<android.view.View>(R.id.community_group_join_button)!!.performClick()
        // A long settle lets the join request reach the server and the button update.
        AppHarness.settle(3000)

        // The server recorded exactly one group for the user: the join target.
        assertEquals(listOf("777"), server.groupsOf(user.uid))
        assertEquals("Joined", joinButton.button.text.toString())
    }
}
