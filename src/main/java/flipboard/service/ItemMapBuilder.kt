package flipboard.service

/**
 * Which page of a section's flip view is shown, by the key of its page: the page is found again by
 * it when the pages are laid out anew (items added or removed).
 */
object ItemMapBuilder {
    /** The key of the page shown last; null before any page was shown. */
    @Volatile
    var currentPageKey: String? = null
        private set

    /** A position outside the pages leaves the last key in place. */
    @JvmStatic
    fun mapPosition(position: Int, pageKeys: List<String>) {
        pageKeys.getOrNull(position)?.let { currentPageKey = it }
    }
}
