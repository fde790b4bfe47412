package app.briefing.items

import ads.CrashReporter
import ads.PerfTracer
import ads.getActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.boards.destroyAd
import app.experiments.FeatureFlags
import flipboard.boxer.homescreen.HomeScreenPostItemView
import flipboard.briefings.app.R
import flipboard.gui.FloaterManager
import flipboard.gui.MraidAdView
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AdRuntime
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.toolbox.usage.UsageEvent
import prefs.PreferenceKey as PreferenceKeyFactory
import java.util.Collections
import java.util.TreeMap

/**
 * RecyclerView adapter over an immutable list of BriefingItem. Every change builds a new list,
 * assigns it to items and then calls dispatchUpdates with the previous list, so DiffUtil can work
 * out the inserts, removals and moves.
 */
class HomeScreenFeedAdapter(private val adManager: AdManager,
                                     private val itemClicked: (FeedItem, String) -> Unit,
                                     private val isTablet: Boolean,
                                     private val endCardClicked: () -> Unit,
                                     private val onDimissGroup: (String) -> Unit)
    : RecyclerView.Adapter<ListViewHolder>() {

    /**
     * Tracks which form the list is in. When true, trailing DividerItems are replaced by one
     * EmptyItem. Every call to updateItems resets it to false.
     */
    private var adsHidden = false
    /**
     * Items are always replaced as a whole and never changed in place. That is why each mutator
     * can keep the old reference and use it as the diff's old list.
     */
    var items: List<BriefingItem> = Collections.emptyList()
        private set

    /**
     * Does nothing when the value does not change. Hiding removes every DividerItem and appends
     * one EmptyItem, so [header,row,divider] becomes [header,row,empty]. Showing only removes
     * EmptyItems and does not add the divider back; only updateItems adds it.
     */
    fun setAdsHidden(adsHidden: Boolean) {
        PerfTracer.trace("HomeScreenFeedAdapter:notifyUpdates")
        if (this.adsHidden != adsHidden) {
            // The old list must be captured before items is reassigned, or the diff would compare
            // the new list with itself.
            val oldList = this.items
            this.adsHidden = adsHidden
            items = if (adsHidden) {
                items.filter { it !is DividerItem } + EmptyItem()
            } else {
                items.filter { it !is EmptyItem }
            }
            dispatchUpdates(oldList)
        }
    }

    /**
     * Diffs on the calling thread. Callers must assign the new items before calling this, because
     * the callback reads the current items as the new list.
     */
    private fun dispatchUpdates(oldList: List<BriefingItem>) {
        PerfTracer.trace("HomeScreenFeedAdapter:notifyUpdates")
        val diffCallback = FeedItemDiffCallback(oldList, items)
        val diffResult: DiffUtil.DiffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Positions are indices into the current items. An empty set skips the diff entirely, and
     * indices out of range simply match nothing.
     */
    fun removeItems(positions: Set<Int>) {
        if (positions.isNotEmpty()) {
            val oldList = items
            items = items.filterIndexed { index, _ -> !positions.contains(index) }
            dispatchUpdates(oldList)
        }
    }

    /**
     * The indices come from adManager and are used directly on the current items, so every
     * returned index must be within range. Entries at those indices that are not AdItem are still
     * removed from the list, but they are neither unfloated nor destroyed. The diff is dispatched
     * even when nothing was removed.
     */
    fun removeAdsAt(minPosition: Int, floatingViewCoordinator: FloaterManager) {
        val oldList = items
        val adPositions = adManager.getWebViewAdIndices(minPosition)
        if (adPositions.isNotEmpty()) {
            val ads = adPositions.map { items[it] }
            ads.forEach { adItem ->
                if (adItem is AdItem) {
                    // The floater is keyed by the ad's position. It is removed before the ad is
                    // destroyed.
                    floatingViewCoordinator.removeFloater(adItem.adHolder.ad.position)
                    adItem.adHolder.destroyAd()
                }
            }
            // The minus call removes every element equal to one of the collected entries, not only
            // the element at each index.
            this.items = items.minus(ads)
        }

        dispatchUpdates(oldList)
    }

    /**
     * Rebuilds the list from feed items, using the compact builder when the mixed-density flag is
     * on. It then puts previously placed AdItems back, optionally appends an end-card divider, and
     * returns to the shown-ads state.
     */
    fun updateItems(feedItems: List<FeedItem>) {
        PerfTracer.trace("HomeScreenFeedAdapter.updateItems")
        val oldItems = this.items
        val builtItems: MutableList<BriefingItem> =
            if (FeatureFlags.isBriefingUseMixedDensityFeed()) {
                BriefingItemBuilder.buildBriefingItemsCompact(feedItems, onDimissGroup, isTablet)
            } else {
                BriefingItemBuilder.buildBriefingItems(feedItems, onDimissGroup, isTablet)
            }.toMutableList()
        // A value of -1 means no ads are placed. When the index is not below the new size, the
        // error is reported as non-fatal and the old ads are left out of the new list.
        val index = adManager.getLastPlacedIndex()
        if (index > -1) {
            if (index < builtItems.size) {
                val indicesAndAdItems = oldItems.withIndex().filter { it.value is AdItem }
                // Ads are re-added in ascending old index, so each insert shifts the later ones.
                // Example: ads at 4 and 9 are added at 4 first, then at 9, and land at their old
                // positions. An old index larger than the built size makes add throw.
                indicesAndAdItems.forEach { builtItems.add(it.index, it.value) }
            } else {
                CrashReporter.reportNonFatal(IllegalStateException("Trying to put back ads with invalid index - items reset without resetting ads?"))
            }
        }
        // The divider is only added to a non-empty list and only when the end-card flag is on.
        if (builtItems.isNotEmpty() && FeatureFlags.isShowBriefingEndCard()) {
            builtItems.add(DividerItem())
        }

        this.items = builtItems.toList()
        this.adsHidden = false
        dispatchUpdates(oldItems)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The item's itemViewType selects the branch in onCreateViewHolder, so the two must agree.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].itemViewType
    }

    /**
     * Maps each view type to a holder. Any type not listed, including 7, throws
     * IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
        // These spacings are used only to pad native ad types 14 and 15: 16 on the sides, 24 on
        // top and bottom.
        val spacing16 = parent.resources.getDimensionPixelSize(flipboard.core.R.dimen.spacing_16)
        val spacing24 = parent.resources.getDimensionPixelSize(flipboard.core.R.dimen.spacing_24)

        return when (viewType) {
            0    -> SectionHeaderViewHolder(parent.getActivity(), LayoutInflater.from(parent.context).inflate(R.layout.homescreen_section_header, parent, false))
            1    -> GenericViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.homescreen_loading, parent, false))
            2    -> FeedItemViewHolder(parent.getActivity(), LayoutInflater.from(parent.context).inflate(R.layout.homescreen_post_item_regular, parent, false) as HomeScreenPostItemView, itemClicked)
            3    -> FeedItemViewHolder(parent.getActivity(), LayoutInflater.from(parent.context).inflate(R.layout.homescreen_post_item_large, parent, false) as HomeScreenPostItemView, itemClicked)
            4    -> FeedItemViewHolder(parent.getActivity(), LayoutInflater.from(parent.context).inflate(R.layout.homescreen_post_item_cover, parent, false) as HomeScreenPostItemView, itemClicked)
            5    -> ReadMoreViewHolder(parent.getActivity(), LayoutInflater.from(parent.context).inflate(R.layout.homescreen_read_more_button, parent, false))
            // An empty frame with full width and wrapped height. The ad view is put inside it
            // later, when the holder binds the AdHolder.
            6    -> AdContainerViewHolder(FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            8    -> AdViewHolder(PersistentVideoAdView(parent.context, flipboard.core.R.layout.persistent_video_ad))
            // The display event is sent once per holder created, not per bind, so a recycled
            // rate-me holder does not log again.
            9    -> LoadingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.briefing_rate_me_item, parent, false)).apply {
                UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.section).apply {
                    set(UsageEvent.CommonEventData.section_id, BriefingManager.getSection().sectionId)
                    set(UsageEvent.CommonEventData.item_type, "synthetic-rate-me")
                }.submit(true)
            }
            10   -> TopicCardViewHolder(BriefingTopicCardView(parent.context))
            11   -> {
                val group = LayoutInflater.from(parent.context).inflate(R.layout.homescreen_post_item_multi_columns, parent, false) as ViewGroup
                // Two small post views are attached to the multi-column group, so
                // BriefingGroupViewHolder receives a group that already has its children.
                for (i in 0 until 2) {
                    LayoutInflater.from(parent.context).inflate(R.layout.homescreen_post_item_small, group, true)
                }
                BriefingGroupViewHolder(group, itemClicked)
            }
            12   -> DfpMraidAdViewHolder(FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            13   -> EndCardViewHolder(parent, endCardClicked)
            14   -> {
                val itemView = NativeAdItemView.FACTORY.create(parent.context)
                // Type 14 passes both the outer item view and the view returned by
                // attachToNativeAdView, and the padding goes on the inner view. Type 15 pads the
                // item view itself.
                NativeAdViewHolder(itemView, itemView.attachToNativeAdView().apply {
                    setPadding(spacing16, spacing24, spacing16, spacing24)
                })
            }
            15   -> NativeAdViewHolder(NativeAdItemView.FACTORY.create(parent.context).apply {
                setPadding(spacing16, spacing24, spacing16, spacing24)
            })
            16   -> ItemInfo(parent.context)
            // Dismissing persists hasDismissedMuteEdu, then removes every MuteEduItem from the
            // list and diffs the change.
            17   -> MuteEduViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.homescreen_mute_edu, parent, false)) {
                hasDismissedMuteEdu = true
                val oldList = items
                items = items.filter { item -> item !is MuteEduItem }
                dispatchUpdates(oldList)
            }
            // A GONE view takes no space, so the EmptyItem added while ads are hidden renders as
            // nothing.
            18   -> EmptyViewHolder(View(parent.context).apply {
                visibility = View.GONE
            })
            else -> throw IllegalArgumentException("View type $viewType not supported")
        }
    }

    /**
     * Each branch casts the item to the type its holder expects. If an item's view type does not
     * match its class, a ClassCastException follows. Holders without a branch here get no binding.
     */
    override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
        val item = items[position]

        if (holder is DfpMraidAdViewHolder) {
            holder.bind((item as DfpMraidAdItem).adHolder)
        } else if (holder is AdViewHolder) {
            holder.bind(adManager, (item as LargeAdItem).adHolder.ad)
        } else if (holder is ItemInfo) {
            holder.bind((item as ItemViewTypes).adHolder)
        } else if (holder is SectionHeaderViewHolder) {
            val header = item as DismissibleHeader
            // The last position has no next item, so its divider stays visible. Example: a header
            // at 0 followed by a type-3 row with an available image gives showDivider false.
            val nextItem = if (position + 1 < itemCount) items[position + 1] else null
            val showDivider = !(nextItem is FeedItemRow && nextItem.itemViewType == 3 && nextItem.feedItem.availableImage != null)
            holder.bind(header.title, showDivider, item.onDismiss)
        } else if (holder is MuteEduViewHolder) {
            // The shown flag lives on the holder, so the persisted count goes up once per holder
            // instance, not on every rebind.
            if (!holder.shown) {
                holder.shown = true
                muteEduDisplayCount++
            }
        } else if (holder is FeedItemViewHolder) {
            // The second argument is true only for the item at adapter position 0.
            holder.bind(item as FeedItemRow, position == 0)
        } else if (holder is NativeAdViewHolder) {
            holder.bindAd((item as NativeAdItem).adHolder.ad, adManager)
        } else if (holder is AdContainerViewHolder) {
            val ad = item as SmallAdItem
            // The holder view must be an MraidAdView, otherwise the cast throws. Its adManager is
            // set before bind.
            val adView = ad.adHolder.view as MraidAdView
            adView.adManager = adManager
            holder.bind(ad.adHolder)
        } else if (holder is ReadMoreViewHolder) {
            val searchItem = item as SearchTitleItem
            holder.bind(searchItem.title, searchItem.remoteId)
        } else if (holder is TopicCardViewHolder) {
            val topicItem = item as TopicLinksItem
            holder.topicCardView.setTopicLinks(topicItem.topicLinks)
            // The listener is set again on every bind. Closing saves the hide time and then
            // rebuilds through updateItems, which keeps placed ads and resets adsHidden.
            holder.topicCardView.setOnCloseClicked {
                BriefingManager.saveTopicCardHideTime()
                updateItems(BriefingManager.getBriefingItems())
            }
        } else if (holder is BriefingGroupViewHolder) {
            holder.bind(item as FeedItemGroup)
        }
    }

    /**
     * Defines item identity for DiffUtil. Contents are judged equal whenever identity matches, so
     * a matched item never gets a change notification and is not rebound, even if its data
     * changed.
     */
    private class FeedItemDiffCallback(private val oldList: List<BriefingItem>,
                                       private val newList: List<BriefingItem>) : DiffUtil.Callback() {

        override fun getNewListSize() = newList.size

        override fun getOldListSize() = oldList.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return areItemsTheSame(oldItemPosition, newItemPosition)
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            // A view type mismatch always counts as a different item. For example, the same feed
            // item shown as regular (2) and then large (3) is diffed as a removal plus an
            // insertion.
            if (oldItem.itemViewType != newItem.itemViewType) {
                return false
            } else {
                // The first matching branch wins. Ad entries match by the ad's impression value,
                // feed rows by feed item id, and search titles by remoteId.
                return when(oldItem) {
                    is DismissibleHeader -> {
                        newItem is DismissibleHeader
                                && oldItem.title == newItem.title
                    }
                    is EmptyItem -> newItem is EmptyItem
                    is SmallAdItem -> {
                        newItem is SmallAdItem
                                && oldItem.adHolder.ad.getImpressionValue() == newItem.adHolder.ad.getImpressionValue()
                    }
                    is AdBriefingItem -> {
                        newItem is AdBriefingItem
                                && oldItem.adHolder.ad.getImpressionValue() == newItem.adHolder.ad.getImpressionValue()
                    }
                    is ItemViewTypes -> {
                        newItem is ItemViewTypes
                                && oldItem.adHolder.ad.getImpressionValue() == newItem.adHolder.ad.getImpressionValue()
                    }
                    is LargeAdItem -> {
                        newItem is LargeAdItem
                                && oldItem.adHolder.ad.getImpressionValue() == newItem.adHolder.ad.getImpressionValue()
                    }
                    is DfpMraidAdItem -> {
                        newItem is DfpMraidAdItem
                                && oldItem.adHolder.ad.getImpressionValue() == newItem.adHolder.ad.getImpressionValue()
                    }
                    is RateAppItem -> {
                        // RateAppItem, DividerItem, MuteEduItem and EmptyItem match any other
                        // instance of the same class, as single markers.
                        newItem is RateAppItem
                    }
                    is FeedItemRow -> {
                        newItem is FeedItemRow
                                && oldItem.feedItem.id == newItem.feedItem.id
                    }
                    is TopicLinksItem -> {
                        newItem is TopicLinksItem
                                && oldItem.topicLinks == newItem.topicLinks
                    }
                    is SearchTitleItem -> {
                        newItem is SearchTitleItem
                                && oldItem.remoteId == newItem.remoteId
                    }
                    is NativeAdItem -> {
                        newItem is NativeAdItem
                                && oldItem.adHolder.ad.getImpressionValue() == newItem.adHolder.ad.getImpressionValue()
                    }
                    is DividerItem -> {
                        newItem is DividerItem
                    }
                    is FeedItemGroup -> {
                        // Groups match only when they hold the same ids in the same order.
                        newItem is FeedItemGroup
                                && oldItem.feedItems.map { it.id } == newItem.feedItems.map { it.id }
                    }
                    is MuteEduItem -> {
                        newItem is MuteEduItem
                    }
                    else -> {
                        // Any BriefingItem class not listed above makes the diff throw, so new
                        // item classes must get a branch here.
                        throw NoWhenBranchMatchedException()
                    }
                }
            }
        }
    }

    /**
     * Finds a slot for one ad, builds the matching item, and posts the list change to run later.
     * It is synchronized on the adapter, but the posted step runs outside that lock.
     */
    @Synchronized
    fun insertAd(minPosition: Int, adHolder: AdRuntime.AdHolder) {
        // Section start positions kept sorted, so floorKey and higherKey can find a section's
        // start and the next section's header.
        val insertionCandidates = TreeMap<Int, BriefingItem>()

        val currentItems = items.toMutableList()
        // Position 0 always counts as a section start, even when it is not a header. indexOf
        // returns the first equal element's position.
        currentItems.filterIndexed { index, item -> index == 0 || item is DismissibleHeader}.forEach { sectionHeader ->
            val indexInFeed = items.indexOf(sectionHeader)
            insertionCandidates[indexInFeed] = sectionHeader
        }

        // Starts at the section that contains minPosition, falling back to 0. Example: section
        // starts at 0, 6 and 12 with minPosition 8 give key 6, and the loop visits 6 and then 12.
        val key = insertionCandidates.floorKey(minPosition) ?: 0
        val entryIterator = insertionCandidates.tailMap(key).keys.iterator()
        var insertPosition = -1

        // Each section spans from just after its header to just before the next one. Example: 6
        // and 12 give startIndex 7 and endIndex 11. The first section starts at 2.
        entries@ while (entryIterator.hasNext()) {
            val index = entryIterator.next()
            /* Start search for ad slot after the beginning of all the articles */
            val startIndex = if (index == 0) 2 else index + 1
            /* Next section header, if any */
            val nextIndex = insertionCandidates.higherKey(index)
            /* Subtract 1 because we want to stop before the header */
            val endIndex = nextIndex?.minus(1) ?: items.size - 1
            if (startIndex > endIndex) {
                // The section has no room for a candidate.
                continue
            }
            /* Check whether there's already an ad in this range */
            if (adManager.getPlacedAdsInRange(startIndex, true,
                            endIndex, true).isNotEmpty()) {
                continue
            }
            // The sublist end is exclusive, so candidates run from startIndex to endIndex-1. In
            // the example that is 7 to 10. This keeps candidateIndex+1 within items.
            val itemsInfo = items.subList(startIndex, endIndex)
            val iterator = itemsInfo.iterator()
            val listIndex : Int = iterator.asSequence().withIndex().find {
                val candidate = it.value
                // The position is looked up again in the full list by equality, which gives the
                // first equal item's position.
                val candidateIndex = items.indexOf(candidate)
                val nextItem = items[candidateIndex + 1]
                // Only rows with adOK, or groups in which every item has adOK, can have an ad
                // placed after them.
                val candidateAllowsAd = when {
                    candidate is FeedItemRow -> candidate.feedItem.adOK
                    candidate is FeedItemGroup -> candidate.feedItems.none { fi -> !fi.adOK }
                    else -> false
                }
                // The next item blocks the ad when it is a row without adOK, or when a large (3)
                // candidate is followed by a group.
                val nextAllowsAd = !((nextItem is FeedItemRow && !nextItem.feedItem.adOK)
                        || (candidate.itemViewType == 3 && nextItem is FeedItemGroup))
                // The candidate must lie strictly after minPosition.
                candidateIndex > minPosition && candidateAllowsAd && nextAllowsAd
            }?.index ?: -1
            if (listIndex > -1) {
                // startIndex plus listIndex is the candidate's position, and the ad goes right
                // after it. Example: startIndex 7 and listIndex 2 give candidate 9 and
                // insertPosition 10.
                insertPosition = startIndex + listIndex + 1
                break@entries
            }
        }

        if (insertPosition > -1) {
            // The first matching branch decides the item type. Missing, invalid or no-ad ads, and
            // anything left unmatched, are marked "no-ad" and wrapped as AdBriefingItem.
            val adItem: BriefingItem = when {
                adHolder.ad.item == null || !adHolder.ad.isValid || adHolder.ad.isNoAd -> {
                    adHolder.ad.ad_type = "no-ad"
                    AdBriefingItem(adHolder)
                }
                adHolder.ad.item.isMraidAdx && adHolder.view != null -> {
                    DfpMraidAdItem(adHolder)
                }
                adHolder.ad.item.isMraidAd && adHolder.view != null -> {
                    SmallAdItem(adHolder)
                }
                // A video item needs a video view and the matching playback check: VAST with
                // canPlayVastVideo, or DFP video with canPlayDfpVideo.
                adHolder.videoView != null && ((adHolder.ad.isVast && AdManager.canPlayVastVideo()) || (adHolder.ad.isDfpVideoAd && AdManager.canPlayDfpVideo())) -> {
                    ItemViewTypes(adHolder)
                }
                adHolder.ad.item.isNativeAd && adHolder.ad.item.dfpUnifiedNativeAd != null -> {
                    // Native ads that carry a unified native ad use type 14. Other native ads that
                    // are not "magazine" use type 15. Magazine native ads fall through to the VAST
                    // check and otherwise become no-ad.
                    NativeAdItem(adHolder, 14)
                }
                adHolder.ad.item.isNativeAd && adHolder.ad.sub_type != "magazine" -> {
                    NativeAdItem(adHolder, 15)
                }
                adHolder.ad.isVast -> {
                    LargeAdItem(adHolder)
                }
                else -> {
                    adHolder.ad.ad_type = "no-ad"
                    AdBriefingItem(adHolder)
                }
            }
            // The list change and advanceAdPosition run together in the posted step. The ad is
            // added to the list current at that time, right after the chosen candidate.
            val anchor = currentItems[insertPosition - 1]
            // The anchor is found by equality in the list current when the step runs. If the
            // anchor is gone, neither the list nor the ad position changes.
            FlipboardManager.instance.postFunction {
                val oldItems = items
                val newItems = oldItems.toMutableList()
                val anchorIndex = newItems.indexOf(anchor)
                if (anchorIndex > -1) {
                    adManager.advanceAdPosition()
                    newItems.add(anchorIndex + 1, adItem)
                    items = newItems
                    dispatchUpdates(oldItems)
                }
            }
        }
    }

    /**
     * Stored in shared preferences, so the state is shared by every adapter instance and survives
     * restarts.
     */
    companion object {
        // Mute education state, persisted in shared preferences
        private var hasDismissedMuteEdu by PreferenceKeyFactory.booleanPreference(PreferencesStore.sharedPreferences(), "hasDismissedMuteEdu", false)
        /**
         * Incremented in onBindViewHolder the first time each mute-education holder is bound.
         */
        private var muteEduDisplayCount by PreferenceKeyFactory.intPreference(PreferencesStore.sharedPreferences(), "muteEduDisplayCount", 0)

        /**
         * All three conditions must hold. Example: with a maximum of 3 and a count of 3, it
         * returns false.
         */
        fun shouldShowMuteEdu(): Boolean {
            return !hasDismissedMuteEdu
                    && muteEduDisplayCount < FeatureFlags.getBriefingMaxMuteEduDisplayCount()
                    && !FlipboardManager.instance.user.isMuteEduSuppressed()
        }
    }
}
