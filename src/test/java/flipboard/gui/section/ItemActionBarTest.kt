/*
 * Opens the travel topic on a large tablet screen, finds the first AudioView card, and drives its
 * core actions bar by calling its click callback directly. Like and a second like must toggle the
 * server's like record for the current user, along with the bar's count and its selected state.
 * Share must start a chooser, and comment must start ComposeBridgeActivity. The server is kept in
 * a field so its like records can be read.
 */
package flipboard.gui.section

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.section.item.AudioView
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import replacementserver.ReplacementServer

/** The item action bar of a tablet page's card: like and unlike on the server (the count follows), share, comments. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "sw720dp")
class ItemActionBarTest {
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    /**
     * A depth-first search that tests each view before its children and returns the first match in
     * pre-order, or null when nothing matches.
     */
    private fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    @Test
    fun theBarLikesAndUnlikesOnTheServerSharesAndOpensComments() {
        val link = ValidSectionLink("flipboard/topic%2Ftravel", feedType = "topic", title = "Travel")
        val intent = SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing")
        val controller = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
        val activity = controller.get()
        AppHarness.settle()
        // Casting a null result throws, so a page with no AudioView fails here.
        val card = find(activity.window.decorView) { it is AudioView } as AudioView
        val bar = card.findViewById<CoreActionsBar>(R.id.item_action_bar_core_actions_bar)!!
        // No user is switched in this test, so this is whichever user the manager starts with; the
        // same uid is checked on the server.
        val uid = FlipboardManager.instance.currentUser.uid

        // The action is invoked through the bar's callback rather than a tap, so no layout or
        // touch handling is involved.
        bar.onCoreActionClick!!(SocialActionType.LIKE, false)
        AppHarness.settle()
        assertTrue(server.isLiked(uid, "travel-audio-1"))
        // After one like, the count is 1 and the like state is selected.
        assertEquals(1, bar.coreActionStates.like.count)
        assertTrue(bar.coreActionStates.like.isSelected)

        // The same action again removes the like, and the count falls back to 0.
        bar.onCoreActionClick!!(SocialActionType.LIKE, false)
        AppHarness.settle()
        assertFalse(server.isLiked(uid, "travel-audio-1"))
        assertEquals(0, bar.coreActionStates.like.count)

        bar.onCoreActionClick!!(SocialActionType.SHARE, false)
        AppHarness.settle()
        // nextStartedActivity takes the intent off the shadow's queue, so the comment check below
        // sees only the next start.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        bar.onCoreActionClick!!(SocialActionType.COMMENT, false)
        AppHarness.settle()
        assertEquals(ComposeBridgeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The activity is torn down and the looper idled, so no posted work outlives the test.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
