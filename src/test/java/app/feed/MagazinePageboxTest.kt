package app.feed

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.gui.section.item.MagazineListAdapter2
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The phone feed draws a recommendation of magazines as a row of the magazines' tiles. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MagazinePageboxTest {

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @Test
    fun aRecommendationOfMagazinesIsARowOfTheirTilesThatOpenTheMagazine() {
        val link = ValidSectionLink("flipboard/topic%2Frail", feedType = "topic", title = "Rail")
        val intent = SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing")
        val controller = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
        val activity = controller.get()
        AppHarness.settle()
        val list = AppHarness.find(activity.window.decorView, RecyclerView::class.java)!!
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val position = (0 until adapter.itemCount).first { adapter.getItemViewType(it) == CardType.Type.ItemViewType.PAGEBOX_MAGAZINES.ordinal }
        val row = adapter.createViewHolder(FrameLayout(activity), adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
        assertEquals("Magazines for rail fans", row.findViewById<TextView>(R.id.magazine_rec_framing_header)!!.text.toString())

        @Suppress("UNCHECKED_CAST")
        val tiles = row.findViewById<RecyclerView>(R.id.magazine_carousel_list)!!.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        assertEquals(MagazineListAdapter2::class.java, tiles.javaClass)
        val tile = tiles.createViewHolder(FrameLayout(activity), 0).also { tiles.bindViewHolder(it, 1) }.itemView
        assertEquals("Night Trains", tile.findViewById<TextView>(R.id.magazine_carousel_tile_title)!!.text.toString())
        tile.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        assertEquals("flipboard/magazine%2F778", opened.getStringExtra("extra_section_id"))
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
