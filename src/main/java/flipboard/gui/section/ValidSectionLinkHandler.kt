package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity

class ValidSectionLinkHandler(private val activity: FlipboardActivity, private val pageName: String) : (ValidSectionLink) -> Unit {

    override fun invoke(it: ValidSectionLink) {
        openValidSectionLink(it)
    }

    private fun openValidSectionLink(it: ValidSectionLink) {
        // Only links already typed as ValidSectionLink reach this point. pageName is passed
        // through to the open call.
        SectionLinkHandler.build(it).open(activity, pageName)
    }
}
