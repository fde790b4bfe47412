/*
 * Action-list click handler for a trademark complaint. It logs an infringe_ip usage event for the
 * item and section, then opens the trademark URL from the feature flags under the legal page
 * title. The log is written before the page opens, and the holder is unused.
 */
package flipboard.gui.section

import ads.ActionListItemHolder
import ads.IntentFactory
import app.experiments.FeatureFlags
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

class TrademarkReportAction(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val pageName: String) : (ActionListItemHolder) -> Unit {

    override fun invoke(holder: ActionListItemHolder) {
        reportTrademark(holder)
    }

    private fun reportTrademark(holder: ActionListItemHolder) {
        ItemOverflowMenu.logItemUsage(item, section, true, "infringe_ip", pageName)
        IntentFactory.openUrl(activity, activity.getString(R.string.legal_web_page_trademark), FeatureFlags.getTrademarkUrl(), pageName)
    }
}
