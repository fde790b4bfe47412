/*
 * Base view for a discovery module: bind stores the feed item and section, then hands off to the
 * subclass's bindContent, which draws from those stored fields. The view is its own view, is never
 * full bleed, ignores top padding, and echoes the page-active flag back from page offset changes.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import paging.PageOffsetListener

abstract class DiscoveryModuleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), FeedItemView, PageOffsetListener {

    /**
     * Set only in bind, so calling getItem before the first bind throws because the property is
     * lateinit.
     */
    protected lateinit var feedItem: FeedItem
    protected var section: Section? = null

    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    override fun getView(): View = this

    override fun getItem(): FeedItem = feedItem

    override fun setContentTopPadding(topOffset: Int): Boolean = false

    override fun isFullBleed(): Boolean = false

    override fun bind(parentSection: Section?, section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        this.section = section
        bindContent()
    }

    abstract fun bindContent()

    override fun onPageOffsetChange(isPageActive: Boolean): Boolean = isPageActive
}
