/*
 * Models the entries of a board list as a closed set: one creator entry and entries for sections.
 * Every entry carries an index that can be changed.
 */
package flipboard.gui.board

import app.boards.FeedScrollHost
import flipboard.service.Section

sealed class BoardItem private constructor(var index: Int) {

    class CreatorItem(index: Int) : BoardItem(index) {
        override fun toString(): String {
            return "CREATOR"
        }
    }

    class SectionItem(index: Int, val section: Section) : BoardItem(index) {
        internal var activity: FeedScrollHost? = null

        override fun toString(): String {
            // For a section titled Tech with author Jo, this gives "Tech : Jo".
            val authorInfo = " : ${section.authorName}"
            return section.title + authorInfo
        }
    }
}
