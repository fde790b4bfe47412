package history

import bo.g_2

internal class SearchTextListener<T>(
    private val view: HistorySearchBar
) : g_2<T> {

    override fun accept(t: T) = notifyTextChanged(t as CharSequence)

    private fun notifyTextChanged(text: CharSequence) {
        // If no callback is set, the text change is silently dropped.
        view.searchTextChangedCallback?.invoke(text.toString())
    }

}
