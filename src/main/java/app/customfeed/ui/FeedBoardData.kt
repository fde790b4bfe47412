/*
 * Holds a board result, its section and its feed sources together, with no logic.
 */
package app.customfeed.ui

import board.BoardResult
import com.flipboard.customFeed.FeedSource
import flipboard.service.Section

class FeedBoardData (
    val boardResult: BoardResult,
    val section: Section,
    val feedSources: List<FeedSource>
)
