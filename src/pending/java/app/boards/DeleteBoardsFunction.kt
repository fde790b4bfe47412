package app.boards

import app.util2.observeOnMain
import app.util2.subscribeOnIo
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.SectionPositionSyncTask
import flipboard.service.UserSession
import io.reactivex.rxjava3.core.Observable

/**
 * Deletes the given boards, used in [deleteBoardsForTopic] flatMap
 */
internal val DeleteBoardsFunction : (List<TocSection>) -> Observable<out FlipboardBaseResponse> = { relatedBoardsToDelete ->
    if (relatedBoardsToDelete.isNotEmpty()) {
        // Boards without an id are dropped from the request. An empty input list returns
        // Observable.empty, so no request is made and the stream just completes.
        FlipboardManager.instance.flapClient
            .network
            .deleteBoards(relatedBoardsToDelete.mapNotNull { it.getBoardId() })
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                // On success, one sync event is posted for every board in the input list, each
                // looked up by its remote id on the current user.
                if (it.success) {
                    for (section in relatedBoardsToDelete) {
                        UserSession.eventBus.post(
                            SectionPositionSyncTask(
                                FlipboardManager.instance.user,
                                FlipboardManager.instance.user.getSectionById(section.getRemoteid())
                            )
                        )
                    }
                }
            }
    } else Observable.empty()
}
