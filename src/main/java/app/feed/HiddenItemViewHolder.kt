/*
 * Shows a placeholder card for a hidden feed item. It inflates its own layout, puts the item's
 * message in a single text view, and turns clicks on the manage button into a call to the action
 * handler's startMuteActivity.
 */
package app.feed

import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.service.Section

class HiddenItemViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
    FeedItemViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.package_hidden_item, parent, false
        )
    ) {

    private val messageView: TextView = itemView.findViewById(R.id.package_hidden_item_message)!!
    private val manageButton: View = itemView.findViewById(R.id.package_hidden_item_manage_muted_sources)!!

    init {
        manageButton.setOnClickListener(::onManageClicked)
    }

    private fun onManageClicked(view: View) {
        actionHandler.startMuteActivity()
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        packageItem as HiddenItem
        val context = itemView.context
        // Newlines in the string resource become spaces, so a message "A\nB" is shown as "A B".
        val message = context.getString(packageItem.messageRes).replace("\n", " ")
        messageView.text = message
    }
}
