package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import flipboard.core.R

/**
 * The search bar of the search screen: a frame around its query field (the FLSearchEditText
 * child with id searchEditText).
 */
class FLSearchView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /** Puts [query] in the query field, with the cursor after it. */
    fun setSearchQuery(query: String?) {
        val field = findViewById<FLSearchEditText>(R.id.searchEditText)!!
        field.setText(query)
        field.setSelection(field.length())
    }
}
