/*
 * Click handler that reports an item as paywalled in three steps. It sends a paywall flag request
 * on the I/O scheduler, logs a show-less event, and posts a REPORT_PAYWALL feedback event on the
 * current user's feedback stream. The last two steps do not wait for the request to finish.
 */
package flipboard.gui.section

import app.rx.LoggingDisposableObserver
import ads.ActionListItemHolder
import flipboard.model.FeedItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SocialService
import app.util2.subscribeOnIo

class PaywallFlagHandler(private val item: FeedItem, private val section: Section, private val pageName: String) : (ActionListItemHolder) -> Unit {

    override fun invoke(holder: ActionListItemHolder) {
        reportPaywall(holder)
    }

    private fun reportPaywall(holder: ActionListItemHolder) {
        val network = FlipboardManager.instance.apiClient.flapNetwork
        // The flag targets the item's own report section id when one is set, and otherwise the
        // current section's id; the response is only logged.
        network
                .flagItem(item.socialActivityId, item.sectionIdToReportWhenFlagged ?: section.sectionId, item.sourceURL, "paywall")
                .subscribeOnIo()
                .subscribe(LoggingDisposableObserver<FlipboardBaseResponse>())
        ItemOverflowMenu.logShowLess(item, section, true, "paywall", null, pageName)
        FlipboardManager.instance.currentUser.feedbackEvents.post(
                SocialService.FeedbackEvent(SocialService.FeedbackReason.REPORT_PAYWALL, item))
    }
}
