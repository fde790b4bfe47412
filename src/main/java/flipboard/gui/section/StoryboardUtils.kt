package flipboard.gui.section

import flipboard.model.FeedItem

object StoryboardUtils {
    /** Links the pages of a storyboard to it, so each page knows the storyboard it belongs to. */
    @JvmStatic
    fun prepare(storyboard: FeedItem) {
        storyboard.items?.forEach { it.parentGroup = storyboard }
    }
}
