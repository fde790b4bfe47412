package social

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.CommentaryEvent
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.SocialHelper

/** The flip, like and comment actions on an item of a section, handed on to the built helpers. */
object SocialActions {
    /** Opens the flip composer to reflip [item] into one of the user's magazines. */
    fun flip(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, position: Int, origin: String?) {
        SocialHelper.shareItem(activity, "flipboard", section, item, navFrom, null, false)
    }

    /** Likes [item] on the server; an item already liked stays as it is. */
    fun like(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, position: Int, origin: String?) {
        if (!item.isLiked) {
            SocialHelper.likeItemInSection(activity, section, item, navFrom, null, false)
        }
    }

    /** Opens the comments of [item]. */
    fun comment(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, commentCount: Int, likeCount: Int, position: Int, origin: String?) {
        SocialActionRouter.handleComment(SectionNavArgs(activity, section, navFrom), CommentaryEvent.CommentaryClickedEvent(item))
    }
}
