/*
 * Opens the commentary's last section link in the social bar, doing nothing if it has no links or
 * lastLink returns null.
 */
package flipboard.gui.section.item

import com.flipboard.data.models.Commentary
import links.SectionLinkUtils

internal class LastSectionLinkLambda(
    private val commentary: Commentary,
    private val socialBar: ItemSocialBar
) : () -> Unit {
    override fun invoke() {
        commentary.sectionLinks?.let { links ->
            SectionLinkUtils.lastLink(links)?.let { link ->
                socialBar.openSectionLink(link)
            }
        }
    }
}
