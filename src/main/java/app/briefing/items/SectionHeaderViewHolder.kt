/*
 * Header row holder that sets a title and shows or hides a divider. It shows a dismiss control
 * only when a dismiss callback is passed in.
 */
package app.briefing.items

import android.view.View
import android.widget.TextView
import app.util2.setTextOrHide
import flipboard.activities.FlipboardActivity
import flipboard.briefings.app.R
import flipboard.gui.findHolderView

internal class SectionHeaderViewHolder(
    private val activity: FlipboardActivity,
    private val view: View
) : ListViewHolder(view) {
    private val titleView: TextView by findHolderView(R.id.homescreen_section_header_title)
    private val headerDividerView: View by findHolderView(R.id.homescreen_section_header_divider)
    private val dismissView: View by findHolderView(R.id.homescreen_section_header_dismiss)

    fun bind(title: String, showDivider: Boolean, onDismiss: (() -> Unit)?) {
        titleView.setTextOrHide(title)
        // GONE rather than INVISIBLE, so a hidden divider takes up no space in the header.
        if (showDivider) headerDividerView.visibility = View.VISIBLE else headerDividerView.visibility = View.GONE
        // A null callback hides the dismiss view. A non-null one shows it and replaces the
        // listener from any earlier bind, so a recycled header calls the current callback.
        if (onDismiss != null) {
            dismissView.visibility = View.VISIBLE
            dismissView.setOnClickListener { onDismiss() }
        } else {
            dismissView.visibility = View.GONE
        }
    }
}
