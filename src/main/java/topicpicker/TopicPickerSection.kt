package topicpicker

import flipboard.model.TopicInfo

/**
 * One titled part of a topic picker: its topics, and the magazines under [magazinesTitle] (shown
 * only when there are some).
 */
class TopicPickerSection(
    val title: String?,
    val magazinesTitle: String?,
    var topics: MutableList<TopicInfo> = mutableListOf(),
    var magazines: MutableList<TopicInfo> = mutableListOf(),
)
