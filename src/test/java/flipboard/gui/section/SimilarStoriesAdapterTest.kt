/*
 * Tests SimilarStoriesAdapter against a started FlipboardActivity. Three stories produce a header
 * row plus one row each. A story row's holder is created and bound by hand inside a parent
 * attached to the activity. The holder shows the story's title and publisher, and tapping it opens
 * the story, which the test reads back from the activity's queue of started activities.
 */
package flipboard.gui.section

import android.app.Application
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SimilarStoriesAdapterTest {

    /**
     * Titles carry HTML bold tags, and the row must show them as plain "Story n", as the title
     * assertion checks.
     */
    private fun story(n: Int) = FeedItem().apply {
        id = "item$n"; type = "post"; title = "<b>Story $n</b>"; sourceURL = "https://example.com/$n"; authorDisplayName = "Publisher $n"
    }

    @Test
    fun headerComesFirstAndATapOpensTheStoryAtThatRow() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            // The theme is set before setup, because setup is what creates the activity.
            it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
            it.setup()
        }.get()
        val section = Section("flipboard/coverstories", "topic", "Cover", null, null, false)
        val adapter = SimilarStoriesAdapter(activity, section, listOf(story(1), story(2), story(3)))
        // Three stories plus the header give four rows.
        assertEquals(4, adapter.itemCount)
        // Row 0 is the header, of type 0; row 2 is a story row, of type 1.
        assertEquals(listOf(0, 1), listOf(adapter.getItemViewType(0), adapter.getItemViewType(2)))

        val parent = FrameLayout(activity)
        activity.setContentView(parent)
        val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(2)) as SimilarStoriesAdapter.StoryViewHolder
        parent.addView(holder.itemView)
        // Position 2 binds story 2, because position 0 is the header and story 1 sits at position
        // 1.
        adapter.onBindViewHolder(holder, 2)
        assertEquals("Story 2", holder.itemView.findViewById<TextView>(R.id.similar_story_title)!!.text.toString())
        assertEquals("Publisher 2", holder.itemView.findViewById<TextView>(R.id.similar_story_publisher)!!.text.toString())

        holder.itemView.findViewById<android.view.View>(R.id.similar_story_view)!!.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        // In the app's web view: this host has no browser with custom tabs.
        assertEquals(flipboard.detail.DetailViewActivity::class.java.name, opened.component?.className)
        assertEquals("https://example.com/2", opened.getParcelableArrayListExtra<flipboard.item.ValidItem>(flipboard.detail.DetailViewActivity.extraItemsKey)!!.single().sourceURL)
    }
}
