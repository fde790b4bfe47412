/*
 * Holds the picked topics, each as a TopicInfo.
 */
package app.welnetix

import flipboard.model.TopicInfo

class PickedTopics(val pickedTopics: List<TopicInfo>)
