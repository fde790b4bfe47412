package app.briefing.items

import flipboard.model.TopicInfo

/**
 *    freeTopicCategoryId: If this is a free topic, then this is its category.
 */
class TopicItem(val topicInfo: TopicInfo, val freeTopicCategoryId: String?) : ListItem2(1)
