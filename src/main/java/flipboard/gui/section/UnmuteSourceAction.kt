/*
 * Undo callback that unmutes the event item's source domain and then posts an UNMUTED_SOURCE
 * feedback event for the same item on the session.
 */
package flipboard.gui.section

import flipboard.service.SocialService

class UnmuteSourceAction(
    private val session: SocialService,
    private val event: SocialService.FeedbackEvent,
) : () -> Unit {

    override fun invoke() {
        session.unmuteSourceDomains(listOf(event.item.sourceDomain))
        session.feedbackEvents.post(
            SocialService.FeedbackEvent(SocialService.FeedbackReason.UNMUTED_SOURCE, event.item)
        )
    }
}
