/*
 * Callback that adds its link to a shared set on true and removes it on false; repeated calls with
 * the same value leave the set unchanged.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

class BoardLinkToggle(
    private val selectedLinks: MutableSet<FeedSectionLink>,
    private val link: FeedSectionLink,
) : (Boolean) -> Unit {

    override fun invoke(selected: Boolean) {
        setLinkSelected(selected)
    }

    private fun setLinkSelected(selected: Boolean) {
        when {
            selected -> selectedLinks.add(link)
            else -> selectedLinks.remove(link)
        }
    }
}
