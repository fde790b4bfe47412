package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.ConfigService
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemBase
import flipboard.model.ContentDrawerListItemHeader

/**
 * The rows of one group of the content drawer (the explore tab's group [groupId], or the social networks page): a
 * header row for each [ContentDrawerListItemHeader], a title-and-description row for each service or section.
 */
class ExploreGroupAdapter(
    private val activity: FlipboardActivity,
    items: List<ContentDrawerListItem>?,
    val groupId: String?,
    val inExplore: Boolean,
) : BaseAdapter() {
    private var items: List<ContentDrawerListItem> = items ?: emptyList()

    fun setItems(items: List<ContentDrawerListItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ContentDrawerListItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = 2

    override fun getItemViewType(position: Int): Int = if (getItem(position) is ContentDrawerListItemHeader) 0 else 1

    /** Headers are labels, not choices. */
    override fun isEnabled(position: Int): Boolean = getItemViewType(position) == 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val header = item is ContentDrawerListItemHeader
        val view = convertView ?: LayoutInflater.from(activity)
            .inflate(if (header) R.layout.content_drawer_header_row else R.layout.content_drawer_row, parent, false)
        val title = view.requireViewById<TextView>(R.id.content_drawer_row_title)
        if (item is ContentDrawerListItemHeader) {
            title.text = item.title
            return view
        }
        val row = item as ContentDrawerListItemBase
        title.text = row.title ?: (row as? ConfigService)?.name
        view.requireViewById<TextView>(R.id.content_drawer_row_description).apply {
            text = row.description
            visibility = if (row.description.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        return view
    }
}
