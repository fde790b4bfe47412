/*
 * Checks the notifications inbox and the unread dot against the harness server for user 1002.
 * setUp points the app at a fresh server and signs that user in, and tearDown unpoints it. Each
 * test builds its activity with Robolectric and applies the app theme before setup. Each one
 * finishes by pausing, stopping and destroying the activity and then idling the main looper.
 */
package notification

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The notifications inbox: it lists the user's notifications from the server, and a tap opens what one points to. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationsViewTest {

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        // The new manager becomes the instance that the screens read through
        // FlipboardManager.instance.
        val manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        manager.switchUser(UserSession("1002"))
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    /**
     * Gathers the text of every TextView under v, depth-first; the tests use it to tell one
     * RecyclerView row from another.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aSignedInUsersUnreadNotificationsPutTheDotOnTheHomesNotificationsTab() {
        // The sign-in (setUp) asked the server for the count; the home opened afterwards shows it.
        AppHarness.settle()
        FlipboardManager.instance.markFirstLaunchDone()
        val controller = Robolectric.buildActivity(HomeCarouselActivity::class.java).also {
            // The theme is set before setup creates the views, because the views read its
            // attributes.
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }
        val tabs = controller.get().findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)!!
        // Child index 3, the fourth bottom tab, holds the dot that must be visible.
        assertEquals(View.VISIBLE, tabs.getChildAt(3).findViewById<View>(R.id.bottom_nav_view_dot)!!.visibility)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsTheNotificationsAndATapOnAFollowOpensTheMagazine() {
        val controller = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }
        val activity = controller.get()
        val inbox = NotificationsView(activity)
        activity.setContentView(inbox.view)
        // Triggers the inbox's load as navigating onto it would; settle then waits for the server
        // reply and the list layout.
        inbox.onNavigationEvent(null, null)
        AppHarness.settle(3000)

        val texts = AppHarness.visibleTexts(activity)
        // The texts are passed as the failure message, so a miss shows what was on screen.
        assertTrue(texts.toString(), texts.any { it.startsWith("Ann Reader followed your magazine Weekend Reads") })
        assertTrue(texts.toString(), texts.any { it.startsWith("Bob Helper liked City council approves new river bridge") })

        val list = activity.findViewById<RecyclerView>(R.id.notifications_list)!!
        // Finds the laid-out row whose texts include the follow notification, locating it by its
        // text rather than by its position.
        val followRow = (0 until list.childCount).map { list.getChildAt(it) }
                .first { row -> texts(row).any { it.startsWith("Ann Reader followed") } }
        followRow.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        // A tap on a follow opens SectionActivity with the followed magazine's section id.
        assertEquals("flipboard.activities.SectionActivity", opened.component?.className)
        assertEquals("flipboard/magazine%2F777", opened.getStringExtra("extra_section_id"))
        // The screen ends as the host ends it: a live one would be recreated by a later test's theme change,
        // with the row's re-layout (the tap rebinds it) still pending on a message queue since reset.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aRowRecycledFromOneWithoutAnImageShowsTheImageOfItsNextNotification() {
        val controller = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }
        val adapter = NotificationAdapter(controller.get())
        // Only the second item has a content image.
        val withImage = FeedItem().apply { contentImage = Image().apply { smallURL = "http://127.0.0.1:9/river.jpg" } }
        adapter.updateItems(null, listOf(FeedItem(), withImage).map { NotificationListItem.createItem(it) })
        // One holder is bound to both positions, as a RecyclerView reuses a row: position 0 has no
        // image and position 1 has one.
        val holder = adapter.createViewHolder(android.widget.FrameLayout(controller.get()), adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 1)
        // The image view must be visible for the second item, even though the same holder first
        // bound an item without an image.
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.row_notification_item_image)!!.visibility)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
