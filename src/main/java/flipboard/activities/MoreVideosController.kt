/*
 * Builds a vertical list of the playable videos that come after the current item in a section, and
 * keeps that list in step with the section's events. The init block creates the RecyclerView, its
 * divider decoration and the adapter. subscribe listens to the section's event bus and then fills
 * the list. Either the section's cached items fill it at once, or a refresh is started and the
 * list fills when the fetch ends. currentFeedItem is the state the other methods share: it decides
 * where the list starts, and updateCurrentItem moves it and rebuilds the list. Call unsubscribe to
 * dispose of the event subscription.
 */
package flipboard.activities

import ads.SectionActionHandler
import ads.VideoNavigator
import ads.VideoPlayerHelper
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import app.util2.StringFormatter
import app.util2.nullIfBlank
import app.util2.observeOnComputation
import app.util2.resolveAttrData
import io.reactivex.rxjava3.disposables.Disposable
import items.ItemContainer
import items.ValidItem
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import flipboard.service.FeedRefresher
import flipboard.service.Section

class MoreVideosController constructor(private val activity: FlipboardActivity,
                                       private val originSection: Section,
                                       private val moreVideosSection: Section?,
                                       private val navFrom: String,
                                       private var currentFeedItem: FeedItem?) {
    val recyclerView: RecyclerView
    private val feedLoader: SectionActionHandler
    private val adapter: VideoListAdapter
    private var subscription: Disposable? = null
    /**
     * Falls back to originSection when no separate more-videos section is given; loading,
     * filtering and the title all use this, while onClickVideo still passes both section ids.
     */
    private val section = moreVideosSection ?: originSection

    /**
     * The trailing arguments are passed as fixed values, so every video opened from this list is
     * reported the same way.
     */
    private fun onClickVideo(videoContainer: ValidItem<FeedItem>) {
        VideoNavigator.openVideo(activity, originSection.sectionId, moreVideosSection?.sectionId, videoContainer.id,
                videoContainer.legacyItem, videoContainer.legacyItem.videoUrl, navFrom, true, true, "item")
    }

    inner class VideoDividerDecoration : RecyclerView.ItemDecoration() {
        private val dividerHeight = activity.resources.getDimensionPixelSize(R.dimen.package_divider_height)

        private val paint = Paint().apply {
            color = activity.resolveAttrData(R.attr.dividerDefault)
        }

        /**
         * Example: rows at adapter positions 0, 1 and 2 get top offsets of 0, dividerHeight and
         * dividerHeight.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Space of dividerHeight is kept above every row except the one where getChildAdapterPosition gives 0, and
            // the divider is painted in that gap.
            outRect.set(0, if (parent.getChildAdapterPosition(view) == 0) 0 else dividerHeight, 0, 0)
        }

        /**
         * Only rows attached to the RecyclerView at that moment are visited, so dividers follow
         * scrolling.
         */
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val view = parent.getChildAt(i)
                // The check is greater than zero, which skips the first row and also any child
                // whose adapter position is NO_POSITION (-1).
                if (parent.getChildAdapterPosition(view) > 0) {
                    val x = parent.width.toFloat()
                    // The divider fills the dividerHeight band that ends at the view's top edge
                    // minus its top margin. This is the gap reserved in getItemOffsets. The cast
                    // requires the rows' layout params to be margin params.
                    val y = view.top - (view.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                    canvas.drawRect(0f, (y - dividerHeight).toFloat(), x, y.toFloat(), paint)
                }
            }
        }
    }

    /**
     * Group items are flattened into their children, and items with no children stay as they are.
     */
    private fun populateMoreVideos() {
        // Fetch all the more videos
        val items = section.items
                .flatMap { it.items ?: listOf(it) }
                .toMutableList()

        // Give only videos after the current one
        val subList = items.subList(items.indexOf(currentFeedItem) + 1, items.size)
        val subItems = subList.mapNotNull {
            when {
                section.isItemHidden(it) -> null
                else -> toPlayableItem(it)
            }
        }
        // A blank section title counts as missing, so the generic "more videos" string is used
        // instead.
        val sectionName = section.title?.nullIfBlank()
        val title = if (sectionName == null)
            activity.getString(R.string.more_videos)
        else
            StringFormatter.format(activity.getString(R.string.more_from_section_format), sectionName)

        adapter.setItems(currentFeedItem, subItems, title)
    }

    /**
     * Returns null for items that toVideoItem cannot convert, for items with the youtube.com
     * domain, and for items that VideoPlayerHelper rejects. A null video URL is parsed as an empty
     * string.
     */
    private fun toPlayableItem(it: FeedItem): ItemContainer<FeedItem>? = it.toVideoItem(false)?.let { item ->
        if (item.domainName == "youtube.com" ||
                !VideoPlayerHelper.isSupportedVideo(Uri.parse(item.legacyItem.videoUrl.orEmpty()), item.legacyItem.videoType))
            null else
            item
    }

    /**
     * When the section has no items, nothing is shown yet. The non-load-more FetchEnded event that
     * subscribe handles fills the list later, so subscribe must already be active.
     */
    private fun refreshOrLoad() {
        if (section.items.isNotEmpty()) {
            populateMoreVideos()
        } else {
            FeedRefresher.refresh(section, false, false)
        }
    }

    /**
     * Events are handled on the computation scheduler. refreshOrLoad runs only after the stream is
     * set up, so a FetchEnded event from the refresh it starts is not missed.
     */
    fun subscribe() {
        subscription = section.eventBus
                .events()
                .observeOnComputation()
                .doOnNext({
                    if (it is Section.Event.ItemAdded) {
                        // Only load-more additions are appended one by one. Items from a full
                        // fetch are picked up by populateMoreVideos when FetchEnded arrives.
                        if (it.isLoadMore) {
                            // The current item and hidden items are skipped. Group items are
                            // flattened, and each child that passes toPlayableItem is appended.
                            if (!section.isItemHidden(it.item) && it.item != currentFeedItem) {
                                val items = it.item.items ?: listOf(it.item)
                                for (item in items) {
                                    val playableItem = toPlayableItem(item)
                                    if (playableItem != null)
                                        adapter.addItem(playableItem)
                                }
                            }
                        }
                    } else if (it is Section.Event.FetchEnded) {
                        if (!it.isLoadMore) {
                            populateMoreVideos()
                        }
                    }
                })
                .bindView(recyclerView)
                .subscribeWith(LoggingDisposableObserver())

        refreshOrLoad()
    }

    fun unsubscribe() {
        subscription?.dispose()
    }

    /**
     * Rebuilds the list from the new position, or starts a refresh if the section is empty, then
     * scrolls back to the top.
     */
    fun updateCurrentItem(item: FeedItem) {
        currentFeedItem = item
        refreshOrLoad()
        recyclerView.scrollToPosition(0)
    }

    init {
        recyclerView = RecyclerView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(activity.resolveAttrData(R.attr.backgroundDefault))
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            addItemDecoration(VideoDividerDecoration())
        }
        // Most arguments are null, and "media_player" is passed as a fixed string. This same
        // handler is kept as feedLoader and is also given to the adapter.
        val sectionActionHandler = SectionActionHandler(
                activity, null, section, null,
                null, null, null,
                "media_player", null)
        feedLoader = sectionActionHandler
        // The adapter calls onClickVideo through this function reference when a row is tapped.
        adapter = VideoListAdapter(sectionActionHandler, ::onClickVideo)
        recyclerView.adapter = adapter
    }
}
