/*
 * Maps a section link to a TopicInfo with its title and remote id, or to null when
 * BriefingManager's isValidLink rejects the link.
 */
package app.briefing.items

import flipboard.model.FeedSectionLink
import flipboard.model.TopicInfo

fun toTopicInfo(feedSectionLink: FeedSectionLink): TopicInfo? {
    // with(BriefingManager) brings the member extension isValidLink into scope.
    return feedSectionLink.takeIf { with(BriefingManager) { it.isValidLink() } }
        ?.run {
            TopicInfo().apply {
                title = feedSectionLink.title
                remoteid = feedSectionLink.remoteid
            }
        }
}
