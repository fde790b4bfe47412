package app.boards

import flipboard.model.TopicInfo

/**
 * Titles, expansion state and items of a group of topics and magazines.
 */
class TopicGroupState(
    val topicGroupTitle: String?,
    val magazineGroupTitle: String? = null,
    var expandedTopics: Boolean = false,
    var expandedMagazines: Boolean = false,
    val topics: List<TopicInfo> = ArrayList(),
    val magazines: List<TopicInfo> = ArrayList()
)
