/*
 * Turns a list of SidebarListItems into three kinds of RecyclerView rows: a category header with
 * an optional action, an action row with an icon, and a section row with an image and an optional
 * right button. getItemViewType reads each item's viewType, onCreateViewHolder inflates the layout
 * for that type, and onBindViewHolder casts the holder according to the item's class. setItems
 * does not notify the view, so new rows appear only after notifyItemsChanged is called.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util2.resolveAttrData
import coil.load
import coil.transform.CircleCropTransformation
import flipboard.core.R

/**
 * Shows the [SidebarListItem]s of the content guide. [setItems] replaces the rows;
 * [notifyItemsChanged] redraws them.
 */
class SectionItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A copy of the list last given, so later changes the caller makes to its own list do not
     * reach the adapter's rows.
     */
    private var items: List<SidebarListItem> = emptyList()

    fun setItems(items: List<SidebarListItem>) {
        this.items = items.toList()
    }

    fun notifyItemsChanged() {
        // Redraws every row, because setItems records no per-row changes that could be reported
        // instead.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * The type chosen here decides which holder class is created. onBindViewHolder then casts by
     * the item's class, so an item whose viewType does not match its class fails with a
     * ClassCastException.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any type other than header or action, including unknown ones, gets the section row
        // layout.
        return when (viewType) {
            SidebarListItem.TYPE_HEADER -> HeaderHolder(inflater.inflate(R.layout.section_content_guide_header_row, parent, false))
            SidebarListItem.TYPE_ACTION -> ActionHolder(inflater.inflate(R.layout.section_content_guide_action_row, parent, false))
            else -> SectionHolder(inflater.inflate(R.layout.section_content_guide_section_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is FeedItemView -> (holder as HeaderHolder).bind(item)
            is ActionRowItem -> (holder as ActionHolder).bind(item)
            is SectionRowItem -> (holder as SectionHolder).bind(item)
        }
    }

    private class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.content_guide_header_title)!!
        private val action: TextView = view.findViewById(R.id.content_guide_header_action)!!

        fun bind(item: FeedItemView) {
            title.text = item.category
            val onAction = item.onActionButtonClick
            // The action appears only when there is both a label and a callback; the callback is
            // copied into a local so it can be used as non-null. Because holders are recycled, the
            // else branch must clear the listener, or a reused row would keep the previous row's
            // action.
            if (item.actionText != null && onAction != null) {
                action.text = item.actionText
                action.visibility = View.VISIBLE
                action.setOnClickListener { onAction() }
            } else {
                action.visibility = View.GONE
                action.setOnClickListener(null)
            }
        }
    }

    private class ActionHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.content_guide_row_image)!!
        private val title: TextView = view.findViewById(R.id.content_guide_row_title)!!
        private val description: TextView = view.findViewById(R.id.content_guide_row_subtitle)!!

        fun bind(item: ActionRowItem) {
            icon.setImageResource(item.iconResId)
            title.text = item.title
            description.text = item.description
            description.visibility = if (item.description.isNullOrEmpty()) View.GONE else View.VISIBLE
            // Set on every bind, replacing the listener a recycled row held for another item.
            itemView.setOnClickListener { item.onItemClick() }
        }
    }

    private class SectionHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = view.findViewById(R.id.content_guide_row_image)!!
        private val title: TextView = view.findViewById(R.id.content_guide_row_title)!!
        private val subtitle: TextView = view.findViewById(R.id.content_guide_row_subtitle)!!
        private val rightButton: ImageButton = view.findViewById(R.id.content_guide_row_button)!!

        fun bind(item: SectionRowItem) {
            title.text = item.title
            subtitle.text = item.subtitle
            subtitle.visibility = if (item.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            image.load(item.leftImageUrl) {
                // Zero means there is no placeholder resource, so Coil gets neither a placeholder
                // nor an error drawable for this row.
                if (item.leftImagePlaceholderResId != 0) {
                    placeholder(item.leftImagePlaceholderResId)
                    error(item.leftImagePlaceholderResId)
                }
                if (item.isLeftImageCircular) {
                    transformations(CircleCropTransformation())
                }
            }
            itemView.setOnClickListener { item.onItemClick() }
            val onRightClick = item.onRightButtonClick
            // The button shows only when there is a nonzero drawable and a callback. Otherwise it
            // is hidden and its listener removed, so a recycled row cannot fire a stale callback.
            if (item.rightButtonDrawable != 0 && onRightClick != null) {
                rightButton.setImageResource(item.rightButtonDrawable)
                // The tint comes from a theme attribute resolved against the row's context.
                // Without one, the filter is cleared so a recycled row drops the previous row's
                // tint.
                if (item.rightButtonFillAttr != 0) {
                    rightButton.setColorFilter(itemView.context.resolveAttrData(item.rightButtonFillAttr))
                } else {
                    rightButton.clearColorFilter()
                }
                rightButton.visibility = View.VISIBLE
                rightButton.setOnClickListener { onRightClick() }
            } else {
                rightButton.visibility = View.GONE
                rightButton.setOnClickListener(null)
            }
        }
    }
}
