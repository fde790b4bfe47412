/*
 * Consumer for feedback events that shows the user the matching confirmation. Paywall, disinterest
 * and off-topic reports share one thank-you toast, and flagged items get their own toast. A muted
 * source opens an edu sheet naming the item's source domain, with dismiss and undo actions. Every
 * other reason is ignored.
 */
package flipboard.gui.section

import android.view.View
import app.util2.StringFormatter
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.EduSheetBuilder
import flipboard.service.SocialService
import io.reactivex.rxjava3.functions.Consumer
import messages.AppLogger

class FeedbackEventHandler(
    private val view: View,
    private val activity: FlipboardActivity,
    private val session: SocialService,
) : Consumer<SocialService.FeedbackEvent> {

    override fun accept(event: SocialService.FeedbackEvent) {
        onFeedbackEvent(event)
    }

    private fun onFeedbackEvent(event: SocialService.FeedbackEvent) {
        when (event.message) {
            SocialService.FeedbackReason.REPORT_PAYWALL,
            SocialService.FeedbackReason.DISINTEREST,
            SocialService.FeedbackReason.OFF_TOPIC ->
                AppLogger.showToast(activity, R.string.thank_you_feedback)
            SocialService.FeedbackReason.FLAGGED_ITEM ->
                AppLogger.showToast(activity, R.string.hidden_item_text_marked_inappropriate)
            SocialService.FeedbackReason.MUTED_ITEM -> {
                val edu = EduSheetBuilder.createFromText(
                    activity = activity,
                    titleText = StringFormatter.format(activity.getString(R.string.source_muted_title_format), event.item.sourceDomain),
                    descriptionText = StringFormatter.format(activity.getString(R.string.source_muted_subtitle_format), event.item.sourceDomain),
                )
                edu.setPrimaryAction(
                    R.string.hint_flip_directions_dismiss
                )
                // Undo passes the same event to UnmuteSourceAction, which unmutes the domain and
                // posts an UNMUTED_SOURCE event; that reason lands in the empty branch of this
                // handler.
                edu.setSecondaryAction(
                    R.string.undo_button,
                    UnmuteSourceAction(session, event)
                )
                edu.show()
            }
            else -> {}
        }
    }
}
