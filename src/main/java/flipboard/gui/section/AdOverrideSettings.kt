package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * What a share action shares, and how: an item or a section.
 */
sealed class AdOverrideSettings {
    /**
     * Shares item. type names the share target chosen up front (null lets the user pick in the
     * share sheet); flag says whether the sheet also offers flipping the item into a magazine.
     */
    class ItemShareInfo(val item: FeedItem, val type: String? = null, val flag: Boolean = true) : AdOverrideSettings()

    /** Shares (or invites to) section; type as for an item. */
    class SectionShareInfo(val section: Section, val type: String? = null) : AdOverrideSettings()
}
