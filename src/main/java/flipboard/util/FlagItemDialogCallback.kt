package flipboard.util

import android.view.View
import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.model.FeedItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SocialService
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import app.rx.LoggingDisposableObserver

/**
 * This [DialogCallback] is meant to report an item or magazine to Flipboard
 *
 * @param positiveListener An optional [View.OnClickListener] to invoke when this
 * [DialogCallback] has the positive button clicked
 * @param negativeListener An optional [View.OnClickListener] to invoke when this
 * [DialogCallback] has the negative or neutral button clicked
 */
class FlagItemDialogCallback(
    private val hideSource: Boolean,
    private val item: FeedItem,
    private val section: Section,
    private val reason: String,
    private val positiveListener: View.OnClickListener?,
    private val negativeListener: View.OnClickListener?
) : DialogCallback() {
    override fun onPositive(dialog: DialogFragment) {
        // The source is hidden before the request starts, so it stays hidden even if flagging
        // fails.
        if (hideSource) {
            FlipboardManager.instance.currentUser.hideSourceOfItem(item)
        }
        val currentUser = FlipboardManager.instance.currentUser
        // The feedback event is emitted before the server call, so listeners see the flag even
        // when the request later fails.
        currentUser.feedbackEvents.post(SocialService.FeedbackEvent(SocialService.FeedbackReason.FLAGGED_ITEM, item))
        // The item's own report section wins; the section's remote id is only the fallback.
        val sectionId = item.sectionIdToReportWhenFlagged ?: section.remoteId
        val socialActivityId = item.socialActivityId
        val observable: Observable<FlipboardBaseResponse>
        if (item.isSectionCover) {
            // a section cover reports the whole magazine
            observable = FlipboardManager.instance.apiClient.flapNetwork
                .flagMagazine(sectionId, reason)
        } else {
            // Group sections replace the caller's reason with reportGroupPost; magazine flags
            // always keep the caller's reason.
            val reason = if (section.isGroup()) "reportGroupPost" else reason
            observable = FlipboardManager.instance.apiClient.flapNetwork
                .flagItem(socialActivityId, sectionId, item.sourceURL, reason)
        }
        // The handlers only log, and positiveListener runs right after subscribing without waiting
        // for the response.
        observable
            .subscribeOn(Schedulers.io())
            .doOnNext(FlagSuccessHandler(socialActivityId))
            .doOnError(FlagFailureHandler(socialActivityId))
            .subscribe(LoggingDisposableObserver())
        // Listeners are called with a null view, so they must not rely on the argument.
        positiveListener?.onClick(null)
    }

    override fun onNegative(dialog: DialogFragment) {
        negativeListener?.onClick(null)
    }

    /**
     * The neutral button is treated exactly like the negative one.
     */
    override fun onNeutral(dialog: DialogFragment) {
        negativeListener?.onClick(null)
    }
}
