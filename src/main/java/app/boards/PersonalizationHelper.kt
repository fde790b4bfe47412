package app.boards

import flipboard.activities.FlipboardActivity
import flipboard.service.FeedRefresher
import flipboard.service.Section

/** What follows the personalize sheet of a section. */
object PersonalizationHelper {
    /** When the user [changed] what the section follows, its feed is fetched again to show the new picks. */
    fun onPersonalized(activity: FlipboardActivity, section: Section, navFrom: String, changed: Boolean) {
        if (changed) {
            FeedRefresher.refresh(section, false, true)
        }
    }
}
