/*
 * Takes a pair of strings and stores its first value as the item's sourceURL. It then asks
 * SocialHelper to refresh the item for the given section, tag and position, so the item passed in
 * already carries the new URL.
 */
package flipboard.util

import bo.g_2
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

internal class SourceUrlConsumer<T>(
    private val item: FeedItem,
    private val activity: FlipboardActivity,
    private val section: Section, private val sourceTag: String, private val position: Int
) : g_2<Pair<String, String>> {
    override fun accept(t: Pair<String, String>) {
        val sourceUrl = t.first

        item.sourceURL = sourceUrl
        SocialHelper.refreshSourceItem(activity, item, section, sourceTag, position)
    }
}
