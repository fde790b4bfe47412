/*
 * Holds three Robolectric tests of content-guide pieces. The first binds a header, an action row
 * and a section row through SectionItemAdapter and checks that each click runs its own lambda. The
 * second checks TopicPickerView toggling and its swap between search results and sections. The
 * third checks that a Section's follower metric stream follows its sidebar groups. The activity
 * helper supplies a themed context, and bound creates and binds a holder the way a RecyclerView
 * would, so no layout pass is needed.
 */
package flipboard.gui.section

import android.app.Application
import android.view.View
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.model.TopicInfo
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import topicpicker.TopicPickerSection
import topicpicker.TopicPickerView

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContentGuideRowsTest {

    /**
     * Each call builds a fresh themed activity; the tests use it only as a context for views.
     */
    private fun activity(): FlipboardActivity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
        it.get().setTheme(R.style.AppTheme)
        it.setup()
    }.get()

    /**
     * Creates a holder for the view type at the position and binds it. The parent only supplies
     * layout parameters, and the view is never attached to it.
     */
    private fun RecyclerView.Adapter<RecyclerView.ViewHolder>.bound(parent: FrameLayout, position: Int): View {
        val holder = createViewHolder(parent, getItemViewType(position))
        bindViewHolder(holder, position)
        return holder.itemView
    }

    @Test
    fun contentGuideRowsShowTheirTextsAndRunTheirActions() {
        val parent = FrameLayout(activity())
        val opened = ArrayList<String>()
        val adapter = SectionItemAdapter()
        adapter.setItems(listOf(
            FeedItemView("Contributors", "Edit", onActionButtonClick = { opened += "edit" }),
            ActionRowItem("Add sources", "Pick the sources", R.drawable.ic_add_source, onItemClick = { opened += "add" }),
            SectionRowItem("Cats", null, onItemClick = { opened += "cats" }),
        ))
        // The items are set first and then announced, and the adapter holds one row per item:
        // three here.
        adapter.notifyItemsChanged()
        assertEquals(3, adapter.itemCount)

        val header = adapter.bound(parent, 0)
        assertEquals("Contributors", header.findViewById<TextView>(R.id.content_guide_header_title)!!.text.toString())
        header.findViewById<TextView>(R.id.content_guide_header_action)!!.performClick()

        adapter.bound(parent, 1).performClick()

        val row = adapter.bound(parent, 2)
        // A null subtitle and no button callback leave both views gone.
        assertEquals(View.GONE, row.findViewById<TextView>(R.id.content_guide_row_subtitle)!!.visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.content_guide_row_button)!!.visibility)
        row.performClick()

        // The order of the entries shows that each click ran its own lambda, once each.
        assertEquals(listOf("edit", "add", "cats"), opened)
    }

    @Test
    fun topicPickerTogglesPicksAndSearchResultsTakeThePlaceOfTheSections() {
        val picker = TopicPickerView(activity())
        val toggled = ArrayList<String>()
        picker.onTopicToggled = { toggled += it.remoteid }
        // One topic gives two rows, and position 1, bound below, is the topic's row.
        picker.bindSection(TopicPickerSection("Related", null, mutableListOf(TopicInfo("flipboard/topic/cats", "Cats", "flipboard", "topic"))))
        val adapter = picker.adapter!!
        assertEquals(2, adapter.itemCount)

        val holder = adapter.createViewHolder(FrameLayout(picker.context), adapter.getItemViewType(1))
        adapter.bindViewHolder(holder, 1)
        holder.itemView.performClick()
        // A toggled topic shows as checked in its CheckedTextView, and the callback receives its
        // remote id.
        assertTrue(holder.itemView.findViewById<CheckedTextView>(android.R.id.text1)!!.isChecked)
        assertEquals(listOf("flipboard/topic/cats"), toggled)

        // Two results, one topic and one magazine; the count stays 2 here and after the sections
        // come back.
        picker.showSearchResults(listOf(TopicInfo("a", "A", null, "topic"), TopicInfo("m", "M", null, "magazine")), "Topics", null)
        assertEquals(2, adapter.itemCount)
        picker.showSections()
        assertEquals(2, adapter.itemCount)
    }

    @Test
    fun followerMetricFollowsTheSidebarGroups() {
        val section = Section("flipboard/topic/cats", "topic", "Cats", "flipboard", null, false)
        val values = ArrayList<String?>()
        // Two values in total means an emission of null before any groups, and one with "1.2K"
        // after the update.
        section.observeMetric("follower").subscribe { values += it.value?.value }
        section.sidebarGroups = listOf(SidebarGroup().apply {
            metrics = listOf(Metric().apply { type = "follower"; value = "1.2K" })
        })
        // The setter and this call together yield exactly one new emission, since the list ends at
        // two values.
        section.notifyUpdated()
        assertEquals(listOf(null, "1.2K"), values)
    }
}
