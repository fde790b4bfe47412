/*
 * Binds a DiscoveryModuleGrid inside an activity to a group item holding five section-cover
 * suggestions, each carrying a FeedSection. The grid's tiles show the first four suggestions, and
 * a tapped tile starts the section screen. The opened intent names the tile's FeedSection
 * remoteid, the grid's own section as source section and the tile's item id as source item.
 */
package flipboard.gui.section.item

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A discovery grid module: its first four suggested sections fill its tiles, and a tile opens its section. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiscoveryModuleTest {

    private fun suggestion(n: Int) = FeedItem().apply {
        id = "tile$n"; type = "sectionCover"; title = "Magazine $n"; authorDisplayName = "Curator $n"
        // Followers grow with n, so tile 2 has 1200 × 2 = 2400 followers, shown as "2.4K
        // followers".
        section = FeedSection().apply { remoteid = "flipboard/magazine%2F$n"; feedType = "magazine"; this.title = "Magazine $n"; followers = 1200L * n }
    }

    @Test
    fun gridBindsFourTilesAndATileOpensItsSection() {
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
            it.setup()
        }.get()
        val parent = FrameLayout(activity)
        activity.setContentView(parent)
        val grid = DiscoveryModuleGrid(activity)
        parent.addView(grid)
        // Five suggestions are offered for four tiles, so the fifth is left without a tile.
        val module = FeedItem().apply { id = "module"; type = "group"; title = "Magazines to follow"; items = (1..5).map { suggestion(it) } }
        val section = Section("flipboard/topic%2Fnews", "topic", "News", null, null, false)
        // The first argument is passed as null; the section given here is the one the opened
        // intent names as the source section.
        grid.bind(null, section, module)

        val tiles = listOf(R.id.discovery_module_grid_tile_one, R.id.discovery_module_grid_tile_two, R.id.discovery_module_grid_tile_three, R.id.discovery_module_grid_tile_four)
            .map { grid.findViewById<BaseTileView>(it)!! }
        assertEquals(listOf("Magazine 1", "Magazine 2", "Magazine 3", "Magazine 4"), tiles.map { it.titleView.text.toString() })
        // The primary subtitle puts "By" in front of the curator's name.
        assertEquals("By Curator 2", tiles[1].primarySubTitleView.text.toString())
        assertEquals("2.4K followers", tiles[1].secondarySubTitleView.text.toString())

        // tiles[2] is the third tile, bound to magazine 3 and item tile3.
        tiles[2].performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("flipboard/magazine%2F3", opened.getStringExtra("extra_section_id"))
        assertEquals("flipboard/topic%2Fnews", opened.getStringExtra("extra_nav_from_section_id"))
        assertEquals("tile3", opened.getStringExtra("extra_nav_from_item_id"))
    }
}
