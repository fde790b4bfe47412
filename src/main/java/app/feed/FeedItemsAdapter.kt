package app.feed

import ads.SectionActionHandler
import adtargeting.BrandSafetyTargeting
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FloaterManager
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.StatusItemComposeView
import flipboard.model.FeedItem
import flipboard.model.getValidCore
import flipboard.model.toValidImage
import flipboard.model.toValidItem
import flipboard.model.toValidSectionLink
import flipboard.model.toAudioItem
import flipboard.model.toVideoItem
import flipboard.service.AdManager
import flipboard.service.AdRuntime
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceView
import items.CoverFeedItem
import items.FeedItemWrapper
import items.FranchiseItemWrapper
import items.StatusContentItem
import items.ValidItem

/**
 * The rows of a section's feed list ([SectionFeedView]): each item the section brings drawn with the
 * card of its kind (a section's tile, a video's card, a post card, an audio item's post card with its
 * play button), the ads the ad manager places between them, and the end-of-feed card. Binding a row
 * within a screen ([pageSize] rows) of the end asks the server for the next page.
 */
class FeedItemsAdapter(
    private val activity: FlipboardActivity,
    private val layoutManager: LinearLayoutManager,
    private val adManager: AdManager,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: TopicSpaceView.SavedState?,
    private val actionHandler: SectionActionHandler,
    private val adListener: SectionFeedView.AdEventListener,
    private val feedConfig: Section.Meta,
    private val isInHomeCarousel: Boolean,
    private val pageSize: Int,
    private val viewportHeight: Int,
    private val usageSession: SectionViewUsageTracker,
) : RecyclerView.Adapter<FeedItemViewHolder>() {

    /** The rows, in order. */
    val items = ArrayList<PackageItem>()

    /** The rows of similar articles inserted after the reader opened an item: set apart with a gap above. */
    private val similarArticles = HashSet<PackageItem>()

    /** Sets each inserted similar article apart from the row above it. */
    val articleInsertHandler = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position != RecyclerView.NO_POSITION && items.getOrNull(position) in similarArticles) {
                outRect.top = view.resources.getDimensionPixelSize(R.dimen.spacing_12)
            }
        }
    }

    /** The height of the rows above the first item (none: the list starts with the items). */
    val headerOffset: Int = 0

    /** The last item wholly or partly on screen. */
    val lastVisibleItem: ValidItem<FeedItem>?
        get() = getVisibleItems().filterIsInstance<ItemInfo<*>>().lastOrNull()?.validItem

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedItemViewHolder {
        return when (val type = CardType.Type.ItemViewType.entries[viewType]) {
            CardType.Type.ItemViewType.ITEM_SECTION -> SectionPackageViewHolder(section, parent, actionHandler)
            CardType.Type.ItemViewType.ITEM_STATUS_SMALL, CardType.Type.ItemViewType.ITEM_STATUS_MEDIUM,
            CardType.Type.ItemViewType.ITEM_STATUS_SECTION ->
                StatusItemViewHolder.create(section, type, parent, actionHandler)
            CardType.Type.ItemViewType.ITEM_STATUS_COMPOSE -> StatusItemComposeView.Holder(parent, actionHandler)
            CardType.Type.ItemViewType.ITEM_INTRO -> PackageIntroViewHolder(parent, actionHandler)
            CardType.Type.ItemViewType.FRANCHISE_SINGLE -> GatewaySingleItemViewHolder(parent, actionHandler)
            CardType.Type.ItemViewType.FRANCHISE_CAROUSEL -> FranchiseCarouselViewHolder(parent, actionHandler)
            CardType.Type.ItemViewType.ITEM_HOME_CAROUSEL_COVER -> HomeCarouselViewHolder(parent, actionHandler)
            CardType.Type.ItemViewType.PAGEBOX_MAGAZINES -> MagazinePageboxViewHolder(parent, actionHandler)
            CardType.Type.ItemViewType.FEED_HEADER_PACKAGE -> PackageHeaderViewHolder(parent, actionHandler)
            CardType.Type.ItemViewType.FEED_HEADER_PACKAGE_CONDENSED -> PackageHeaderCondensedViewHolder(parent, actionHandler)
            CardType.Type.ItemViewType.ITEM_VIDEO_SMALL, CardType.Type.ItemViewType.ITEM_VIDEO_MEDIUM ->
                VideoItemViewHolder.create(section, type, parent, actionHandler)
            CardType.Type.ItemViewType.AD_MRAID, CardType.Type.ItemViewType.AD_MRAID_FULL_PAGE ->
                AdContainerViewHolder.createAdContainer(parent, adManager, type == CardType.Type.ItemViewType.AD_MRAID_FULL_PAGE)
            CardType.Type.ItemViewType.AD_NO_AD -> NoAdViewHolder(parent.context)
            CardType.Type.ItemViewType.AD_VAST -> PersistentVideoAdViewHolder.create(parent, adManager, section)
            CardType.Type.ItemViewType.AD_CONSTRUCTED_NATIVE_DFP -> NativeAdItemViewHolder.create(parent, adListener, true, viewportHeight)
            CardType.Type.ItemViewType.ITEM_SECTION_STORYBOARD,
            CardType.Type.ItemViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD -> StoryboardSectionItemViewHolder(parent, section, actionHandler)
            CardType.Type.ItemViewType.END_OF_FEED -> EndOfFeedViewHolder(parent.context)
            CardType.Type.ItemViewType.PACKAGE_ACTIONS -> PackageActionsViewHolder(parent, actionHandler)
            CardType.Type.ItemViewType.ITEM_HIDDEN -> HiddenItemViewHolder(parent, actionHandler)
            CardType.Type.ItemViewType.FOLLOW_DISCOVERY -> FollowDiscoveryViewHolder(parent.context, parent, viewportHeight)
            CardType.Type.ItemViewType.FEED_HEADER_PROFILE -> ProfileHeaderViewHolder(parent, actionHandler)
            CardType.Type.ItemViewType.FEED_HEADER_MAGAZINE -> MagazineHeaderViewHolder(parent, actionHandler)
            CardType.Type.ItemViewType.FEED_HEADER_TOPIC -> TopicHeaderViewHolder(parent, subsectionsBarState, actionHandler)
            else -> GenericItemViewHolder.create(section, type, parent, actionHandler)
        }
    }

    override fun onBindViewHolder(holder: FeedItemViewHolder, position: Int) {
        holder.bind(items[position], section)
        if (position >= items.size - pageSize && section.canLoadMore() && !section.isLoading) {
            FeedRefresher.loadMore(section, true)
        }
    }

    /** Adds [item] at the end (before the end-of-feed card, if any) as the row of its kind; an item hidden or muted is left out. */
    fun addItem(item: ValidItem<FeedItem>) {
        if (section.isItemHidden(item.legacyItem)) return
        addHeaderRow()
        val end = items.indexOfFirst { it is EndOfFeedItem }.let { if (it == -1) items.size else it }
        items.add(end, rowFor(item))
        notifyItemInserted(end)
    }

    private fun rowFor(item: ValidItem<FeedItem>): PackageItem {
        val legacy = item.legacyItem
        return when {
            // A status (with the item it refers to embedded), a group's tiles, a section's cover: rows of their own.
            item is StatusContentItem<*> -> @Suppress("UNCHECKED_CAST")
                StatusItem(item as StatusContentItem<FeedItem>, legacy.flipAttributionItem?.toValidItem(), ValidItem.Size.Undefined, null, false)
            // In the home carousel a group is the page's top card: its items a row of covers.
            isInHomeCarousel && legacy.isGroup && !legacy.items.isNullOrEmpty() ->
                HomeCarouselItem(legacy.items.mapNotNull { it.toValidItem() }.filter { HomeCarouselItem.isCarouselEligible(it) })
            legacy.isGroup && !legacy.items.isNullOrEmpty() -> groupRow(item, legacy)
            // A magazine's cover heads its feed as the magazine's header.
            legacy.isSectionCover && section.isMagazine -> MagazineCoverItem(coverRow(legacy).coverItem, false)
            legacy.isSectionCover -> coverRow(legacy)
            legacy.isRecommendedMagazines && !legacy.items.isNullOrEmpty() -> @Suppress("UNCHECKED_CAST")
                MagazinePageboxItem(legacy.items.mapNotNull { it.toValidItem() as? FeedItemWrapper<FeedItem> }.map { SectionItemModel(it, true) }, item.title)
            item is FeedItemWrapper<*> && legacy.isStoryboardSection -> @Suppress("UNCHECKED_CAST") ItemSectionStoryboard(item as FeedItemWrapper<FeedItem>, false)
            item is FeedItemWrapper<*> -> @Suppress("UNCHECKED_CAST") SectionItemModel(item as FeedItemWrapper<FeedItem>, false)
            legacy.isRecommendedTopics -> RecommendedTopicsItem(legacy.items.orEmpty().mapNotNull { it.toValidItem() as? FeedItemWrapper<FeedItem> })
            legacy.isVideo && legacy.toVideoItem() != null -> VideoItem(CardType.Type.ItemViewType.ITEM_VIDEO_MEDIUM, legacy.toVideoItem()!!, false)
            else -> GenericItem(
                if (legacy.availableImage != null) CardType.Type.ItemViewType.ITEM_POST_MEDIUM else CardType.Type.ItemViewType.ITEM_POST_SMALL,
                (if (legacy.isAudio) legacy.toAudioItem() else null) ?: item,
                false,
            )
        }
    }

    /** A section's cover: the package's header, condensed when the cover has no picture. */
    private fun coverRow(cover: FeedItem): CoverPackageItem {
        val coverItem = CoverFeedItem(
            cover.getValidCore(false)!!, cover.availableImage?.toValidImage(), cover.authorImage?.toValidImage(),
            null, cover.strippedExcerptText, cover.authorSectionLink?.toValidSectionLink(),
        )
        return if (coverItem.image != null) FeedHeaderPackageItem(coverItem, true, false) else PackageCoverCard(coverItem, true)
    }

    fun clear() {
        items.clear()
        similarArticles.clear()
        notifyDataSetChanged()
    }

    /**
     * Opens a profile's feed with its header row (its name and counts), and a topic's that offers
     * subsections with its own (its title, followers and the subsections' bar; without subsections
     * the action bar names the topic), once the feed brings its first row; a feed that fails shows
     * no rows.
     */
    private fun addHeaderRow() {
        if (items.isNotEmpty()) return
        val header = when {
            section.isProfile -> ProfileHeaderItem()
            section.isTopic && !subsections.isNullOrEmpty() -> TopicHeaderPackageItem(parentSection, subsections)
            else -> return
        }
        items.add(header)
        notifyItemInserted(0)
    }

    /** Closes the list with the end-of-feed card: the section's no-items text when it brought none. */
    fun addEndOfFeedCard() {
        if (items.any { it is EndOfFeedItem }) return
        addHeaderRow()
        val message = if (items.none { it is ItemInfo<*> }) {
            feedConfig.noItemsText ?: section.emptyMessage ?: activity.getString(R.string.section_no_items)
        } else {
            activity.getString(R.string.end_of_feed_message)
        }
        items.add(EndOfFeedItem(message))
        notifyItemInserted(items.size - 1)
        // A shareable section's feed closes with its share actions.
        if (feedConfig.canShare && items.any { it is ItemInfo<*> }) {
            items.add(PackageActionsItem(isEdition = feedConfig.numbered))
            notifyItemInserted(items.size - 1)
        }
    }

    /** Puts the row saying why ([messageRes]) in place of the row of the item [itemId] the user hid. */
    fun hideItem(itemId: String, messageRes: Int) {
        val index = indexOfItem(itemId)
        if (index >= 0) {
            items[index] = HiddenItem(messageRes)
            notifyItemChanged(index)
        }
    }

    /** The rows (partly) on screen. */
    fun getVisibleItems(): List<PackageItem> {
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return emptyList()
        return items.subList(first.coerceIn(0, items.size), (last + 1).coerceIn(0, items.size)).toList()
    }

    /** The next [count] rows below the screen. */
    fun getUpcomingItems(count: Int): List<PackageItem> {
        val start = (layoutManager.findLastVisibleItemPosition() + 1).coerceAtLeast(0)
        return items.drop(start).take(count)
    }

    fun indexOfItem(itemId: String?): Int = items.indexOfFirst { (it as? ItemInfo<*>)?.validItem?.id == itemId }

    /** Redraws the row of the item [itemId] with the item as it is now ([update]). */
    fun updateItem(itemId: String, update: FeedItem) {
        val index = indexOfItem(itemId)
        val row = items.getOrNull(index) as? ItemInfo<*> ?: return
        val legacy = row.validItem.legacyItem
        legacy.setLiked(update.isLiked)
        notifyItemChanged(index)
    }

    fun removeItem(itemId: String) {
        val index = indexOfItem(itemId)
        if (index >= 0) {
            similarArticles.remove(items.removeAt(index))
            notifyItemRemoved(index)
        }
    }

    /** Inserts a similar article at [index], set apart by [articleInsertHandler]. */
    fun insertSimilarArticle(item: ValidItem<FeedItem>, index: Int) {
        val row = rowFor(item)
        val at = index.coerceAtMost(items.size)
        items.add(at, row)
        similarArticles.add(row)
        notifyItemInserted(at)
    }

    /** Drops the rows of items whose source the user muted. */
    fun notifyMutedSourcesChanged() {
        val user = FlipboardManager.instance.currentUser
        val muted = items.filter { row -> (row as? ItemInfo<*>)?.validItem?.legacyItem?.let { user.isMuted(it, false) } == true }
        if (muted.isNotEmpty()) {
            items.removeAll(muted.toSet())
            notifyDataSetChanged()
        }
    }

    /** Takes out the rows of the ads at [positions] (highest first, so the others keep their places). */
    fun removeAds(positions: Set<Int>) {
        positions.sortedDescending().forEach { position ->
            if (items.getOrNull(position) is AdItem<*>) {
                items.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * Places the ad of [adHolder] after the last row on screen ([currentIndex]) as the row its kind
     * takes (no ad, a web ad, a video or native ad), then tells [onPlaced].
     */
    fun placeAd(adHolder: AdRuntime.AdHolder, context: Context, currentIndex: Int, floatingViewCoordinator: FloaterManager, onPlaced: () -> Unit) {
        val ad = adHolder.ad
        val row: AdItem<AdRuntime.AdHolder> = when {
            ad.ad_type == "no-ad" || ad.item == null -> AdNoAdItem(adHolder)
            adHolder.mraidAdView != null -> MraidAdItem(adHolder)
            ad.isVast() -> PackageAdViewHolder(adHolder)
            else -> DfpAdItem(adHolder)
        }
        val wanted = (currentIndex + 1).coerceAtLeast(0)
        val at = wanted.coerceAtMost(items.indexOfFirst { it is EndOfFeedItem }.let { if (it == -1) items.size else it })
        row.drift = wanted - at
        items.add(at, row)
        notifyItemInserted(at)
        onPlaced()
    }

    /** The pages around the last row on screen ([currentIndex]): what an ad placed there would stand beside. */
    fun getNeighboringUrls(currentIndex: Int): List<String> =
        neighbours(currentIndex).mapNotNull { it.legacyItem.sourceURL }

    fun getBrandSafetyTargetingKeys(currentIndex: Int): BrandSafetyTargeting {
        val urls = getNeighboringUrls(currentIndex)
        return BrandSafetyTargeting(contentUrls = urls, keywords = neighbours(currentIndex).mapNotNull { it.title?.toString() })
    }

    private fun neighbours(currentIndex: Int): List<ValidItem<FeedItem>> =
        items.subList((currentIndex - 2).coerceIn(0, items.size), (currentIndex + 3).coerceIn(0, items.size))
            .filterIsInstance<ItemInfo<*>>().map { it.validItem }

    /** An ad slot the ad server left empty: it takes no room, so the list shows no gap. */
    private class NoAdViewHolder(context: Context) : FeedItemViewHolder(View(context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
    }) {
        override fun bind(valid: PackageItem, section: Section) = Unit
    }

    /** The card that closes the feed: what the end of the feed (or an empty feed) says. */
    private class EndOfFeedViewHolder(context: Context) : FeedItemViewHolder(TextView(context).apply {
        id = R.id.feed_end_of_feed_message
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_32)
        setPadding(padding, padding, padding, padding)
    }) {
        override fun bind(valid: PackageItem, section: Section) {
            (itemView as TextView).text = (valid as EndOfFeedItem).message
        }
    }

    companion object {
        /** A group of one item is that item's gateway card; a larger group is a carousel of its items' tiles. */
        fun groupRow(item: ValidItem<FeedItem>, group: FeedItem): PackageItem {
            val tiles = group.items.mapNotNull { it.toValidItem() }
            val core = group.getValidCore()
            return if (tiles.size == 1 && core != null) {
                FranchiseItemCard(FranchiseItemWrapper(core, item.title.orEmpty()), tiles[0])
            } else {
                FranchiseCarouselPackageItem(tiles, item.title, group.strippedExcerptText)
            }
        }

        /** Full-page rows (full-page posts, full-page ads) are the rows the list snaps to. */
        fun isSnappable(viewType: Int): Boolean {
            val type = CardType.Type.ItemViewType.entries.getOrNull(viewType) ?: return false
            return type == CardType.Type.ItemViewType.ITEM_POST_FULL_PAGE || type == CardType.Type.ItemViewType.AD_MRAID_FULL_PAGE
        }
    }
}

/** The card that closes a section's feed, with what it says ([message]). */
class EndOfFeedItem(val message: String) : PackageItem(CardType.Type.ItemViewType.END_OF_FEED, false, true, false)
