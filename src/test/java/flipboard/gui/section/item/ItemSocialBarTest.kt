/*
 * Binds a FeedItemViewHolder inside a themed FlipboardActivity to a section-type item and checks
 * its Compose social bar. The queries go through an empty compose rule that reads what the holder
 * composes in that activity. The item's section links serve three roles: a plain author, an author
 * mention placed by range in the text, and the magazine the item was added to. After binding, a
 * like sent to the item must update the shown count, and a tap on the author's name must start the
 * section screen. setUp builds the activity before the FlipboardManager, and tearDown destroys it
 * and idles the main looper.
 */
package flipboard.gui.section.item

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.feed.SectionItemModel
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import items.FeedItemWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The social bar row of a feed item (FeedItemViewHolder): the comment posted with it, who posted it and where, its counts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ItemSocialBarTest {
    /**
     * An empty rule starts no activity of its own; it only queries what the holder composes in the
     * controller's activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var controller: ActivityController<FlipboardActivity>

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }
        FlipboardManager(controller.get().application, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() {
        // The activity is taken down in lifecycle order and the looper drained, so nothing it
        // queued runs in a later test.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun link(type: String, remoteId: String, title: String, range: List<Int>? = null) = FeedSectionLink().apply {
        this.type = type; remoteid = remoteId; this.title = title; this.range = range
    }

    @Test
    fun showsTheCommentItsAuthorMagazineAndCountsAndOpensTheAuthor() {
        val activity = controller.get()
        val item = FeedItem().apply {
            id = "social-bar-1"
            type = "section"
            text = "Planting tips from @ann"
            section = FeedSection().apply { remoteid = "flipboard/topic%2Fgardening"; title = "Gardening" }
            // The range 19, 4 covers "@ann" in the text, since "Planting tips from " is nineteen
            // characters long.
            sectionLinks = listOf(
                link("author", "flipboard/user%2F55", "Bob Poster"),
                link("author", "flipboard/user%2F77", "Ann", range = listOf(19, 4)),
                link("magazine", "flipboard/magazine%2F9", "Garden Notes"),
            )
        }
        // Two likes before binding; setLiked(true) later makes three.
        item.commentary.likeCount = 2
        @Suppress("UNCHECKED_CAST")
        val row = SectionItemModel(item.toValidItem() as FeedItemWrapper<FeedItem>, false)
        val holder = FeedItemViewHolder(activity)
        activity.setContentView(holder.itemView)
        holder.bind(row, Section(TocSection().apply { remoteid = "flipboard/topic%2Fgardening"; title = "Gardening" }))
        // Idling lets the bound content compose before the node queries run.
        shadowOf(Looper.getMainLooper()).idle()

        compose.onNodeWithText("Planting tips from @ann").assertExists()
        compose.onNodeWithText("Added to Garden Notes", substring = true).assertExists()
        compose.onNodeWithText("2 likes", substring = true).assertExists()

        // A like the item hears of redraws the counts.
        item.setLiked(true)
        compose.onNodeWithText("3 likes", substring = true).assertExists()

        // The author's name opens the author's section.
        compose.onNodeWithText("Bob Poster").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        // Only the target activity class is checked, not which author's id the intent carries.
        assertEquals(SectionActivity::class.java.name, started.component?.className)
    }
}
