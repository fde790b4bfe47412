package app.feed

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.gui.section.item.MagazinePageboxAdapter
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/** The section screen draws each item the server holds with the card of its kind. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ItemTilesTest {

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    /** Opens a topic's section screen as a section link does, and lets its feed load. */
    private fun openTopic(topic: String, title: String): ActivityController<SectionActivity> {
        val link = ValidSectionLink("flipboard/topic%2F$topic", feedType = "topic", title = title)
        val intent = SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing")
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().also { AppHarness.settle() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun adapterOf(activity: SectionActivity) =
        AppHarness.find(activity.window.decorView, RecyclerView::class.java)!!.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

    /** The row at [position] as the list's adapter draws it. */
    private fun drawRow(activity: SectionActivity, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, position: Int): View =
        adapter.createViewHolder(FrameLayout(activity), adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView

    /** Each row as the list's adapter draws it. */
    private fun cardsOf(activity: SectionActivity): List<View> = adapterOf(activity).let { adapter -> (0 until adapter.itemCount).map { drawRow(activity, adapter, it) } }

    private fun close(controller: ActivityController<SectionActivity>) {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun postsVideosAudioAndSectionLinksAreEachDrawnWithTheCardOfTheirKind() {
        val controller = openTopic("travel", "Travel")
        val activity = controller.get()
        val cards = cardsOf(activity)
        fun titles(id: Int) = cards.mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }
        assertEquals(setOf("Ten quiet islands for a winter break", "A podcast from the night train"), titles(R.id.package_item_generic_title).toSet())
        assertEquals(listOf("Walking the old harbour at dawn"), titles(R.id.package_item_video_title))
        assertEquals(listOf("# Science"), titles(R.id.package_item_section_title))
        // A topic has no author: its tile shows no author line (not the section's id).
        assertEquals(listOf(View.GONE), cards.mapNotNull { it.findViewById<View>(R.id.package_item_section_author)?.visibility })

        // An audio item's card offers its play button; a plain post's does not.
        fun playButton(title: String) = cards.first { it.findViewById<TextView>(R.id.package_item_generic_title)?.text?.toString() == title }
            .findViewById<View>(R.id.package_item_playback_play_pause_icon)!!.visibility
        assertEquals(View.VISIBLE, playButton("A podcast from the night train"))
        assertEquals(View.GONE, playButton("Ten quiet islands for a winter break"))

        // A section link's tile opens that section.
        cards.first { it.findViewById<View>(R.id.package_item_section_title) != null }.performClick()
        val opened: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        assertEquals("flipboard/topic%2Fscience", opened.getStringExtra("extra_section_id"))
        close(controller)
    }

    @Test
    fun statusesCarouselsGatewaysAndPackageHeadersAreEachDrawnWithTheCardOfTheirKind() {
        val controller = openTopic("weekend", "Weekend")
        val cards = cardsOf(controller.get())
        fun titles(id: Int) = cards.mapNotNull { it.findViewById<TextView>(id)?.takeIf { v -> v.visibility == View.VISIBLE }?.text?.toString() }
        assertEquals(listOf("The weekend package"), titles(R.id.package_header_title))
        assertEquals(setOf("Markets to visit this weekend", "Sounds of the old town"), titles(R.id.package_item_generic_title).toSet())
        assertEquals(listOf("A cable car over the bay"), titles(R.id.package_item_video_title))
        assertEquals(listOf("# Science"), titles(R.id.package_item_section_title))
        // A status with the item it refers to embedded.
        assertEquals(listOf("Ann Reader recommends the coast path"), titles(R.id.package_item_status_text))
        assertEquals(listOf("Walking the coast path"), titles(R.id.package_item_status_embedded_title))
        // A group of several items is a carousel of their tiles; a group of one is that item's gateway card.
        assertEquals(listOf("Places to go"), titles(R.id.package_franchise_carousel_title))
        val carousel = cards.first { it.findViewById<View>(R.id.package_franchise_carousel_item_list) != null }
        assertEquals(2, carousel.findViewById<RecyclerView>(R.id.package_franchise_carousel_item_list)!!.adapter!!.itemCount)
        assertEquals(listOf("From the magazines"), titles(R.id.package_franchise_single_gateway_item_header))
        assertEquals(listOf("Weekend Reads"), titles(R.id.package_franchise_single_gateway_item_title))
        // A link to a storyboard is drawn as the storyboard's card.
        assertEquals(listOf("A weekend by the sea"), titles(R.id.package_storyboard_item_title))
        close(controller)
    }

    /** A status shared without words (only a photo) is drawn with the item it refers to, and no text. */
    @Test
    fun aStatusWithoutTextIsDrawnWithoutIt() {
        val data = Files.createTempDirectory("status").toFile().also { AppHarness.dataDir().copyRecursively(it) }
        val items = File(data, "items.json")
        items.writeText(items.readText().trimEnd().removeSuffix("]") + ",\n{\"id\": \"photo-status\", \"section\": \"flipboard/topic%2Fphotos\", " +
            "\"type\": \"status\", \"image\": {\"mediumURL\": \"\${server}/image/pier.png\"}, \"authorDisplayName\": \"Ann Reader\", " +
            "\"referredByItems\": [{\"id\": \"photo-pier\", \"type\": \"post\", \"title\": \"The pier at dusk\", \"sourceURL\": \"\${server}/article/photo-pier\"}]}\n]")
        AppHarness.pointAppAt(AppHarness.startServer(data))
        val controller = openTopic("photos", "Photos")
        val card = cardsOf(controller.get()).first { it.findViewById<View>(R.id.package_item_status_embedded_title) != null }
        assertEquals("The pier at dusk", card.findViewById<TextView>(R.id.package_item_status_embedded_title)!!.text.toString())
        assertEquals(View.GONE, card.findViewById<View>(R.id.package_item_status_text_container)!!.visibility)
        close(controller)
        data.deleteRecursively()
    }

    /** The phone feed draws a recommendation of magazines as a row of the magazines' tiles. */
    @Test
    fun aRecommendationOfMagazinesIsARowOfTheirTilesThatOpenTheMagazine() {
        val controller = openTopic("rail", "Rail")
        val activity = controller.get()
        val adapter = adapterOf(activity)
        val position = (0 until adapter.itemCount).first { adapter.getItemViewType(it) == CardType.Type.ItemViewType.PAGEBOX_MAGAZINES.ordinal }
        val row = drawRow(activity, adapter, position)
        assertEquals("Magazines for rail fans", row.findViewById<TextView>(R.id.magazine_rec_framing_header)!!.text.toString())

        @Suppress("UNCHECKED_CAST")
        val tiles = row.findViewById<RecyclerView>(R.id.magazine_carousel_list)!!.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        assertEquals(MagazinePageboxAdapter::class.java, tiles.javaClass)
        val tile = tiles.createViewHolder(FrameLayout(activity), 0).also { tiles.bindViewHolder(it, 1) }.itemView
        assertEquals("Night Trains", tile.findViewById<TextView>(R.id.magazine_carousel_tile_title)!!.text.toString())
        tile.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        assertEquals("flipboard/magazine%2F778", opened.getStringExtra("extra_section_id"))
        close(controller)
    }
}
