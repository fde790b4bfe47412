/*
 * Shows how many more comments exist in a RecyclerView row and passes taps on the row to a
 * listener. bind records the result item and attaches a click handler that hands this holder to
 * the listener, which can then read resultItem and progressBar from it. With a null listener, a
 * tap does nothing.
 */
package commentary3

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.findHolderView
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

class CommentOverflowViewHolder(
    private var overflowClickListener: OnCommentOverflowClickListener?,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    var resultItem: CommentaryResult.Item<FeedItem>? = null
        private set
    private val remainderDisplay: TextView by findHolderView(R.id.global_commentary_comment_overflow_count)
    val progressBar: ProgressBar by findHolderView(R.id.global_commentary_show_more_progress_bar)

    /**
     * resultItem is set before the click handler is attached, so the listener reads the item from
     * the latest bind of a reused holder.
     */
    fun bind(resultItem: CommentaryResult.Item<FeedItem>, overflowCount: Int) {
        this.resultItem = resultItem
        remainderDisplay.run {
            text = overflowCount.toString()
        }
        itemView.setOnClickListener { handleOverflowClick(this, it) }
    }

    private fun handleOverflowClick(holder: CommentOverflowViewHolder, view: View) {
        if (overflowClickListener != null) {
            overflowClickListener!!.onOverflowClick(holder)
        }
    }

    interface OnCommentOverflowClickListener {
        fun onOverflowClick(holder: CommentOverflowViewHolder)
    }
}
