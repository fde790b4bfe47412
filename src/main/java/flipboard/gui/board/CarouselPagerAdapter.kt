package flipboard.gui.board

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionFeedViewModel
import flipboard.core.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.space.TopicSpaceView

/**
 * The pages of the home carousel: one for each of the user's favorite sections (its feed, a
 * [TopicSpaceView] made for the carousel), then the board creator as the last page. The title strip
 * above the pager shows the same pages by title.
 */
class CarouselPagerAdapter(
    private val activity: FlipboardActivity,
    private val model: HomeCarouselActivity.Model,
    private val viewPager: HomeCarouselViewPager,
    private val titleSlider: SlidingTitleLayout,
    private val onScrollPositionChanged: (Float) -> Unit,
    onBoardSelected: (TopicInfo) -> Unit,
    private val onCreatePageVisible: (Boolean) -> Unit,
) : PagerAdapter() {

    /** A page of the carousel: the view it shows. */
    open class Page(val contentView: View)

    /** A favorite section's page. Only the selected page counts as shown (its visit is tracked). */
    inner class SectionPage(val section: Section, savedState: Bundle?) : Page(FrameLayout(activity)) {
        private val feed = TopicSpaceView(activity, feedModel, section, "home_carousel", null, null, false, true, false,
                activity.resources.getDimensionPixelSize(R.dimen.item_space), false)
        private var selected = false

        /** The page is shown full height; the carousel's pages never are. */
        val isExpanded = false

        val savedState: Bundle?
            get() = feed.getSavedInstanceState()

        init {
            (contentView as ViewGroup).addView(feed.contentView)
            feed.onCreate(savedState)
        }

        fun setSelectedFlag(selected: Boolean, fromUser: Boolean) {
            this.selected = selected
            feed.setLoadingState(selected, fromUser)
            if (selected) refreshIfReady(this)
        }

        fun setLoadingState(active: Boolean, moreItemsLeftToLoad: Boolean) = feed.setLoadingState(active, moreItemsLeftToLoad)

        fun refreshOnResume() = feed.refreshFeed()

        fun scrollToTop() = feed.returnToTopOfFeed(false)

        val feedItems: List<FeedItem>
            get() = feed.getFeedItems()

        internal fun destroy() = feed.onDestroy()
    }

    private val feedModel = ViewModelProvider(activity)[SectionFeedViewModel::class.java]
    private var sections: List<Section> = emptyList()
    private val pages = HashMap<Int, Page>()
    private var pendingState: Pair<Int, Bundle>? = null
    private var flipOpen = false

    /** The board creator, the last page. */
    val createBoardPresenter = BoardCreator(activity, onBoardSelected)
    private val createBoardPage = Page(createBoardPresenter.contentView)

    /** The index of the board creator's page. */
    val lastIndex: Int
        get() = sections.size

    val currentPosition: Int
        get() = viewPager.currentItem

    val currentFeedItems: List<FeedItem>?
        get() = getPageAt(currentPosition)?.feedItems

    init {
        titleSlider.setPager(viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // How far the pager stands into the last page: 1 on the board creator. Counted in pixels over the
                // pager's width, since with the page margin the pager reports the last page as just short of it.
                val progress = (position - (lastIndex - 1) + positionOffsetPixels.toFloat() / viewPager.width).coerceIn(0f, 1f)
                onScrollPositionChanged(progress)
                createBoardPresenter.applyProgress(progress)
                onCreatePageVisible(position + positionOffset > lastIndex - 1)
            }
        })
    }

    /** The page state saved by an earlier home screen, given to that page when it is made. */
    fun setPendingState(state: Pair<Int, Bundle>?) {
        pendingState = state
    }

    /** Shows [newSections] as the pages, keeping the pages of sections still shown. */
    fun setSections(newSections: List<Section>) {
        pages.entries.removeAll { (_, page) -> page is SectionPage && page.section !in newSections && run { page.destroy(); true } }
        val kept = pages.values.filterIsInstance<SectionPage>().associateBy { it.section }
        // The board creator keeps its page only where it stood; moved, the pager makes it again (and
        // the page shown before the move stays the current one).
        val createPageShown = pages.values.any { it === createBoardPage } && newSections.size == sections.size
        pages.clear()
        newSections.forEachIndexed { index, section -> kept[section]?.let { pages[index] = it } }
        sections = newSections
        if (createPageShown) pages[lastIndex] = createBoardPage
        notifyDataSetChanged()
        titleSlider.setElements(titleElements)
    }

    fun getSectionAt(position: Int): Section? = sections.getOrNull(position)

    fun getPageAt(position: Int): SectionPage? = pages[position] as? SectionPage

    fun getCurrentPage(): Page? = pages[currentPosition]

    /** The section's remote id for a section page, "create_board" for the last page. */
    fun getPageType(position: Int): String? = if (position == lastIndex) "create_board" else getSectionAt(position)?.remoteId

    /**
     * The page of the section with [remoteId]; when no page shows it, -2 (the pager stays where it is)
     * or, without [keepPagerWhenMissing], -1.
     */
    fun findSectionPosition(remoteId: String, keepPagerWhenMissing: Boolean = true): Int {
        val index = sections.indexOfFirst { it.remoteId == remoteId }
        return if (index >= 0) index else if (keepPagerWhenMissing) -2 else -1
    }

    /** While the home screen is open, the current page's section is fetched when it has none loaded. */
    fun setFlipOpen(open: Boolean) {
        flipOpen = open
        refreshIfReady()
    }

    fun refreshIfReady() {
        getPageAt(currentPosition)?.let { refreshIfReady(it) }
    }

    private fun refreshIfReady(page: SectionPage) {
        if (flipOpen && !page.section.isLoaded && !page.section.isLoading) page.refreshOnResume()
    }

    override fun getCount(): Int = sections.size + 1

    override fun isViewFromObject(view: View, obj: Any): Boolean = (obj as Page).contentView === view

    override fun getItemPosition(obj: Any): Int = pages.entries.firstOrNull { it.value === obj }?.key ?: POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position] ?: if (position == lastIndex) {
            createBoardPage
        } else {
            val state = pendingState?.takeIf { it.first == position }?.second
            if (state != null) pendingState = null
            SectionPage(sections[position], state)
        }
        pages[position] = page
        (page.contentView.parent as? ViewGroup)?.removeView(page.contentView)
        container.addView(page.contentView)
        if (position == currentPosition && page is SectionPage) page.setSelectedFlag(activity.isRunning, false)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val page = obj as Page
        container.removeView(page.contentView)
        if (page is SectionPage) {
            page.destroy()
            pages.entries.removeAll { it.value === page }
        }
    }

    /** The title strip's elements: the sections' titles, then the board creator's. */
    private val titleElements = object : SlidingTitleLayout.Elements {
        override val count: Int
            get() = getCount()

        override fun getTitle(position: Int): CharSequence =
            getSectionAt(position)?.title ?: activity.getString(R.string.vertical_create_placeholder_title)

        override fun getImage(position: Int): Image? = null

        override fun getFallbackImage(position: Int): Image? = null

        override fun isSelected(position: Int): Boolean = false

        override fun isExpanded(position: Int): Boolean = false
    }

}
