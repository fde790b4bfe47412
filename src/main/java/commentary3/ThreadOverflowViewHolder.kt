/*
 * Shows the number of hidden threads as a plural-aware label and passes a tap on the row to the
 * listener given at construction.
 */
package commentary3

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.findHolderView

/** The row that shows the threads hidden behind the first one. */
class ThreadOverflowViewHolder(private val listener: OnThreadOverflowClickListener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val countView: TextView by findHolderView(R.id.commentary_thread_overflow_text)

    init {
        itemView.setOnClickListener { listener.expandThread() }
    }

    fun bind(count: Int) {
        // The count is passed twice: once to pick the plural form, once as the format argument.
        countView.text = itemView.resources.getQuantityString(R.plurals.more_threads_format, count, count)
    }

    interface OnThreadOverflowClickListener {
        fun expandThread()
    }
}
