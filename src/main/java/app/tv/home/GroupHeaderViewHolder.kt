/*
 * Renders a group header row: a title plus a "view all" control. bind stores the GroupHeaderItem
 * and shows "view all" only when the item has a section link. A click on "view all" forwards that
 * link to the ItemListener.
 */
package app.tv.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R

class GroupHeaderViewHolder(
        parent: ViewGroup,
        private val eventHandler: TvHomeView.ItemListener
) : HomeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_group_header, parent, false)) {
    private val titleView: TextView = itemView.findViewById(R.id.flipboard_tv_home_group_header_title)!!
    private val viewAllView: View = itemView.findViewById<View>(R.id.flipboard_tv_home_group_header_view_all)!!.apply {
        setOnClickListener { onViewAllClick() }
    }

    private lateinit var groupHeaderItem: GroupHeaderItem

    /**
     * The null check means a click does nothing when the bound item has no link.
     */
    private fun onViewAllClick() {
        groupHeaderItem.sectionLink?.let {
            eventHandler.onSectionLinkClick(it)
        }
    }

    /**
     * Throws ClassCastException for any other HomeItem subclass.
     */
    override fun bind(item: HomeItem) {
        groupHeaderItem = item as GroupHeaderItem
        titleView.text = groupHeaderItem.title
        viewAllView.visibility = if (groupHeaderItem.sectionLink != null) View.VISIBLE else View.GONE
    }
}
