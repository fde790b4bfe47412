/*
 * Rx consumer that, for each text emission of a HistorySearchBar's search field, sets the field's
 * leading drawable and keeps its other three.
 */
package history

import io.reactivex.rxjava3.functions.Consumer

internal class ClearIconUpdater<T : Any>(
    private val view: HistorySearchBar
) : Consumer<T> {

    /**
     * Emissions must be CharSequence values, or this cast throws a ClassCastException.
     */
    override fun accept(t: T) = updateClearIcon(t as CharSequence)

    /**
     * Shows the leading search icon only while the search text is empty.
     */
    private fun updateClearIcon(chars: CharSequence) {
        val isEmpty = chars.isEmpty()
        val compoundDrawables = view.searchEditText.compoundDrawables
        val leadingDrawable = if (isEmpty) view.searchIcon else null
        view.searchEditText.setCompoundDrawablesWithIntrinsicBounds(
            leadingDrawable, compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]
        )
    }

}
