/*
 * Shows a header row's title in its text view. bind casts the item to HeaderItem, so any other
 * ViewItem type throws ClassCastException.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.util2.setTextOrHide
import flipboard.core.R

class SectionHeaderViewHolder(parent: ViewGroup) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_feed_header, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.tv_player_feed_header_title)!!

    override fun bind(item: ViewItem) {
        titleView.setTextOrHide((item as HeaderItem).title)
    }
}
