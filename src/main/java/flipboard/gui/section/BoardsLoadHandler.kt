/*
 * Handles a boards response by clearing the sheet's loading state and storing the section's board
 * id and the first result's version into shared refs. It then adds the default show-less options
 * to the sheet.
 */
package flipboard.gui.section

import ads.ActionSheet
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.internal.Ref

class BoardsLoadHandler(
    private val sheet: ActionSheet,
    private val boardId: Ref.ObjectRef<String>,
    private val section: Section,
    private val version: Ref.IntRef,
    private val subscriptions: List<FeedSectionLink>,
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val followedBoards: MutableSet<FeedSectionLink>,
    private val unfollowedBoards: MutableSet<FeedSectionLink>,
    private val selectedSections: MutableSet<Section>,
    private val submitted: Ref.BooleanRef,
    private val hiddenBoard: Ref.BooleanRef,
) : Consumer<BoardsResponse> {

    override fun accept(response: BoardsResponse) {
        sheet.setLoading(false)
        val tocSection = response.results.firstOrNull()
        boardId.element = section.boardId
        // An empty result list gives a version of 0, not -1.
        version.element = tocSection?.version ?: 0
        // The last argument is true only when the version is not -1 and a board id is set. A
        // version of 0 from an empty response therefore still passes the version check.
        ItemOverflowMenu.addDefaultLessLikeOptions(
            subscriptions,
            activity,
            sheet,
            item,
            followedBoards,
            unfollowedBoards,
            selectedSections,
            submitted,
            hiddenBoard,
            version.element != -1 && boardId.element != null,
        )
    }
}
