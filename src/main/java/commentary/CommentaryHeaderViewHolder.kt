package commentary

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util2.DisplayUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.findHolderView
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The head of the comment list (the item's title and its like and share counts) or of one further
 * thread (who shared the item there).
 */
class CommentaryHeaderViewHolder(private val listener: OnExpandListener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView by findHolderView(R.id.commentary_header_title)
    private val countsView: TextView by findHolderView(R.id.commentary_header_counts)
    private val shareButton: View by findHolderView(R.id.commentary_header_share)
    private var item: FeedItem? = null

    init {
        shareButton.setOnClickListener {
            val activity = DisplayUtils.findActivity(itemView.context) as? FlipboardActivity ?: return@setOnClickListener
            listener.shareItem(activity, true)
        }
    }

    fun bind(section: Section, item: FeedItem) {
        this.item = item
        titleView.text = item.title ?: section.title
        shareButton.visibility = View.VISIBLE
        refresh()
    }

    /** A further thread: the name of whoever shared the item in it. */
    fun bindThread(threadItem: CommentaryResult.Item<FeedItem>) {
        item = null
        titleView.text = threadItem.item?.authorDisplayName
        shareButton.visibility = View.GONE
        countsView.text = countsText(threadItem.commentCount, threadItem.likeCount)
    }

    /** Shows the item's counts again, after its commentary changed. */
    fun refresh() {
        val item = item ?: return
        val commentary = item.commentary
        countsView.text = countsText(commentary?.commentCount ?: 0, commentary?.likeCount ?: 0)
    }

    private fun countsText(comments: Int, likes: Int): String {
        val resources = itemView.resources
        return resources.getQuantityString(R.plurals.comment_count_format, comments, comments) + " · " +
                resources.getQuantityString(R.plurals.like_count_format, likes, likes)
    }

    interface OnExpandListener {
        fun shareItem(flipboardActivity: FlipboardActivity, isShare: Boolean)
    }
}
