/*
 * Rx consumer that passes each text emission, as a String, to the search bar's optional callback.
 */
package history

import io.reactivex.rxjava3.functions.Consumer

internal class SearchTextListener<T : Any>(
    private val view: HistorySearchBar
) : Consumer<T> {

    override fun accept(t: T) = notifyTextChanged(t as CharSequence)

    private fun notifyTextChanged(text: CharSequence) {
        view.searchTextChangedCallback?.invoke(text.toString())
    }

}
