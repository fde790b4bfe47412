/*
 * For each pair received, builds a feed section link from the section, replaces its source URL
 * with the pair's second value, and opens it as an item under "flipboard".
 */
package flipboard.util

import bo.g_2
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.utils.ConversionHelper
import flipboard.service.Section

class SectionLinkHandler(private val section: Section, private val activity: FlipboardActivity, private val s: String) : g_2<Pair<String, String>> {
    override fun accept(pair: Pair<String, String>) {
        // The pair's first value is not used.
        val url = pair.second
        val fsl = ConversionHelper.sectionToFeedSectionLink(section, section.linkUrl)
        fsl.sourceURL = url
        SocialHelper.openItem(activity, "flipboard", section, FeedItem(fsl), s, null)
    }
}
