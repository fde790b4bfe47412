/*
 * Fixes the target type at 2 and passes the topic name through.
 */
package flipboard.activities

class TopicNavTarget(topicName: String) : TopicTarget(2, topicName)
