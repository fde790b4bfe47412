package flipboard.preference

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * A settings category that may draw a divider above it, and that may be collapsible: without a
 * title, a collapsible category takes no room of its own, only its rows show.
 */
class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {
    var isCollapsible = false
    private var showDivider = false

    fun setShowDivider(show: Boolean) {
        showDivider = show
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.isDividerAllowedAbove = showDivider
        if (isCollapsible && title.isNullOrEmpty()) {
            holder.itemView.visibility = View.GONE
            holder.itemView.layoutParams?.height = 0
        } else {
            holder.itemView.visibility = View.VISIBLE
            holder.itemView.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
