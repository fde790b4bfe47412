package board

import com.flipboard.data.models.BoardFilter
import com.flipboard.networking.flap.data.BoardRanking

/** How an entry of a board reply belongs to the board. */
enum class BoardSourceType {
    /** One of the sections the board is made of. */
    source,

    /** A topic the board's filter names, listed so that it can be shown by title. */
    filter,
}

/** A section named by a board reply: its id, how to show it, and its part in the board. */
class SectionLookupItem(
    val id: String,
    val title: String,
    val feedType: String?,
    val imageUrl: String?,
    val kind: BoardSourceType,
)

/**
 * A board (custom feed) as the builder edits it: [items] are the sections it is made of,
 * [filter] its topic filter and [sectionLookup] the topics that filter names. [version] is the
 * server's revision, which an update has to name.
 */
class BoardResult(
    val id: String,
    val version: Int,
    val title: String,
    val description: String?,
    val ranking: BoardRanking,
    val items: List<SectionLookupItem>,
    val filter: BoardFilter?,
    val sectionLookup: List<SectionLookupItem>,
)
