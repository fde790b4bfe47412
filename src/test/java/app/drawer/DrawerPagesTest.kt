package app.drawer

import android.view.View
import android.widget.TextView
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

/** The drawer pages (issue 17): a section's tile in the table-of-contents grid. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DrawerPagesTest {
    @Before
    fun setUp() = AppHarness.pointAppAt(AppHarness.startServer())

    @After
    fun tearDown() = AppHarness.unpointApp()

    private fun tile(section: Section) = TocGridTile(RuntimeEnvironment.getApplication()).apply {
        placeholderResId = R.drawable.ic_personalize
        this.section = section
    }

    private fun TocGridTile.text(id: Int) = findViewById<TextView>(id)!!.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun aTileShowsItsTopicAndTheAttributionOfItsLeadItem() {
        val topic = Section("flipboard/topic%2Fnews", "topic", "News", null, null, false).apply {
            items = listOf(FeedItem().apply { id = "n1"; title = "Bridge opens"; authorDisplayName = "City Desk" })
        }
        val news = tile(topic)
        assertEquals("# News", news.text(R.id.toc_grid_tile_title))
        assertEquals("City Desk", news.text(R.id.toc_grid_tile_subtitle))
    }
}
