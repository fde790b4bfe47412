/*
 * Shows a fixed "show hidden comments" message and the number of hidden comments in a RecyclerView
 * row, and hands the bound HiddenCommentOverflow to a listener when the row is tapped. The message
 * is set once at construction. bind sets the count and a fresh click handler each time the holder
 * is reused. layoutRes names the layout that holds both text views.
 */
package commentary3

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import commentary.HiddenCommentOverflow
import flipboard.core.R
import flipboard.gui.findHolderView

class HiddenCommentOverflowViewHolder(
    onHiddenCommentOverflowClickListener: OnHiddenCommentOverflowClickListener?,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val displayMessageTextView: TextView by findHolderView(R.id.global_commentary_remainder_display_message)
    private val overflowCountTextView: TextView by findHolderView(R.id.global_commentary_comment_overflow_count)
    private var onHiddenCommentOverflowClickListener: OnHiddenCommentOverflowClickListener? = null

    init {
        this.onHiddenCommentOverflowClickListener = onHiddenCommentOverflowClickListener
        displayMessageTextView.text = itemView.context.resources.getString(R.string.show_hidden_comments)
    }

    fun bind(hiddenCommentOverflow: HiddenCommentOverflow) {
        // The count is the size of the comments list, so an overflow holding three comments shows
        // "3" and an empty one shows "0".
        overflowCountTextView.text = hiddenCommentOverflow.comments.size.toString()
        itemView.setOnClickListener { v -> handleOverflowClick(this, hiddenCommentOverflow, v) }
    }

    private fun handleOverflowClick(
        holder: HiddenCommentOverflowViewHolder,
        hiddenCommentOverflow: HiddenCommentOverflow,
        view: View
    ) {
        if (onHiddenCommentOverflowClickListener != null) {
            onHiddenCommentOverflowClickListener!!.onHiddenOverflowClick(hiddenCommentOverflow)
        }
    }

    interface OnHiddenCommentOverflowClickListener {
        fun onHiddenOverflowClick(hiddenCommentOverflow: HiddenCommentOverflow)
    }

    companion object {
        val layoutRes = R.layout.commentary_viewholder_comment_overflow
    }
}
