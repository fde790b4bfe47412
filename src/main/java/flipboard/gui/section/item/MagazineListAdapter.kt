/*
 * Shows a fixed list of magazine feed items in a RecyclerView. Each holder is created for the
 * given section and bound to the item at its position. The row count is always the size of that
 * list.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feed.MagazineViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section

class MagazineListAdapter(
    private val section: Section,
    private val magazineList: List<FeedItem>
) : RecyclerView.Adapter<MagazineViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
        return MagazineViewHolder.create(section, parent, true)
    }

    override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
        holder.bind(magazineList[position], "magazine", false)
    }

    override fun getItemCount(): Int {
        return magazineList.size
    }
}
