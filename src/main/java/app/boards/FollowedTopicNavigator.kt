/*
 * Passes a newly followed topic section to UserCommsManager. Calls with followed false do nothing.
 */
package app.boards

import ads.UserCommsManager
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

object FollowedTopicNavigator {
    fun openFollowedTopic(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String, followed: Boolean) {
        if (followed) {
            UserCommsManager.onTopicFollowed(activity, followedTopicSection, navFrom)
        }
    }
}
