/*
 * Opens the commentary's first section link in the social bar, doing nothing if it has no links or
 * firstLink returns null.
 */
package flipboard.gui.section.item

import com.flipboard.data.models.Commentary
import links.SectionLinkUtils

internal class FirstSectionLinkLambda(
    private val commentary: Commentary,
    private val socialBar: ItemSocialBar
) : () -> Unit {
    override fun invoke() {
        commentary.sectionLinks?.let { links ->
            SectionLinkUtils.firstLink(links)?.let { link ->
                socialBar.openSectionLink(link)
            }
        }
    }
}
