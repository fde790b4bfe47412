/*
 * Click handler that passes the item, section and page name to ItemOverflowMenu.showItemMenu with
 * offensive as both string keys, leaving the final flag at its default; the clicked holder is not
 * read.
 */
package flipboard.gui.section

import ads.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

class OffensiveReportAction(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val pageName: String) : (ActionListItemHolder) -> Unit {

    override fun invoke(holder: ActionListItemHolder) {
        reportOffensive(holder)
    }

    private fun reportOffensive(holder: ActionListItemHolder) {
        ItemOverflowMenu.showItemMenu(activity, item, section, pageName, "offensive", "offensive")
    }
}
