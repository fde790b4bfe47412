/*
 * Callback that builds a section link handler from the given link and opens it in the activity,
 * passing the page name along.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity

class ValidSectionLinkHandler(private val activity: FlipboardActivity, private val pageName: String) : (ValidSectionLink) -> Unit {

    override fun invoke(link: ValidSectionLink) {
        openValidSectionLink(link)
    }

    private fun openValidSectionLink(link: ValidSectionLink) {
        SectionLinkHandler.build(link).open(activity, pageName)
    }
}
