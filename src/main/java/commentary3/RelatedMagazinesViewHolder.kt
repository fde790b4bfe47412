/*
 * Fills a container with one inflated text line per magazine, labelled with its title. A tap on a
 * line builds a section link from that magazine's id, feed type, title, service and smallest
 * image, then opens it.
 */
package commentary3

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.findHolderView
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Section

/** The magazines the item was flipped into; a tap opens one. */
class RelatedMagazinesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val container: LinearLayout by findHolderView(R.id.commentary_related_magazines_list)

    fun bind(magazines: List<Magazine>, section: Section, item: FeedItem) {
        // Holders are reused, so the rows of the list bound before are cleared first; otherwise
        // magazines would pile up.
        container.removeAllViews()
        val inflater = LayoutInflater.from(itemView.context)
        for (magazine in magazines) {
            // The container supplies layout parameters but the row is not attached here, since
            // addView below attaches it.
            val row = inflater.inflate(R.layout.commentary_related_magazine_item, container, false) as TextView
            row.text = magazine.title
            row.setOnClickListener {
                SectionLinkHandler.fromSectionInfo(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.image?.smallestAvailableUrl)
                        .open(itemView.context, "social_card")
            }
            container.addView(row)
        }
    }
}
