package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FeedItemValidator
import flipboard.service.Section

/**
 * One page of a section's flip view: the items laid out together on it, in the areas of its [template]. [key] names
 * the page by its items, so the same items give the same key however often the pages are laid out. A page with
 * [hideHeader] has no section header (toolbar) on top.
 */
class Group(
    val items: List<FeedItem>,
    val pageType: PageType = PageType.REGULAR,
    val template: SectionPageTemplate = PageTemplates.forItemCount(items.size),
    val hideHeader: Boolean = false,
) {
    enum class PageType { REGULAR, AD }

    val key: String
        get() = items.joinToString(",") { it.id ?: "" }

    /** The pagebox on the page (a module of suggestions the server put in the feed: a list, grid or carousel), if any. */
    val pagebox: FeedItem?
        get() = items.firstOrNull { it.type in FeedItemValidator.PAGEBOX_TYPES }

    fun isPageboxUsed(): Boolean = pagebox != null

    /**
     * The franchise the page's items come from, when the server grouped them under one (a group item drawn as a
     * "franchise"): its banner's title, the address of its own feed and the group item.
     */
    val franchiseMeta: FranchiseInfo?
        get() = items.firstOrNull()?.parentGroup?.takeIf { it.groupRenderHints?.type == "franchise" }
            ?.let { FranchiseInfo(it.title, it.sourceURL, it) }

    /** The scripts of the measurement vendors that verify the page's ad (its first item), if it is one that has them. */
    val openMeasurementVerification: List<String>?
        get() = items.firstOrNull()?.flintAd?.vendor_verification_scripts

    companion object {
        /**
         * How well [item] suits [area] of a page [width] by [height] pixels: the area's size in thousands of square
         * pixels, doubled for an item with an image (which a large area shows best), halved for one with neither
         * image nor text. [why] gets the reasons.
         */
        @Suppress("UNUSED_PARAMETER")
        fun computeScore(width: Int, height: Int, area: SectionPageTemplate.Area, section: Section, item: FeedItem, portrait: Boolean, why: StringBuilder): Int {
            var score = (area.getWidth(portrait) * width * area.getHeight(portrait) * height / 1000).toInt()
            why.append("area ").append(score)
            if (item.availableImage != null) {
                score *= 2
                why.append(", image")
            } else if (item.title.isNullOrEmpty() && item.text.isNullOrEmpty()) {
                score /= 2
                why.append(", empty")
            }
            return score
        }
    }
}
