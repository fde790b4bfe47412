/*
 * Checks the two steps that turn the briefing feed into panel rows: BriefingManager filters the
 * fetched groups, and BriefingItemBuilder flattens groups into typed rows. setUp constructs a
 * FlipboardManager on the main looper before each test. The post and group helpers build FeedItems
 * by hand. A group given a feature id gets both a feature section link and a detail link, and one
 * without a feature id gets neither.
 */
package app.briefing

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.briefing.items.BriefingItemBuilder
import app.briefing.items.BriefingManager
import app.briefing.items.FeedItemRow
import app.briefing.items.SearchTitleItem
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** How the briefing panel turns the feed's groups into rows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BriefingRulesTest {

    @Before
    fun setUp() {
        // Constructed for its side effect; the new instance is not kept.
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    private fun post(id: String, title: String? = "Story $id", type: String = FeedItem.TYPE_POST) =
        FeedItem().apply { this.id = id; this.title = title; this.type = type }

    private fun group(title: String, feature: String?, vararg items: FeedItem) = FeedItem().apply {
        type = FeedItem.TYPE_GROUP
        this.title = title
        this.items = items.toList()
        // With a null feature both links stay null, so such a group has no "More" target.
        sectionLinks = feature?.let { listOf(FeedSectionLink().apply { type = "feature"; remoteid = it; this.title = title }) }
        detailSectionLink = feature?.let { FeedSectionLink().apply { remoteid = it; this.title = "More $title" } }
    }

    @Test
    fun theFirstGroupLeadsWithTheCoverAndLaterGroupsWithAHeader() {
        // Stores "no" for rate_state before building; the expected row list below holds for that
        // setting.
        PreferencesStore.getSettingsPreferences().edit().putString("rate_state", "no").commit()
        // Builds from two groups that differ only in position, with an empty callback and false,
        // so the first-group path and the later-group path are both pinned.
        val rows = BriefingItemBuilder.buildBriefingItems(
            listOf(group("Top", "top", post("a"), post("b")), group("Tech", "tech", post("c"), post("d"))), {}, false
        )
        // cover, story, read more, mute education | header, large lead, story, read more
        assertEquals(listOf(4, 2, 5, 17, 0, 3, 2, 5), rows.map { it.itemViewType })
        // Only FeedItemRow rows carry stories: four of the eight rows, in feed order.
        assertEquals(listOf("a", "b", "c", "d"), rows.filterIsInstance<FeedItemRow>().map { it.feedItem.id })
        // The final row is the second group's read-more. It is a SearchTitleItem that holds that
        // group's feature id.
        assertEquals("tech", (rows.last() as SearchTitleItem).remoteId)
    }

    @Test
    fun mutedGroupsAndGroupsWithoutShowableStoriesAreLeftOut() {
        // Three groups, each meant to pass or fail for a different reason.
        BriefingManager.section.items = listOf(
            group("Muted", "muted", post("a")),
            group("Untitled", "untitled", post("b", title = " "), post("c", type = "status")),
            group("Kept", "kept", post("d"), post("e", title = null)),
        )
        // The mute is applied after the items are set; it is keyed by the group's feature id.
        BriefingManager.muteGroup("muted")
        val groups = BriefingManager.getBriefingItems()
        // "Untitled" is dropped because its stories have only a blank title or a non-post type.
        // "Muted" is dropped by the mute.
        assertEquals(listOf("Kept"), groups.map { it.title })
        // Inside a kept group, a story with a null title is dropped too, leaving only "d".
        assertEquals(listOf("d"), groups.single().items!!.map { it.id })
    }
}
