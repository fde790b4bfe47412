/*
 * Feeds a fixed list of magazine models to a RecyclerView. Each row gets a MagazineViewHolder
 * created for the section. The holder is bound to the model's item with the shared action handler,
 * false and the "pagebox" label. The list is kept as given, and its size is the item count.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ads.SectionActionHandler
import app.feed.MagazineViewHolder
import app.feed.SectionItemModel
import flipboard.service.Section

internal class MagazinePageboxAdapter(
    private val section: Section,
    private val actionHandler: SectionActionHandler,
    magazineList: List<SectionItemModel>
) : RecyclerView.Adapter<MagazineViewHolder>() {
    private val magazines = magazineList

    override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
        holder.bindItem(magazines[position].item, actionHandler, false, "pagebox")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
        return MagazineViewHolder.create(section, parent)
    }

    override fun getItemCount(): Int {
        return magazines.size
    }
}
