/*
 * An RxJava error consumer that ignores the error and logs a topical_board TOC event with code 0.
 */
package flipboard.gui.section

import app.boards.logTocSectionEvent
import io.reactivex.rxjava3.functions.Consumer

internal object BoardCreationErrorHandler : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        logTocSectionEvent("topical_board", 0, "home_carousel")
    }
}
