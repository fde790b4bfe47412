/*
 * Click handler that reports the item as nsfw by passing it, its section and the page name to
 * ItemOverflowMenu.showItemMenu, with nsfw for both keys; the holder is unused.
 */
package flipboard.gui.section

import ads.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

class NsfwReportAction(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val pageName: String) : (ActionListItemHolder) -> Unit {

    override fun invoke(holder: ActionListItemHolder) {
        reportNsfw(holder)
    }

    private fun reportNsfw(holder: ActionListItemHolder) {
        ItemOverflowMenu.showItemMenu(activity, item, section, pageName, "nsfw", "nsfw")
    }
}
