package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.ConfigSection
import flipboard.model.ConfigService
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemBase
import flipboard.model.ContentDrawerListItemHeader
import flipboard.util.ImageManager

/**
 * The rows of one group of the content drawer (the accounts page, an explore group): header rows
 * with their title, and rows of services or sections with icon, title and description. Header rows
 * cannot be clicked.
 */
class ExploreGroupAdapter(
    private val activity: FlipboardActivity,
    items: List<ContentDrawerListItem>?,
    val groupId: String?,
    val isGrid: Boolean,
) : BaseAdapter() {
    private var items: List<ContentDrawerListItem> = items.orEmpty()

    fun setItems(items: List<ContentDrawerListItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): ContentDrawerListItem = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getViewTypeCount() = 2

    override fun getItemViewType(position: Int) = if (getItem(position).itemType == ContentDrawerListItem.TYPE_HEADER) 1 else 0

    override fun isEnabled(position: Int) = getItemViewType(position) == 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val inflater = LayoutInflater.from(activity)
        if (item is ContentDrawerListItemHeader) {
            val view = convertView ?: inflater.inflate(R.layout.content_drawer_row_header, parent, false)
            (view.findViewById<View>(R.id.title) as FLTextView).text = item.title
            return view
        }
        val view = convertView ?: inflater.inflate(R.layout.content_drawer_row_default, parent, false).also {
            it.findViewById<View>(R.id.follow_button)!!.visibility = View.GONE
        }
        val row = item as? ContentDrawerListItemBase
        // A service's own name and icon, unless the row (a connected account's copy) sets its own; a content guide's
        // section (an explore tab's row) its title and its tile's picture.
        val service = row as? ConfigService
        val section = item as? ConfigSection
        (view.findViewById<View>(R.id.toptext) as FLTextView).text = row?.title ?: service?.name ?: section?.title
        (view.findViewById<View>(R.id.bottomtext) as FLTextView).text = row?.description
        val icon = view.findViewById<FLMediaView>(R.id.listview_icon)!!
        icon.reset()
        val iconUrl = row?.getIcon() ?: service?.icon ?: section?.imageURL ?: section?.brick?.smallestAvailableUrl
        ImageManager.createRequestBuilder(activity).withUrl(iconUrl).intoMediaView(icon)
        return view
    }
}
