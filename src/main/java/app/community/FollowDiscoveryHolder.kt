/*
 * Wraps a follow-discovery list view as a feed item. bindItem stores the list section and the
 * unwrapped franchise item, then binds both into the inflated list. getItem hands back the
 * original feed item. When the page becomes active, onPageOffsetChange reports the list as
 * displayed and stamps the display time into the section's metadata. bindItem must run before
 * onPageOffsetChange, because section is lateinit.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import paging.PageOffsetListener
import items.FranchiseItemWrapper as FranchiseItem
import flipboard.core.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section

/**
 * Displays the follow-discovery list of recommended topics.
 */
class FollowDiscoveryHolder(context: Context, parent: ViewGroup) : FeedItemView, PageOffsetListener {

    /**
     * attachToRoot is false, so the parent only supplies layout params and the view stays
     * unattached until it is returned by getView.
     */
    private val listView = LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list, parent, false) as FollowDiscoveryListView
    private lateinit var section: Section
    private var pageListener: SectionViewUsageTracker? = null
    private var franchiseItem: FranchiseItem<FeedItem>? = null

    override fun isOffsetAllowed(offset: Int) = false

    fun setPageListener(listener: SectionViewUsageTracker?) {
        pageListener = listener
    }

    override fun bindItem(section: Section?, listSection: Section, item: FeedItem) {
        listSection.let {
            this.section = it
        }
        (item.toValidItem() as FranchiseItem<FeedItem>).let {
            franchiseItem = it
            listView.bind(listSection, it)
        }
    }

    override fun getItem() = franchiseItem?.originalItem()

    override fun getView() = listView

    fun isDismissible() = false

    /**
     * Returns the active flag unchanged; tracking runs only when the page is active and an item
     * has been bound.
     */
    override fun onPageOffsetChange(active: Boolean): Boolean {
        val item = getItem()
        if (item != null && active) {
            pageListener?.trackPageboxDisplayed(section, item, "pageboxList", "recommended_topics", item.itemInsertIndex)
            section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        return active
    }
}
