package app.boards

import ads.SectionStateHolder
import android.content.Context
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A section's feed list (such as app.feed.SectionFeedView) on [BaseSectionPresenter]'s frame: it
 * keeps the visit's [usageSession] in the screen's model, and lets the screen bring it back to the
 * top or tell it that it is shown.
 */
abstract class SectionPresenter(
        section: Section,
        model: SectionStateHolder,
        navFrom: String,
) : BaseSectionPresenter(section, model, navFrom) {

    /** The tracker of this visit to the section; the screen's model keeps it as the section's state. */
    abstract val usageSession: SectionViewUsageTracker

    abstract override fun getFeedItems(): List<FeedItem>

    /** The feed has its first page: rows are shown and may be tracked. */
    protected val hasLoaded: Boolean
        get() = getSection().isLoaded

    /** Where ads are placed: the context of the list's views. */
    protected val placementContext: Context
        get() = rootView.context

    override fun createSectionState(): SectionViewUsageTracker = usageSession

    override fun onReturnToTop() {
        show()
    }

    /** Scrolls the list to its first row, at once or (with [animate]) smoothly. */
    fun scrollToTop(animate: Boolean) {
        if (animate) {
            recyclerView.smoothScrollToPosition(0)
        } else {
            recyclerView.scrollToPosition(0)
        }
    }

    /** The list is on screen: the rows it shows count as displayed. */
    abstract fun show()
}
