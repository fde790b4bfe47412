package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import ads.SectionActionHandler
import ads.findActivity
import app.community.FollowDiscoveryHolder
import app.feed.FeedItemsAdapter
import app.feed.FranchiseCarouselViewHolder
import app.feed.FranchiseItemCard
import app.feed.GatewaySingleItemViewHolder
import app.feed.StatusItem
import app.feed.StatusItemViewHolder
import flipboard.core.R
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.AutoplayVideoView
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.MagazineRecCarouselView
import flipboard.gui.section.item.PostCoverView
import flipboard.gui.section.item.PostTabletItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.StoryboardVideoView
import flipboard.gui.section.item.StoryboardView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import items.StatusContentItem
import items.ValidItem

/**
 * Makes the view that draws an item on a tablet's section page, by the item's type: a video that has a
 * clip to play inline plays it ([AutoplayVideoView]), another video gets a video's card, the audio card (with its play button and action bar) for audio, a post's
 * multi-column card for anything else; a status or a group the card the phone feed gives it; a section link's card (with its follow button) for a link to a section,
 * the storyboard card (its tile, curator and action bar) for a link to a storyboard, a carousel of magazines for a
 * recommendation of magazines, the list of topics to follow for a recommendation of topics, a storyboard
 * itself (a group of stories) its carousel of pages, a section's cover its cover tile.
 */
object FeedItemViews {
    /** How the views of a storyboard's pages are drawn; handed from the page to its storyboard. */
    class ViewFlags

    fun createItemView(context: Context, item: FeedItem): FeedItemView = when {
        item.isStoryBoard -> StoryboardView(context)
        item.isSectionCover -> PostCoverView(context)
        item.isVideo && (item.videoClipURL ?: item.h264URL) != null -> AutoplayVideoView(context)
        item.isVideo -> VideoItemView(context)
        item.isAudio -> LayoutInflater.from(context).inflate(R.layout.item_audio, null) as AudioView
        item.isStoryboardSection -> StoryboardItemView(context)
        item.isRecommendedMagazines -> MagazineRecCarouselView(context)
        item.isRecommendedTopics -> app.community.FollowDiscoveryHolder(context, android.widget.FrameLayout(context))
        item.isSection -> LayoutInflater.from(context).inflate(R.layout.item_section_link, null) as SectionLinkItemView
        item.isStatus || (item.isGroup && !item.items.isNullOrEmpty()) -> FeedRowItemView(context)
        else -> PostTabletItemView(context)
    }

    /**
     * A status or a group on a page, drawn as the phone feed draws it: the status card with its text and embedded item
     * ([StatusItemViewHolder]), a group of one item as that item's gateway card ([GatewaySingleItemViewHolder]), a
     * larger group as a carousel of its items' tiles ([FranchiseCarouselViewHolder]).
     */
    private class FeedRowItemView(context: Context) : FrameLayout(context), FeedItemView {
        private var item: FeedItem? = null

        override fun getView(): View = this

        override fun getItem(): FeedItem? = item

        override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
            this.item = item
            val valid = item.toValidItem() ?: return
            val handler = SectionActionHandler(findActivity(), null, section, null, null, null, null, "layout", null)
            @Suppress("UNCHECKED_CAST")
            val row = if (valid is StatusContentItem<*>) {
                StatusItem(valid as StatusContentItem<FeedItem>, item.flipAttributionItem?.toValidItem(), ValidItem.Size.Undefined, null, false)
            } else {
                FeedItemsAdapter.groupRow(valid, item)
            }
            val holder = when (row) {
                is StatusItem -> StatusItemViewHolder.create(section, row.viewType, this, handler)
                is FranchiseItemCard -> GatewaySingleItemViewHolder(this, handler)
                else -> FranchiseCarouselViewHolder(this, handler)
            }
            removeAllViews()
            addView(holder.itemView)
            holder.bind(row, section)
        }
    }

    /**
     * The form a storyboard's pages call: the view of [item]'s type (in the carousel, a video of
     * the storyboard's own plays in its page), tagged with the item for
     * [onClickListener], reporting to [usageTracker]; the other values are the caller's page state.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createItemView(
        inflater: LayoutInflater,
        parent: ViewGroup,
        section: Section,
        previousSection: Section?,
        item: FeedItem,
        isTopItem: Boolean,
        viewFlags: ViewFlags,
        inCarousel: Boolean,
        fullBleed: Boolean,
        onClickListener: View.OnClickListener?,
        onLongClickListener: View.OnLongClickListener?,
        isHeaderOverlay: Boolean,
        usageTracker: SectionViewUsageTracker?,
    ): FeedItemView = when {
        // A storyboard's own video plays in the page, muted, looping.
        inCarousel && item.isVideo && item.customizerVideoUrl != null -> StoryboardVideoView(inflater.context)
        else -> createItemView(inflater.context, item)
    }.also { itemView ->
        itemView.view.tag = item
        itemView.view.setOnClickListener(onClickListener)
        when (itemView) {
            is AutoplayVideoView -> itemView.sectionViewUsageTracker = usageTracker
            is MagazineRecCarouselView -> itemView.sectionViewUsageTracker = usageTracker
        }
    }
}
