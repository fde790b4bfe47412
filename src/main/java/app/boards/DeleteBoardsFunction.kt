/*
 * Supplies the flatMap step used by deleteBoardsForTopic, which deletes a list of boards in one
 * request and posts SectionsChangedEvent for the current user when the response reports success.
 */
package app.boards

import app.util2.observeOnMain
import app.util2.subscribeOnIo
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.SectionsChangedEvent
import flipboard.service.SocialService
import io.reactivex.rxjava3.core.Observable

/**
 * Deletes the given boards, used in [deleteBoardsForTopic] flatMap
 */
internal val DeleteBoardsFunction : (List<TocSection>) -> Observable<out FlipboardBaseResponse> = { relatedBoardsToDelete ->
    if (relatedBoardsToDelete.isNotEmpty()) {
        // An empty list returns Observable.empty(), so no request is made. mapNotNull drops boards
        // whose id is null.
        FlipboardManager.instance.flapClient
            .flapNetwork
            .deleteBoards(relatedBoardsToDelete.mapNotNull { it.getBoardId() })
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                // On success the current user's listeners hear that its sections changed.
                if (it.success) {
                    SocialService.scopeEvents.post(SectionsChangedEvent(FlipboardManager.instance.user))
                }
            }
    } else Observable.empty()
}
