/*
 * Holds the activity, an optional section, the navigation source and two flags, both false by
 * default, which are passed along when navigating to a section.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

class SectionNavArgs(
    val flipboardActivity: FlipboardActivity,
    val section: Section?,
    val navFrom: String,
    val isPromotedItem: Boolean = false,
    val isScrolling: Boolean = false
) {
    /**
     * Equals the primary constructor with both flags false, giving callers that cannot use Kotlin
     * default arguments, such as Java code, a three-argument form.
     */
    constructor(flipboardActivity: FlipboardActivity, section: Section?, navFrom: String) :
        this(flipboardActivity, section, navFrom, false, false)

    /** The same values under the names SocialActionRouter reads them by. */
    val activity: FlipboardActivity get() = flipboardActivity
    val promotedItem: Boolean get() = isPromotedItem
    val scrolling: Boolean get() = isScrolling
}
