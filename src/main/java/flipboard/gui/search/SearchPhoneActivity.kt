/*
 * Shows a SearchView2 as the whole screen, seeded with an optional term taken from the
 * "search_term" extra. The static start method builds that intent.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import app.search.SearchView2

/**
 * Shows the search interface, optionally starting from a given search term.
 */
class SearchPhoneActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        touchEnabled = false

        // This is null when the activity is started without a term.
        val searchTerm = intent.getStringExtra("search_term")

        val searchView = SearchView2(this, searchTerm, false, null)
        setContentView(searchView.getRootView())
    }

    override fun getScreenName(): String = "search"

    companion object {
        @JvmStatic
        fun start(context: Context, searchTerm: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            intent.putExtra("search_term", searchTerm)
            context.startActivity(intent)
            // The enter animation is removed only when the caller is an Activity; other contexts
            // keep the default transition.
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }
    }
}
