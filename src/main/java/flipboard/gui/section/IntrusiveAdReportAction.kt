/*
 * Click handler that forwards the item, section and page name to ItemOverflowMenu.showItemMenu
 * with the intrusiveads and intrusive_ad keys. It passes an explicit false final flag, which the
 * other report actions leave at its default.
 */
package flipboard.gui.section

import ads.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

class IntrusiveAdReportAction(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val pageName: String) : (ActionListItemHolder) -> Unit {

    override fun invoke(holder: ActionListItemHolder) {
        reportIntrusiveAd(holder)
    }

    private fun reportIntrusiveAd(holder: ActionListItemHolder) {
        ItemOverflowMenu.showItemMenu(activity, item, section, pageName, "intrusiveads", "intrusive_ad", false)
    }
}
