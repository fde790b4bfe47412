/*
 * Describes what a flip targets (an item, a section or a URL) for SocialActionRouter.dispatchInfo.
 * Each case carries an optional topic name, which only the item case passes on.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

sealed class TopicActionInfo(val topicName: String?) {
    class UrlActionInfo(
        val url: String,
        topicName: String? = null
    ) : TopicActionInfo(topicName)

    class ItemActionInfo(
        val item: FeedItem,
        val externalServiceId: String? = null,
        topicName: String? = null
    ) : TopicActionInfo(topicName)

    class SectionActionInfo(
        val section: Section,
        topicName: String? = null
    ) : TopicActionInfo(topicName)
}
