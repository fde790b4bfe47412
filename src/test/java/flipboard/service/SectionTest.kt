/*
 * Checks Section's identity rules and item handling under Robolectric. Ids compare equal with or
 * without the leading "auth/" segment, and a Section built from a TocSection writes its remote id
 * back into that TocSection. Replacing items copies the given list, keeps lookups by id working
 * and posts one ItemsChanged event per replacement. Each test builds its own Section, so no state
 * carries over.
 */
package flipboard.service

import android.app.Application
import flipboard.model.FeedItem
import flipboard.model.TocSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SectionTest {

    /**
     * Builds a bare FeedItem that carries only an id, which is enough for the id lookups and list
     * comparisons below.
     */
    private fun item(id: String) = FeedItem().apply { this.id = id }

    @Test
    fun idsMatchWithOrWithoutTheAuthPrefix() {
        assertTrue(Section.idsMatch("auth/flipboard/coverstories", "flipboard/coverstories"))
        assertTrue(Section.idsMatch("flipboard/topic%2Fscience", "flipboard/topic%2Fscience"))
        assertFalse(Section.idsMatch("flipboard/topic%2Fscience", "flipboard/topic%2Fart"))
        // Two null ids never match, so a missing id cannot pair two sections.
        assertFalse(Section.idsMatch(null, null))

        val section = Section("auth/flipboard/briefingfeed", null, "Briefing", "flipboard", null, true)
        assertTrue(section.matchesId("flipboard/briefingfeed"))
        assertEquals("auth/flipboard/briefingfeed", section.sectionId)
        // The identity lives in the TocSection the user state stores.
        val toc = TocSection().apply { remoteid = "flipboard/magazine%2F1"; feedType = "magazine" }
        val fromToc = Section(toc)
        // Setting remoteId on the wrapper shows up in toc.remoteid on the next line, so the
        // Section reads and writes the TocSection it was built from.
        fromToc.remoteId = "auth/flipboard/magazine%2F1"
        assertEquals("auth/flipboard/magazine%2F1", toc.remoteid)
        assertTrue(fromToc.isMagazine)
    }

    @Test
    fun replacingItemsPostsItemsChangedAndFindsItemsById() {
        val section = Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false)
        val events = ArrayList<Section.Event>()
        // Subscribes before any items are set and collects every event the section posts, so the
        // event counts below can be checked.
        section.events.events().subscribe { events.add(it) }

        val first = item("a")
        val list = arrayListOf(first, item("b"))
        section.items = list
        // Clearing the caller's list afterwards must leave the section's items intact.
        list.clear() // the section keeps its own copy

        assertEquals(listOf("a", "b"), section.items.map { it.id })
        assertSame(first, section.findItemById("a"))
        assertNull(section.getItemById("missing"))
        assertEquals(listOf<Section.Event>(Section.Event.ItemsChanged), events)

        // Assigning fullItems also replaces the visible items and posts a second ItemsChanged,
        // which makes the count two.
        section.fullItems = listOf(item("c"))
        assertEquals(listOf("c"), section.items.map { it.id })
        assertEquals(2, events.count { it === Section.Event.ItemsChanged })
    }
}
