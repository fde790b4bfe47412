package history

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import app.util2.getDrawableCompat
import app.util2.observeOnComputation
import app.util2.resolveAttrData
import flipboard.core.R
import flipboard.toolbox.usage.UsageEvent
import widget.textchanges.textChanges
import messages.AppLogger
import java.util.concurrent.TimeUnit

/**
 * Action bar for the history page with a back button, a title, a clear button and a search field.
 */
class HistorySearchBar(context: Context) : FrameLayout(context) {

    /**
     * Must stay above the view properties: Kotlin runs initializers in declaration order, so
     * findViewById needs the layout inflated first.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_history_action_bar, this)
    }

    private val backButton: View = findViewById(R.id.view_history_action_bar_back_button)!!
    internal val searchEditText: TextView = findViewById(R.id.view_history_action_bar_search_edit_text)!!
    val clearButton: View = findViewById(R.id.view_history_action_bar_clear_button)!!
    val titleView: TextView = findViewById(R.id.view_history_action_bar_title_view)!!
    val searchButton: View = findViewById(R.id.view_history_action_bar_search_button)!!
    // Leading drawable of the search edit text, shown while the search text is empty
    internal val searchIcon: Drawable = getDrawableCompat(context, R.drawable.ic_search)
    // Invoked when the back button is pressed while search is closed
    var onClickBack: (() -> Unit)? = null
    // Invoked when search text is changed
    var searchTextChangedCallback: ((query: String) -> Unit)? = null
    // Invoked when the search mode is toggled
    var searchModeToggled: ((searchMode: Boolean) -> Unit)? = null
    // Used for usage logging to keep track of how long somebody wants to search
    private var searchStartTime = -1L

    init {
        setBackgroundColor(context.resolveAttrData(R.attr.backgroundDefault))
        elevation = resources.getDimension(R.dimen.elevation_shadow_height)

        searchButton.setOnClickListener(this::onSearchButtonClick)
        backButton.setOnClickListener(this::onBackButtonClick)

        // The icon updater sits before debounce so it runs on every keystroke; the text listener
        // after it only sees text left unchanged for 500 ms.
        searchEditText.textChanges()
            // Updates the leading icon on every change
            .doOnNext(ClearIconUpdater(this))
            // Wait for 500 ms of no changes before we alert callback
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOnComputation()
            .doOnNext(SearchTextListener(this))
            .subscribe()
        searchEditText.setOnEditorActionListener(this::onEditorAction)
    }

    private fun onSearchButtonClick(view: View) = setSearchMode(true)

    private fun onBackButtonClick(view: View) {
        // Back closes an open search first; onClickBack fires only when search was already closed.
        if (!closeSearchIfOpen()) {
            onClickBack?.invoke()
        }
    }

    /**
     * Returns true if search was open and has now been closed, false if nothing changed.
     */
    fun closeSearchIfOpen(): Boolean =
        if (searchEditText.visibility == View.VISIBLE) {
            setSearchMode(false)
            searchEditText.text = ""
            AppLogger.hideKeyboard(this)
            true
        } else {
            false
        }

    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Search action only hides the keyboard, because the query already reaches the callback
        // through the text listener.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            AppLogger.hideKeyboard(view)
            return true
        }
        return false
    }

    private fun setSearchMode(searchMode: Boolean) {
        // Listeners are told before any visibility changes.
        searchModeToggled?.invoke(searchMode)
        searchEditText.visibility = if (searchMode) View.VISIBLE else View.GONE
        searchButton.visibility = if (!searchMode) View.VISIBLE else View.GONE
        clearButton.visibility = if (!searchMode) View.VISIBLE else View.GONE
        titleView.visibility = if (!searchMode) View.VISIBLE else View.GONE

        if (searchMode) {
            searchStartTime = System.currentTimeMillis()
            val event = UsageEvent.create(
                UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.general
            )
            event[UsageEvent.CommonEventData.type] = UsageEvent.Filter.search_history
            event.submit()
            AppLogger.showKeyboard(searchEditText)
        } else {
            val event = UsageEvent.create(
                UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.general
            )
            event[UsageEvent.CommonEventData.type] = UsageEvent.Filter.search_history
            // A close with no recorded open leaves time_spent out; opened at 10000 ms and closed
            // at 25000 ms reports 15000.
            if (searchStartTime > -1) {
                event[UsageEvent.CommonEventData.time_spent] = System.currentTimeMillis() - searchStartTime
            }
            event.submit()
            // Reset so a later close cannot report a stale duration.
            searchStartTime = -1L
        }
    }
}
