/*
 * Carries a search result's title and remote id as a BriefingItem built with 5.
 */
package app.briefing.items

class SearchTitleItem(
        val title: String,
        val remoteId: String
) : BriefingItem(5) {
}
