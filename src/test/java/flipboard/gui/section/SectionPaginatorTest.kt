package flipboard.gui.section

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** How a section's flip view lays its items out on pages (SectionView shows what the paginator delivers). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SectionPaginatorTest {

    @Test
    fun pagesHoldWhatFitsTheHeightAfterTheCoverAndFollowItemChanges() {
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).get()
        val section = Section("flipboard/topic%2Fspace", "topic", "Space", "flipboard", null, false)
        section.items = listOf(FeedItem().apply { id = "cover"; type = "sectionCover" }) +
            listOf("a", "b", "c", "d", "e").map { FeedItem().apply { id = it; type = "post" } }
        var pages: List<List<String?>> = emptyList()
        val paginator = SectionPaginator(section, { groups -> pages = groups.map { g -> g.items.map { it.id } } },
            false, activity, false, SectionViewUsageTracker(), "layout", false)
        assertFalse(paginator.hasContent())

        // Before the view has a size, three items go on a page.
        paginator.restoreState(null)
        assertEquals(listOf(listOf("cover"), listOf("a", "b", "c"), listOf("d", "e")), pages)
        assertTrue(paginator.hasContent())

        // A view two item rows (160dp each) high holds two.
        val rowPx = 160 * activity.resources.displayMetrics.density
        paginator.updateSize(1080, (2 * rowPx).toInt() + 1)
        assertEquals(listOf(listOf("cover"), listOf("a", "b"), listOf("c", "d"), listOf("e")), pages)

        // A hidden item leaves the pages; new items of the section come in as they arrive.
        paginator.removeItem("c")
        section.items = section.items + FeedItem().apply { id = "f"; type = "post" }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf("cover"), listOf("a", "b"), listOf("d", "e"), listOf("f")), pages)

        // The state saved lays the pages out the same way in a new paginator.
        var restored: List<List<String?>> = emptyList()
        SectionPaginator(section, { groups -> restored = groups.map { g -> g.items.map { it.id } } },
            false, activity, false, SectionViewUsageTracker(), "layout", false).restoreState(paginator.saveState())
        assertEquals(pages, restored)
        paginator.destroy()
    }
}
