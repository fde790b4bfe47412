package flipboard.gui.section

import android.os.Bundle
import app.util2.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FeedRefresher
import flipboard.service.ItemMapBuilder
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Lays a section's items out on the pages of its flip view. A page holds as many items as fit the
 * view's height (at least one, at most [MAX_ITEMS_PER_PAGE]); the section's cover gets a page of its
 * own first unless covers are suppressed. The pages go to [onGroups] each time the items, the view's
 * size or the pages asked for change. As the reader nears the last page more items are fetched,
 * unless the config leaves that to the load-more page ("loadMore": "disabled").
 */
class SectionPaginator(
    private val section: Section,
    private val onGroups: (List<Group>) -> Unit,
    private val suppressMagazineCover: Boolean,
    private val activity: FlipboardActivity,
    inHomeCarousel: Boolean,
    private val tracker: SectionViewUsageTracker,
    private val navFrom: String,
    openSocialCard: Boolean,
) {
    private var groups: List<Group> = emptyList()

    /** Pages asked for by showGroup, each after the key of the page shown when asked. */
    private val shownGroups = ArrayList<Pair<String?, Group>>()
    private val removedIds = LinkedHashSet<String>()
    private var itemsPerPage = 0
    private var currentPage = 0
    private val itemTracker = ItemTracker()
    private val subscription: Disposable = section.events.events()
        .filter { it === Section.Event.ItemsChanged || it === Section.Event.Updated || it === Section.Event.EndUpdate }
        .observeOnMain()
        .subscribe { paginate() }

    /** The keys of the pages, in order. */
    val pageKeys: List<String>
        get() = groups.map { it.key }

    private fun paginate() {
        // The section's density setting adds or takes one item from what fits.
        val perPage = ((if (itemsPerPage > 0) itemsPerPage else DEFAULT_ITEMS_PER_PAGE) +
            SettingsDensityActivity.itemsPerPageChange(section.remoteId)).coerceIn(1, MAX_ITEMS_PER_PAGE)
        val items = section.items.filter { it.id == null || it.id !in removedIds }
        val pages = ArrayList<Group>()
        val cover = items.firstOrNull { it.isSectionCover() }
        if (cover != null && !suppressMagazineCover) {
            pages.add(Group(listOf(cover)))
        }
        items.filter { !it.isSectionCover() }.chunked(perPage).mapTo(pages) { Group(it) }
        for ((afterKey, group) in shownGroups) {
            val after = pages.indexOfFirst { it.key == afterKey }
            pages.add(if (after >= 0) after + 1 else pages.size, group)
        }
        groups = pages
        onGroups(pages)
    }

    fun hasContent(): Boolean = groups.isNotEmpty()

    /** What restoreState needs to lay the pages out as they were: the page size and the items removed. */
    fun saveState(): Bundle = Bundle().apply {
        putInt(KEY_ITEMS_PER_PAGE, itemsPerPage)
        putStringArrayList(KEY_REMOVED_IDS, ArrayList(removedIds))
    }

    /** Lays the pages out, as they were when state (if any) was saved, and delivers them. */
    fun restoreState(state: Bundle?) {
        if (state != null) {
            itemsPerPage = state.getInt(KEY_ITEMS_PER_PAGE)
            state.getStringArrayList(KEY_REMOVED_IDS)?.let { removedIds.addAll(it) }
        }
        paginate()
    }

    /** A new height lays the pages out again when it changes how many items fit on one. */
    fun updateSize(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        val rowHeight = ITEM_HEIGHT_DP * activity.resources.displayMetrics.density
        val perPage = (height / rowHeight).toInt().coerceIn(1, MAX_ITEMS_PER_PAGE)
        if (perPage != itemsPerPage) {
            itemsPerPage = perPage
            paginate()
        }
    }

    /** Shows the group on a page of its own after the page shown now. */
    fun showGroup(group: Group) {
        shownGroups.add(ItemMapBuilder.currentPageKey to group)
        paginate()
    }

    /** Takes the item with this id off the pages (and any page shown for it). */
    fun removeItem(id: String) {
        removedIds.add(id)
        shownGroups.removeAll { (_, group) -> group.items.any { it.id == id } }
        paginate()
    }

    fun onPageSelected(position: Int) {
        currentPage = position
        val autoLoadMore = ConfigSettingsLoader.getConfig().loadMore != "disabled"
        if (autoLoadMore && position >= groups.size - LOAD_MORE_DISTANCE && !section.isEndOfFeed && !section.isLoading &&
            section.nextPageKey != null
        ) {
            FeedRefresher.loadMore(section, false)
        }
    }

    fun onPageIdle(index: Int) {
        currentPage = index
        itemTracker.onPageShown(index)
    }

    /** Whether there is a page after the one shown. */
    fun canLoadMore(): Boolean = currentPage < groups.size - 1

    /** A section that asked to be fetched again is refreshed when it is shown. */
    fun setActive(active: Boolean) {
        if (active && section.needsRefresh && !section.isLoading) {
            FeedRefresher.refresh(section, true, section.isSpace)
        }
    }

    fun getItemTracker(): ItemTracker = itemTracker

    fun destroy() {
        subscription.dispose()
    }

    /**
     * Reports the items seen to the visit's tracker: those of each page the reader stops at while
     * the section is visible, and those tapped (the tracker counts each item once a visit).
     */
    inner class ItemTracker {
        private var visible = false

        fun setVisible(visible: Boolean) {
            this.visible = visible
            if (visible) onPageShown(currentPage)
        }

        fun onItemClick(item: FeedItem) {
            tracker.updateVisibleItems(listOf(item), section, navFrom)
        }

        internal fun onPageShown(index: Int) {
            if (visible) groups.getOrNull(index)?.let { tracker.updateVisibleItems(it.items, section, navFrom) }
        }
    }

    companion object {
        const val DEFAULT_ITEMS_PER_PAGE = 3
        const val MAX_ITEMS_PER_PAGE = 5
        private const val ITEM_HEIGHT_DP = 160
        /** More items are fetched from this many pages before the last. */
        private const val LOAD_MORE_DISTANCE = 2
        private const val KEY_ITEMS_PER_PAGE = "items_per_page"
        private const val KEY_REMOVED_IDS = "removed_ids"
    }
}
