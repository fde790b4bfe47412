package flipboard.activities

/**
 * Target that holds only a type and a topic name, without the rest of the
 * topic's data.
 */
sealed class TopicTarget(val type: Int, val topicName: String)
