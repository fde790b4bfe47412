package app.briefing.items

/**
 * The briefing's topic card row, holding its [BriefingTopicCardView].
 */
class TopicCardViewHolder(val topicCardView: BriefingTopicCardView) : ListViewHolder(topicCardView)
