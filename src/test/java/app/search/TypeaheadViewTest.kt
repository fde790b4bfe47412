/*
 * Posts a ResultsLoaded event to a TypeaheadView, reads the rows it binds, and clicks one to check
 * what the click callback receives.
 */
package app.search

import android.app.Application
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.model.SearchResultItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TypeaheadViewTest {

    @Test
    fun queryComesFirstAndResultsRepeatingItInLowercaseAreDropped() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(flipboard.core.R.style.AppTheme)
            it.setup()
        }.get()
        val clicks = ArrayList<String>()
        val recyclerView = TypeaheadView(activity) { item, type -> clicks.add("$item/$type") }.getRecyclerView()
        val results = listOf("cats", "Cats", "cat videos").map { SearchResultItem().apply { title = it } }

        // Query "Cats" with results cats, Cats and cat videos: the expected rows are the query,
        // then Cats, then cat videos. Only the result equal to the query's lowercase form, "cats",
        // is dropped, while the exact-case repeat stays.
        SearchAnalytics.eventBus.post(SearchAnalytics.SearchEvent.ResultsLoaded(results, "Cats"))
        // Event delivery waits on the main looper; idling it lets the adapter fill before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val adapter = recyclerView.adapter!!

        val parent = FrameLayout(activity)
        val rows = (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(parent, 0).also { adapter.bindViewHolder(it, position) }.itemView
        }
        val texts = rows.map { it.findViewById<TextView>(flipboard.core.R.id.search_auto_suggest_text)!!.text.toString() }
        assertEquals(listOf("Cats", "Cats", "cat videos"), texts)

        // A row reports the text it shows, always as a typeahead search.
        rows[2].performClick()
        // Lets the click's posted work run before the callback list is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("cat videos/typeahead_search"), clicks)
    }
}
