/*
 * Holds the views of one inflated action list row so callers can fill them in. The constructor
 * inflates the layout against the parent and looks up the title, description, icon, badge and
 * selected-icon views.
 */
package ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.AttributionBadgeView

class ActionListItemHolder(parent: ViewGroup) {
    /**
     * The view is inflated with attachToRoot false, so the caller must add rootView to a parent
     * itself.
     */
    val rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.action_list_item, parent, false)
    /**
     * Each lookup uses !!, so a layout without one of these ids fails when the holder is built,
     * not later when a field is used.
     */
    val titleView: TextView = rootView.findViewById<TextView>(R.id.action_list_item_title)!!
    val descriptionView: TextView = rootView.findViewById<TextView>(R.id.action_list_item_description)!!
    val iconView: ImageView = rootView.findViewById<ImageView>(R.id.action_list_item_icon)!!
    val badgeView: AttributionBadgeView = rootView.findViewById<AttributionBadgeView>(R.id.action_list_item_badge)!!
    val selectedIconView: View = rootView.findViewById<View>(R.id.action_list_item_selected_icon)!!
}
