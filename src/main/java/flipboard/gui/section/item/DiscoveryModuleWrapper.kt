/*
 * Inflates a discovery module layout chosen by display style and page template, then forwards the
 * FeedItemView and PageOffsetListener calls to the DiscoveryModuleView found inside it. getView
 * returns the inflated root, while binding, the item and page offset changes all go to the inner
 * module. The usage tracker is handed to that module once, at construction.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.section.PageTemplates
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section
import paging.PageOffsetListener

class DiscoveryModuleWrapper(
    context: Context,
    parent: ViewGroup?,
    sectionViewUsageTracker: SectionViewUsageTracker?,
    pageTemplate: SectionPageTemplate?,
    discoveryModuleDisplayStyle: ModuleStyle,
) :
    FeedItemView, PageOffsetListener {

    private val view: View

    private val discoveryModule: DiscoveryModuleView

    init {
        // Carousels use the square layout only when the template equals the standard square
        // template, and the tall layout otherwise, including for a null template; grids always use
        // the square grid layout.
        val discoModViewResId =
            when (discoveryModuleDisplayStyle) {
                ModuleStyle.CAROUSEL ->
                    if (pageTemplate == PageTemplates.standardSquareTemplate()) {
                        R.layout.standard_square_aspect_disco_mod_carousel
                    } else {
                        R.layout.tall_large_aspect_disco_mod_carousel
                    }
                ModuleStyle.GRID -> R.layout.standard_square_aspect_disco_mod_grid
            }
        view = LayoutInflater.from(context).inflate(discoModViewResId, parent, false)
        // Each of these layouts must hold a DiscoveryModuleView with this id, or construction
        // throws.
        discoveryModule = view.findViewById<DiscoveryModuleView>(R.id.discovery_module_view)!!
        discoveryModule.sectionViewUsageTracker = sectionViewUsageTracker
    }

    override fun setContentTopPadding(topOffset: Int): Boolean {
        // do nothing
        return false
    }

    override fun isFullBleed(): Boolean = false

    override fun bind(parentSection: Section?, section: Section, feedItem: FeedItem) {
        discoveryModule.bind(parentSection, section, feedItem)
    }

    override fun getItem(): FeedItem = discoveryModule.getItem()

    override fun getView(): View = view

    override fun onPageOffsetChange(isPageActive: Boolean): Boolean =
        discoveryModule.onPageOffsetChange(isPageActive)
}
