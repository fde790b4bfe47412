/*
 * Groups feed sources into topic, magazine, profile and RSS lists for one service id, with each
 * list empty by default.
 */
package app.customfeed.ui

import com.flipboard.customFeed.FeedSource
import service.ServiceId

class FeedSourceGroups(
    private val serviceId: ServiceId,
    val topicSources: List<FeedSource> = listOf(),
    val magazineSources: List<FeedSource> = listOf(),
    val profileSources: List<FeedSource> = listOf(),
    val rssFeedSources: List<FeedSource> = listOf()
) {

}
