/*
 * Receives a boards response, clears the sheet's loading state and looks for the board section
 * whose remote id matches the given link. From that section it writes the version and board id
 * into refs shared with the caller. It then adds one row to the sheet for each subscription. A
 * subscription that is a subsection of that board gets a remove/undo row, and its toggle records
 * the choice in the selected board links set. Any other subscription gets an unfollow option tied
 * to the sections set. If no board matches, only the loading state changes and the refs keep their
 * earlier values.
 */
package flipboard.gui.section

import ads.ActionSheet
import ads.formatTopicHeader
import flipboard.core.R
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.internal.Ref

class BoardSubscriptionHandler(
    private val sheet: ActionSheet,
    private val version: Ref.IntRef,
    private val boardId: Ref.ObjectRef<String>,
    private val subscriptions: List<FeedSectionLink>,
    private val link: FeedSectionLink,
    private val activity: FlipboardActivity,
    private val sections: MutableSet<Section>,
    private val selectedBoardLinks: MutableSet<FeedSectionLink>,
) : Consumer<BoardsResponse> {

    override fun accept(response: BoardsResponse) {
        sheet.setLoading(false)
        // Entries with a null or empty board id, or with an empty remote id, are dropped before
        // matching, and the first remaining match is used.
        response.results
            .filter { it.boardId?.isNotEmpty() ?: false && it.remoteid.isNotEmpty() }
            .find { it.remoteid == link.remoteid }?.let { section ->
                version.element = section.version
                boardId.element = section.boardId
                subscriptions.forEach { subscription ->
                    when {
                        section.subsections.find { it.remoteid == subscription.remoteid } != null ->
                            sheet.addView(
                                ItemOverflowMenu.createTopicDisinterestRow(
                                    activity,
                                    sheet,
                                    subscription.title.formatTopicHeader(),
                                    R.string.remove_button,
                                    R.string.undo_button,
                                    actionButtonClicked = BoardLinkToggle(
                                        selectedLinks = selectedBoardLinks,
                                        link = subscription,
                                    )
                                )
                            )
                        else -> ItemOverflowMenu.addUnfollowTopicOption(
                            activity,
                            sheet,
                            sections,
                            subscription
                        )
                    }
                }
            }
    }
}
