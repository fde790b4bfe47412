/*
 * Checks PackageFeedActivity against the replacement server. Before each test, setUp starts a
 * server, points the app at it and creates a FlipboardManager, so the activity fetches the section
 * named in the extra_section_id extra. One test reads the visible titles, finds one item's card in
 * the RecyclerView, checks its publisher, and checks that a tap starts the detail screen with that
 * item. The other test starts the activity without a section id.
 */
package flipboard.curatedpackage

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PackageFeedActivityTest {
    /**
     * A getter, so each use asks ApplicationProvider afresh.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(context, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @Test
    fun showsTheSectionsItemsFromTheServer() {
        val activity = AppHarness.start(Intent(context, PackageFeedActivity::class.java).putExtra("extra_section_id", "flipboard/topic%2Fnews"))
        // Settling lets the section fetch return and the list bind before the texts are read.
        AppHarness.settle()
        val texts = AppHarness.visibleTexts(activity)
        assertTrue(texts.toString(), "City council approves new river bridge" in texts)
        assertTrue(texts.toString(), "Rail strike called off after late-night talks" in texts)
        // Each item is the section feed's row of its kind, with its publisher, and a tap opens it as in a section.
        val list = AppHarness.find(activity.window.decorView, RecyclerView::class.java)!!
        // Only children the RecyclerView has laid out are searched; first throws if the card with
        // this title is not among them.
        val card = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.package_item_generic_title)?.text?.toString() == "City council approves new river bridge" }
        assertEquals("Local Post", card.findViewById<TextView>(R.id.package_item_generic_publisher_name)!!.text.toString())
        card.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        // The tap must send exactly one ValidItem under the key DetailViewActivity reads (single
        // fails on zero or several), and its source URL must end in the served article's path.
        assertTrue(opened.getParcelableArrayListExtra<flipboard.item.ValidItem>(flipboard.detail.DetailViewActivity.extraItemsKey)!!.single().sourceURL!!.endsWith("/article/news-1"))
    }

    @Test
    fun closesWithoutASectionId() {
        val activity = AppHarness.start(Intent(context, PackageFeedActivity::class.java))
        // With no section id, the activity finishes during start and has nothing to show.
        assertTrue(activity.isFinishing)
    }
}
