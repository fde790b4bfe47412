/*
 * Maps any successful board response to 1, the counterpart of ErrorCountMapper's 0.
 */
package flipboard.gui.section

import flipboard.model.BoardsResponse
import io.reactivex.rxjava3.functions.Function

internal object SuccessCountMapper : Function<BoardsResponse, Int> {
    override fun apply(response: BoardsResponse): Int {
        return 1
    }
}
