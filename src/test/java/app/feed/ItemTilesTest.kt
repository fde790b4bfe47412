package app.feed

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The section screen draws each item the server holds with the card of its kind. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ItemTilesTest {

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @Test
    fun postsVideosAudioAndSectionLinksAreEachDrawnWithTheCardOfTheirKind() {
        val link = ValidSectionLink("flipboard/topic%2Ftravel", feedType = "topic", title = "Travel")
        val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing"))
        AppHarness.settle()
        val list = activity.findViewById<RecyclerView>(R.id.topic_space_list)!!
        // Laid out tall enough for every card of the section.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        val cards = (0 until list.childCount).map { list.getChildAt(it) }
        val posts = cards.mapNotNull { it.findViewById<TextView>(R.id.package_item_generic_title)?.text?.toString() }
        val videos = cards.mapNotNull { it.findViewById<TextView>(R.id.package_item_video_title)?.text?.toString() }
        assertEquals(setOf("Ten quiet islands for a winter break", "A podcast from the night train"), posts.toSet())
        assertEquals(listOf("Walking the old harbour at dawn"), videos)
        // An audio item's card offers its play button; a plain post's does not.
        fun playButton(title: String) = cards.first { it.findViewById<TextView>(R.id.package_item_generic_title)?.text?.toString() == title }
            .findViewById<View>(R.id.package_item_playback_play_pause_icon)!!.visibility
        assertEquals(View.VISIBLE, playButton("A podcast from the night train"))
        assertEquals(View.GONE, playButton("Ten quiet islands for a winter break"))

        // A section item is the section's tile; a tap opens that section.
        val tile = cards.first { it.findViewById<TextView>(R.id.package_item_section_title)?.text?.toString() == "Science" }
        tile.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        assertEquals("flipboard/topic%2Fscience", opened.getStringExtra("extra_section_id"))
    }
}
