package flipboard.space

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import branch.BranchProvider
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionFeedViewModel
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.IOException

/** The section screen's phone feed: the items it lists, where a tap goes, and what it says when a fetch brings none. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TopicSpaceViewTest {
    private lateinit var manager: FlipboardManager
    private lateinit var activity: FlipboardActivity

    /** Branch attribution is not part of these tests: no link brought the user in. */
    private val noBranch = object : BranchProvider {
        override val isActive = false
        override val isUser = false
        override fun setup(activity: android.app.Activity, onProperties: (com.flipboard.data.models.BranchProperties?) -> Unit) = onProperties(null)
        override fun whenReady(activity: android.app.Activity, onReady: () -> Unit) = onReady()
        override fun find(context: android.content.Context): BranchProvider.BranchInfo? = null
        override fun getInvite(context: android.content.Context): embedded.EmbeddedItem? = null
        override fun getBranchProperties(context: android.content.Context): embedded.EmbeddedItem? = null
    }

    @Before
    fun setUp() {
        manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val controller = Robolectric.buildActivity(FlipboardActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        activity = controller.setup().get()
    }

    private fun item(id: String, type: String, title: String) = FeedItem().apply {
        this.id = id; this.type = type; this.title = title; sourceURL = "https://example.com/$id"
    }

    private fun show(section: Section): TopicSpaceView {
        val view = TopicSpaceView(activity, SectionFeedViewModel(noBranch, manager), section, "layout", null, null, false, false, false, 32, true)
        activity.setContentView(view.contentView)
        view.onCreate(null)
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    /** The cards of the list. */
    private fun rows(view: TopicSpaceView): List<View> {
        val list = view.contentView.findViewById<RecyclerView>(R.id.topic_space_list)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun aLoadedSectionListsItsItemsWithoutItsCoverAndATapOpensTheItem() {
        val section = Section("flipboard/topic%2Fspace", "topic", "Space", "flipboard", null, false)
        section.items = listOf(item("cover", "sectionCover", "Space"), item("a", "post", "Rockets"), item("b", "post", "Comets"))
        section.firstPageDone = true
        val view = show(section)

        assertEquals("Space", view.contentView.findViewById<TextView>(R.id.topic_space_title)!!.text.toString())
        val rows = rows(view)
        assertEquals(listOf("Rockets", "Comets"), rows.map { it.findViewById<TextView>(R.id.package_item_generic_title)!!.text.toString() })
        assertEquals(View.GONE, view.contentView.findViewById<View>(R.id.topic_space_message)!!.visibility)

        rows[1].performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/b", opened.dataString)
    }

    @Test
    fun aFetchThatFailsSaysSoAndOneThatBringsNothingShowsTheNoItemsText() {
        val section = Section("flipboard/topic%2Fnothing", "topic", "Nothing", "flipboard", null, false)
        section.isLoading = true
        val view = show(section)
        val message = view.contentView.findViewById<TextView>(R.id.topic_space_message)!!
        // While the fetch runs there is nothing to say.
        assertEquals(View.GONE, message.visibility)

        section.events.post(Section.Event.FetchFailed(false, IOException("offline")))
        section.isLoading = false
        section.finishUpdate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(activity.getString(R.string.section_load_failed), message.text.toString())

        // The next fetch succeeds with no items: the section's own no-items text replaces the failure.
        section.events.post(Section.Event.FetchStarted(false))
        section.meta.noItemsText = "No stories about nothing yet"
        section.firstPageDone = true
        section.finishUpdate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No stories about nothing yet", message.text.toString())
        assertEquals(0, rows(view).size)
    }
}
