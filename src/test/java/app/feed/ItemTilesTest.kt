package app.feed

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
    fun aPostIsDrawnAsAPostCardAndAVideoAsAVideoCard() {
        val link = ValidSectionLink("flipboard/topic%2Ftravel", feedType = "topic", title = "Travel")
        val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing"))
        AppHarness.settle()
        val list = activity.findViewById<RecyclerView>(R.id.topic_space_list)!!
        val cards = (0 until list.childCount).map { list.getChildAt(it) }
        val posts = cards.mapNotNull { it.findViewById<TextView>(R.id.package_item_generic_title)?.text?.toString() }
        val videos = cards.mapNotNull { it.findViewById<TextView>(R.id.package_item_video_title)?.text?.toString() }
        assertEquals(listOf("Ten quiet islands for a winter break"), posts)
        assertEquals(listOf("Walking the old harbour at dawn"), videos)
    }
}
