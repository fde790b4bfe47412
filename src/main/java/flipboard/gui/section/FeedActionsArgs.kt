package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/** The action bar's actions, as [FeedActionsViewModel] names them: the router's [SocialActionType]. */
typealias ActionType = SocialActionType

/**
 * Where a feed action starts: the screen, the section shown (null outside one), the screen's name for
 * usage events, and the place, section and item the action was taken from.
 */
class ActionContext(
    val activity: FlipboardActivity,
    val section: Section?,
    val navFrom: String,
    val origin: String? = null,
    val sourceItem: FeedItem? = null,
    val sourceSection: Section? = null,
)

/** What a share applies to: an item of the feed, or a bare link. */
sealed class ShareInfo {
    class Item(val item: FeedItem, val position: Int, val layoutType: String?) : ShareInfo()
    class Link(val link: String, val position: Int) : ShareInfo()
}

/** The item a like, flip or comment applies to, with its counts; Disabled where the item has none. */
sealed class SocialInfo {
    class Enabled(val item: FeedItem, val position: Int, val commentCount: Int, val likeCount: Int) : SocialInfo()
    object Disabled : SocialInfo()
}

/** The item an unlike applies to; Disabled where it can't be liked. */
sealed class LikeInfo {
    class Enabled(val item: FeedItem, val position: Int) : LikeInfo()
    object Disabled : LikeInfo()
}

/** What the flip composer opens with: an item, a bare link, or an item flipped from its section. */
sealed class FlipInfo {
    class Item(val title: String?, val item: FeedItem, val position: Int, val layoutType: String?, val description: String?) : FlipInfo()
    class Link(val link: String, val description: String?) : FlipInfo()
    class InSection(val item: FeedItem) : FlipInfo()
}

/** The item (with its section link and what the composer shows of it) to add to a magazine. */
sealed class AddToSectionInfo {
    class Enabled(
        val item: FeedItem,
        val sectionLink: ValidSectionLink?,
        val position: Int,
        val layoutType: String?,
        val title: String?,
        val imageUrl: String?,
        val description: String?,
        val isPromoted: Boolean,
    ) : AddToSectionInfo()
    object Disabled : AddToSectionInfo()
}

/** The item to boost on Mastodon. */
class MastodonBoostInfo(val item: FeedItem)
