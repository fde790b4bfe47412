package commentary

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Section

/**
 * The row types of the legacy comment list; CommentaryAdapter uses the ordinal as view type.
 */
enum class CommentaryItemType {
    LOCAL_COMMENTARY_HEADER,
    GLOBAL_COMMENTARY_HEADER,
    COMMENT,
    QUOTE,
    COMMENT_OVERFLOW,
    HIDDEN_COMMENT_OVERFLOW,
    REPLY_TO_THREAD_BUTTON,
    THREAD_OVERFLOW,
    RELATED_MAGAZINES,
}

/** One row of the legacy comment list. */
abstract class RowItem(private val type: CommentaryItemType) {
    fun type(): CommentaryItemType = type
}

/** The item the comments are on, at the top of the list. */
class HeaderRow(private val section: Section, private val item: FeedItem) : RowItem(CommentaryItemType.LOCAL_COMMENTARY_HEADER) {
    fun section(): Section = section
    fun item(): FeedItem = item
}

/** The head of a thread other than the first (another share of the item). */
class ThreadHeaderRow(private val item: CommentaryResult.Item<FeedItem>) : RowItem(CommentaryItemType.GLOBAL_COMMENTARY_HEADER) {
    fun item(): CommentaryResult.Item<FeedItem> = item
}

/** A comment made from an item's own text (the original of a retweet), shown as a quote. */
class CommentRow(private val comment: Commentary, private val item: FeedItem, private val depth: Int = 0) : RowItem(CommentaryItemType.QUOTE) {
    fun comment(): Commentary = comment
    fun item(): FeedItem = item
    fun depth(): Int = depth
}

/** The button that starts a comment on a thread's item; [count] is the thread's visible comments. */
class ReplyToThreadRow(private val feedItem: FeedItem, private val count: Int, private val addAttribution: Boolean) : RowItem(CommentaryItemType.REPLY_TO_THREAD_BUTTON) {
    fun feedItem(): FeedItem = feedItem
    fun count(): Int = count
    fun addAttribution(): Boolean = addAttribution
}

/** The row that expands the [count] threads hidden behind the first one. */
class ThreadOverflowRow(private val count: Int) : RowItem(CommentaryItemType.THREAD_OVERFLOW) {
    fun count(): Int = count
}

/** The row that loads the [count] comments of a thread not loaded yet. */
class CommentOverflowRow(private val resultItem: CommentaryResult.Item<FeedItem>, private val count: Int) : RowItem(CommentaryItemType.COMMENT_OVERFLOW) {
    fun resultItem(): CommentaryResult.Item<FeedItem> = resultItem
    fun count(): Int = count
}

/** The row that shows a thread's hidden comments. */
class HiddenCommentOverflow(val resultItem: CommentaryResult.Item<FeedItem>, val comments: List<Commentary>) : RowItem(CommentaryItemType.HIDDEN_COMMENT_OVERFLOW)

/** The magazines the item was flipped into. */
class RelatedMagazinesRow(private val magazines: List<Magazine>) : RowItem(CommentaryItemType.RELATED_MAGAZINES) {
    fun magazines(): List<Magazine> = magazines
}
