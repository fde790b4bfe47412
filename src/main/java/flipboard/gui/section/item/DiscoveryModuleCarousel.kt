/*
 * Shows a discovery module's child items as a horizontal carousel that snaps to each tile, with
 * the tile layout and spacing taken from XML attributes. The init block picks the tile type and
 * layout, inflates it into this view, and attaches spacing, snapping and a scroll listener.
 * bindContent builds a fresh adapter for the children and reports impressions for the visible
 * tiles after the next layout pass. Further reports happen whenever scrolling stops while the page
 * is active, as recorded by onPageOffsetChange.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.SnapToItemHelper
import ads.getActivity
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.SpacingItemDecoration
import flipboard.model.FeedItem

class DiscoveryModuleCarousel
@JvmOverloads
internal constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : DiscoveryModuleView(context, attrs, defStyleAttr) {

    private val rootView: View
    private val recyclerView: RecyclerView
    private val titleView: TextView
    private val subTitleView: TextView?

    private lateinit var carouselAdapter: TileAdapter

    private val layoutResId: Int
    private var items: List<FeedItem> = emptyList()
    private lateinit var adapterTileType: AdapterTileType
    private val tileEdgeSpacing: Int
    private var tileSpacing: Int

    init {
        // Get tile specific styled attributes
        val styledAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.DiscoveryModuleView, 0, 0)
        // Falls back to spacing_8 when the attribute is absent.
        tileSpacing = styledAttributes.getDimensionPixelSize(
                R.styleable.DiscoveryModuleView_tileSpacing,
                context.resources.getDimensionPixelSize(R.dimen.spacing_8))
        // An unset attribute yields -1, and an unknown ordinal yields an index past the end;
        // getOrNull turns both into null, so the type falls back to STANDARD_SQUARE.
        adapterTileType = AdapterTileType.values().getOrNull(
                styledAttributes.getInt(
                        R.styleable.DiscoveryModuleView_tileType, -1)) ?: AdapterTileType.STANDARD_SQUARE
        styledAttributes.recycle()

        // Each tile type fixes both the layout and the edge spacing; a new type needs a branch
        // here, since both vals must be assigned.
        when (adapterTileType) {
            AdapterTileType.STANDARD_SQUARE -> {
                layoutResId = R.layout.standard_square_discovery_module_carousel
                tileEdgeSpacing = context.resources.getDimensionPixelOffset(R.dimen.spacing_12)
            }
            AdapterTileType.TALL -> {
                layoutResId = R.layout.tall_large_aspect_discovery_module_carousel
                tileEdgeSpacing = context.resources.getDimensionPixelOffset(R.dimen.spacing_16)
            }
        }

        // Inflate the UI, adding it to this View (not used anywhere else)
        rootView = LayoutInflater.from(context).inflate(layoutResId, this)
        recyclerView = rootView.requireViewById(R.id.discovery_module_recycler_view)
        titleView = rootView.requireViewById(R.id.discovery_module_title_view)
        // Optional, since the chosen layout may not contain a subtitle view.
        subTitleView = rootView.findViewById(R.id.discovery_module_sub_title_view)

        recyclerView.addItemDecoration(
                SpacingItemDecoration(
                        horizontalSpace = tileSpacing,
                        edgeSpace = tileEdgeSpacing))
        SnapToItemHelper().attachToRecyclerView(recyclerView)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reports only once a scroll has settled and while the page is active.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isPageActive) {
                    trackVisibleItems()
                }
            }
        })
    }

    override fun bindContent() {
        // A new adapter is created on every bind rather than reused.
        carouselAdapter = TileAdapter(adapterTileType, section)
        titleView.setTextOrHide(feedItem.title)
        subTitleView?.setTextOrHide(feedItem.subtitle)
        items = feedItem.items ?: emptyList()
        // Each child records this module as its parent group before it is shown.
        for (item in items) {
            item.setParentGroup(feedItem)
        }
        carouselAdapter.submitList(items)
        recyclerView.adapter = carouselAdapter

        // One-shot listener: it removes itself first, so the first impressions of each bind are
        // reported once, after layout has given real visible positions.
        val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                trackVisibleItems()
            }
        }
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    private fun trackVisibleItems() {
        val section = section ?: return
        val sectionViewUsageTracker = sectionViewUsageTracker ?: return
        val layoutManager = recyclerView.layoutManager
        val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return
        val size = items.size
        // Nothing to track, and clamping to an empty range would throw
        if (size == 0) return
        // Positions are clamped to the list, and before layout both calls return -1, which becomes
        // 0. For example, 5 items with first -1 and last -1 track only item 0.
        val firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition().coerceIn(0, size - 1)
        val lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition().coerceIn(0, size - 1)
        // The end of subList is exclusive, hence the +1, so the last visible item is included.
        val itemsToTrack = items.subList(firstVisibleItem, lastVisibleItem + 1)
        sectionViewUsageTracker.trackImpressions(itemsToTrack, feedItem, section, "discovery_module_carousel")
    }

    // Written by onPageOffsetChange and read by the scroll listener to gate impression tracking.
    private var isPageActive = false

    // Records whether the page is active, calls setPagerLocked(false, false) on the activity when
    // active and setPagerUnlocked otherwise, and returns the new state.
    override fun onPageOffsetChange(isActive: Boolean): Boolean {
        super.onPageOffsetChange(isActive)
        isPageActive = isActive
        if (isActive) {
            getActivity().setPagerLocked(false, false)
        } else {
            getActivity().setPagerUnlocked()
        }
        return isActive
    }
}
