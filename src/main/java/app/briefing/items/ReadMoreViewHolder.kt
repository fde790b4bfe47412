/*
 * Binds a button that opens a section by its remote id. The button's label is a localized format
 * string filled with the section title.
 */
package app.briefing.items

import android.view.View
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.briefings.app.R
import flipboard.gui.IconButton
import flipboard.gui.findHolderView
import app.util2.StringFormatter
import ads.WelnetixStrings
import ads.BriefingNavigator

class ReadMoreViewHolder(
    private val activity: FlipboardActivity,
    private val view: View,
) : ListViewHolder(
    view,
) {
    private val readMoreButton by findHolderView<IconButton>(R.id.homescreen_read_more_button)

    /**
     * Shows the button only when both title and remoteId are non-null. Each call sets visibility
     * in both branches, so a hidden or shown state from an earlier bind never carries over.
     */
    fun bind(title: String?, remoteId: String?) {
        if (title != null && remoteId != null) {
            val template = WelnetixStrings.getMoreFromSectionFormat(activity)

            readMoreButton.setText(
                StringFormatter.format(template, title))

            // The click builds a section link from this call's values, so rebinding replaces the
            // target along with the listener.
            readMoreButton.setOnClickListener {
                val sectionLink = ValidSectionLink(
                    remoteid = remoteId,
                    title = title,
                )

                BriefingNavigator.openSection(
                    activity,
                    sectionLink,
                    false,
                    "briefing_read_more",
                    campaign = "briefing_plus_more_from_section",
                )
            }
            readMoreButton.visibility = View.VISIBLE
        } else {
            readMoreButton.visibility = View.GONE
        }
    }
}
