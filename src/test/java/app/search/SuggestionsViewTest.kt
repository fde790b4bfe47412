/*
 * Builds a SuggestionsView inside a themed activity, seeds trending searches and stored recent
 * searches, and reads back the rows it shows. It then clears the history, first directly and then
 * through a Cleared event on SearchAnalytics.eventBus, and checks each rebuild.
 */
package app.search

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SuggestionsViewTest {

    /**
     * Binds every adapter position into a fresh holder instead of laying the list out, so all rows
     * are read whatever the screen size; header rows come back prefixed with "# ".
     */
    private fun RecyclerView.rowTexts(): List<String> {
        val adapter = adapter!!
        val parent = FrameLayout(context)
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(parent, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            // A row counts as a header when it has the header title view; otherwise it must hold
            // the item text view, or the !! throws.
            val header = holder.itemView.findViewById<TextView>(R.id.search_suggested_header_title_text)
            if (header != null) "# ${header.text}" else holder.itemView.findViewById<TextView>(R.id.search_suggested_item_text_view)!!.text.toString()
        }
    }

    @Test
    fun recentSearchesComeBeforeTrendingAndClearingDropsOnlyThem() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
        val manager = FlipboardManager(activity.application, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // The empty entry is absent from the expected rows, so blank trending searches are left
        // out.
        manager.trendingSearches = listOf("eclipse", "", "elections")
        // Stored as a JSON array string under the preference key the view reads its recent
        // searches from.
        manager.prefs.edit().putString("recent_search_suggestions", "[\"cats\",\"dogs\"]").commit()

        val view = SuggestionsView(activity, null)
        assertEquals(
            listOf("# Recent searches", "cats", "dogs", "# Trending searches", "eclipse", "elections"),
            view.getRecyclerView().rowTexts(),
        )

        view.clearHistory()
        assertEquals(listOf("# Trending searches", "eclipse", "elections"), view.getRecyclerView().rowTexts())

        // A Cleared event rebuilds from the stored recent searches.
        manager.prefs.edit().putString("recent_search_suggestions", "[\"birds\"]").commit()
        SearchAnalytics.eventBus.post(SearchAnalytics.SearchEvent.Cleared())
        // Runs the queued main-looper work so the view handles the event before the rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("# Recent searches", "birds", "# Trending searches", "eclipse", "elections"), view.getRecyclerView().rowTexts())
    }
}
