/*
 * Value type for brand safety targeting data, with shared regexes for splitting text on whitespace
 * and trimming word edges.
 */
package app.boards

data class BrandSafetyTargetingKeys(
        val tags: Set<String>,
        val keywords: Set<String>,
        val adjacentTopics: Set<String>,
        val contentUrls: Set<String>,
        val firstContentUrl: String?,
        val isFirstUrlClean: Boolean?) {

    companion object {
        val WHITESPACE_REGEX = "\\s+".toRegex()
        val NON_WORD_EDGES_REGEX = "^[^\\w]+|[^\\w]+$|['\u2019]+s$".toRegex()
    }
}
