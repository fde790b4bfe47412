package flipboard.gui.section

import ads.ActionListItemHolder
import ads.IntentFactory
import app.experiments.FeatureFlags
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

class CopyrightReportAction(private val item: FeedItem, private val section: Section, private val pageName: String, private val activity: FlipboardActivity) : (ActionListItemHolder) -> Unit {

    override fun invoke(holder: ActionListItemHolder) {
        reportCopyright(holder)
    }

    private fun reportCopyright(holder: ActionListItemHolder) {
        // Usage is logged before the page opens, so the report is counted even if opening fails.
        ItemOverflowMenu.logItemUsage(item, section, true, "infringe_copyright", pageName)
        // The target URL comes from feature flags, while the page title is a local string
        // resource.
        IntentFactory.openUrl(activity, activity.getString(R.string.legal_web_page_copyright), FeatureFlags.getCopyrightUrl(), pageName)
    }
}
