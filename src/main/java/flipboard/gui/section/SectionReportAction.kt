package flipboard.gui.section

import ads.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

class SectionReportAction(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val pageName: String) : (ActionListItemHolder) -> Unit {

    override fun invoke(holder: ActionListItemHolder) {
        onReportSectionAction(holder)
    }

    private fun onReportSectionAction(holder: ActionListItemHolder) {
        ItemOverflowMenu.showCopyrightReport(activity, item, section, pageName)
    }
}
