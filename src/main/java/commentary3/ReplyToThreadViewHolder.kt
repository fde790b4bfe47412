package commentary3

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import commentary.CommentaryHandler
import flipboard.core.R
import flipboard.gui.findHolderView
import flipboard.model.FeedItem
import messages.AppLogger

/** The button under a thread that starts a comment on the thread's item. */
class ReplyToThreadViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val labelView: TextView by findHolderView(R.id.commentary_reply_to_thread_text)

    /**
     * [count] is the number of comments shown in the thread; [addAttribution] names the item's
     * author, for the first thread where the item is the author's own post.
     */
    fun bind(feedItem: FeedItem, commentaryHandler: CommentaryHandler, count: Int, addAttribution: Boolean) {
        val author = feedItem.authorDisplayName
        labelView.text = when {
            addAttribution && author != null -> context.getString(R.string.reply_to_format, author)
            count == 0 -> context.getString(R.string.be_first_to_comment)
            else -> context.getString(R.string.add_a_comment)
        }
        itemView.setOnClickListener {
            commentaryHandler.mentionEditText.reset()
            commentaryHandler.startReply(feedItem, null)
            AppLogger.showSoftInput(commentaryHandler.mentionEditText)
        }
    }
}
