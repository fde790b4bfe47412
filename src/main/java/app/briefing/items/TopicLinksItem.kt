package app.briefing.items

import flipboard.model.FeedSectionLink

/**
 * Fixed view type 10. The links are stored here unfiltered and with no limit.
 */
class TopicLinksItem(val topicLinks: List<FeedSectionLink>) : BriefingItem(10)
