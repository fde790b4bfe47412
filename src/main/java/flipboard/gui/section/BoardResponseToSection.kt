/*
 * Maps a boards response to a Section built from its first result; first() throws if results is
 * empty.
 */
package flipboard.gui.section

import flipboard.model.BoardsResponse
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Function

internal object BoardResponseToSection : Function<BoardsResponse, Section> {
    override fun apply(response: BoardsResponse): Section {
        return Section(response.results.first())
    }
}
