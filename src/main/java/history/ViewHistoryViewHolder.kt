/*
 * Fills one reading-history row. The title and publisher views are found once, when the holder is
 * built. Each bind refills them and replaces the click listener, so a recycled row opens the entry
 * it now shows.
 */
package history

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads.SectionActionHandler
import flipboard.core.R
import flipboard.history.ViewHistoryEntity
import flipboard.service.Section

/** One row of the reading history: the item's title and publisher; a tap opens the item again. */
class ViewHistoryViewHolder(
    itemView: View,
    private val actionHandler: SectionActionHandler,
    private val section: Section,
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Fails at construction if the row layout lacks this id.
     */
    private val title: TextView = itemView.findViewById(R.id.generic_item_tiny_title)!!
    private val publisher: TextView = itemView.findViewById(R.id.generic_item_tiny_publisher)!!

    fun bind(entry: ViewHistoryEntity) {
        title.text = entry.title
        publisher.text = entry.publisherName
        itemView.setOnClickListener { actionHandler.openArticle(entry.validItem, itemView, "view_history") }
    }
}
