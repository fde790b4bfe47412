package flipboard.model

/** One row of the search suggestions: a header ([isHeaderTitle]) or a search of the kind [type]. */
data class SuggestedSearchItem(
    val itemText: String,
    val isHeaderTitle: Boolean,
    val type: String,
) {
    companion object {
        const val TYPE_RECENT = "recent"
        const val TYPE_TRENDING = "trending"
    }
}
