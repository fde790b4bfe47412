package flipboard.space

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.SectionActionHandler
import app.boards.FeedScrollHost
import app.feed.CardType
import app.feed.FeedItemViewHolder
import app.feed.GenericItem
import app.feed.GenericItemViewHolder
import app.feed.SectionItemModel
import app.feed.SectionPackageViewHolder
import app.feed.VideoItem
import app.feed.VideoItemViewHolder
import app.rx.bindView
import app.util2.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionFeedViewModel
import flipboard.core.R
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.toAudioItem
import flipboard.model.toValidItem
import flipboard.model.toVideoItem
import flipboard.service.FeedRefresher
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable
import items.FeedItemWrapper
import kotlinx.parcelize.Parcelize

/**
 * The section screen's feed on phones (and for topic spaces on any device): the section's title over a
 * vertical list of its items, each drawn as the feed's post card ([GenericItemViewHolder]). The list
 * follows the section's items as fetches change them; a card's taps go through the section's
 * [SectionActionHandler] (open the item, like it, share it). When no fetch runs and there are no items to show, the
 * list gives way to a message: the section's own no-items text, or that the feed could not be loaded when
 * its first page never came or the last fetch failed.
 */
class TopicSpaceView(
    private val activity: FlipboardActivity,
    private val model: SectionFeedViewModel,
    private val section: Section,
    private val navFrom: String,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    private val launchedFromOtherApp: Boolean,
    inHomeCarousel: Boolean,
    private val openSocialCard: Boolean,
    pagePadding: Int,
    showHeader: Boolean,
) : FeedScrollHost {

    /** Where a list stood: the position of its first visible row. */
    @Parcelize
    class SavedState(val firstVisiblePosition: Int) : Parcelable

    /** The visit's tracker lives in the screen's view model, so its counts outlast a rotation. */
    private val tracker = model.sectionStates.getOrPut(section) { SectionViewUsageTracker(inHomeCarousel, null, navFromSection, navFromItem) }
    /** The section's actions as the feed's cards reach them (open an item, like it, share it). */
    private val actionHandler = SectionActionHandler(activity, null, section, null, model, navFromItem, null, navFrom, null)
    private val adapter = ItemsAdapter()
    private val layoutManager = LinearLayoutManager(activity)
    private var subscription: Disposable? = null
    private var active = false
    private var lastFetchFailed = false

    private val messageView = TextView(activity).apply {
        id = R.id.topic_space_message
        setPadding(pagePadding, pagePadding, pagePadding, pagePadding)
        visibility = View.GONE
    }

    private val listView = RecyclerView(activity).apply {
        id = R.id.topic_space_list
        layoutManager = this@TopicSpaceView.layoutManager
        adapter = this@TopicSpaceView.adapter
        setPadding(pagePadding, 0, pagePadding, 0)
    }

    /** The view the screen shows: the header (when asked for), the message and the list. */
    val contentView: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        if (showHeader) {
            addView(TextView(activity).apply {
                id = R.id.topic_space_title
                text = section.title
                textSize = 22f
                setPadding(pagePadding, pagePadding, pagePadding, pagePadding / 2)
            })
        }
        addView(messageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** The items the list shows: the section's items without its cover, each one that can be shown. */
    private fun shownItems(): List<FeedItem> = section.items.filter { !it.isSectionCover() && it.toValidItem() != null }

    private fun bind() {
        adapter.items = shownItems()
        adapter.notifyDataSetChanged()
        // While a fetch runs nothing is said. Once none runs, a section whose first page never came
        // (or whose last fetch failed) could not be loaded; a loaded one without items has none.
        val showMessage = adapter.items.isEmpty() && !section.isLoading
        messageView.visibility = if (showMessage) View.VISIBLE else View.GONE
        if (showMessage) {
            messageView.text = if (lastFetchFailed || !section.isLoaded) {
                activity.getString(R.string.section_load_failed)
            } else {
                section.meta.noItemsText ?: section.emptyMessage ?: activity.getString(R.string.section_no_items)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        subscription = section.events.events()
            .bindView(contentView)
            .observeOnMain()
            .subscribe { event ->
                when (event) {
                    is Section.Event.FetchStarted -> if (!event.isLoadMore) lastFetchFailed = false
                    is Section.Event.FetchFailed -> if (!event.isLoadMore) lastFetchFailed = true
                    else -> {}
                }
                bind()
            }
        bind()
        val saved = savedInstanceState?.getParcelable<SavedState>(KEY_STATE)
        if (saved != null) {
            layoutManager.scrollToPosition(saved.firstVisiblePosition)
        }
    }

    override fun onDestroy() {
        subscription?.dispose()
        subscription = null
        setLoadingState(false, false)
    }

    override fun getSavedInstanceState(): Bundle? =
        Bundle().apply { putParcelable(KEY_STATE, SavedState(layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0))) }

    override fun isAtTop(): Boolean = layoutManager.findFirstVisibleItemPosition() <= 0

    override fun isScrollable(): Boolean = adapter.itemCount > 0

    override fun getSection(): Section = section

    override fun restoreScrollPosition(offset: Int) {
        listView.scrollToPosition(offset)
    }

    /** With alsoOfferUndo, a snackbar offers to go back to where the list stood. */
    override fun returnToTopOfFeed(alsoOfferUndo: Boolean) {
        val position = layoutManager.findFirstVisibleItemPosition()
        listView.scrollToPosition(0)
        if (alsoOfferUndo) {
            showUndoScrollToTopSnackbar(contentView, position)
        }
    }

    override fun getFeedItems(): List<FeedItem> = adapter.items

    /** The visit is tracked while the screen shows the list: it starts when shown and ends when hidden. */
    override fun setLoadingState(showSubsequentPageLoadingIndicator: Boolean, moreItemsLeftToLoad: Boolean) {
        val nowActive = showSubsequentPageLoadingIndicator
        if (nowActive == active) return
        active = nowActive
        if (active) tracker.start(section, navFrom) else tracker.stop(section, navFrom)
    }

    override fun refreshFeed() {
        FeedRefresher.refresh(section, false, section.isSpace)
    }

    /**
     * Each item is drawn as the feed's card for its kind: a section's tile, a video's card, else a post card sized by
     * whether it has a picture (an audio item's with its play button).
     */
    private inner class ItemsAdapter : RecyclerView.Adapter<FeedItemViewHolder>() {
        var items: List<FeedItem> = emptyList()

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            return when {
                item.toValidItem() is FeedItemWrapper<*> -> CardType.Type.ItemViewType.ITEM_SECTION
                item.isVideo && item.toVideoItem() != null -> CardType.Type.ItemViewType.ITEM_VIDEO_MEDIUM
                item.availableImage != null -> CardType.Type.ItemViewType.ITEM_POST_MEDIUM
                else -> CardType.Type.ItemViewType.ITEM_POST_SMALL
            }.ordinal
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedItemViewHolder {
            val type = CardType.Type.ItemViewType.entries[viewType]
            return when (type) {
                CardType.Type.ItemViewType.ITEM_SECTION -> SectionPackageViewHolder(section, parent, actionHandler)
                CardType.Type.ItemViewType.ITEM_VIDEO_MEDIUM -> VideoItemViewHolder.create(section, type, parent, actionHandler)
                else -> GenericItemViewHolder.create(section, type, parent, actionHandler)
            }
        }

        override fun onBindViewHolder(holder: FeedItemViewHolder, position: Int) {
            val type = CardType.Type.ItemViewType.entries[holder.itemViewType]
            val item = items[position]
            val row = when (type) {
                CardType.Type.ItemViewType.ITEM_SECTION -> SectionItemModel(item.toValidItem() as FeedItemWrapper<FeedItem>, false)
                CardType.Type.ItemViewType.ITEM_VIDEO_MEDIUM -> VideoItem(type, item.toVideoItem()!!, false)
                else -> GenericItem(type, (if (item.isAudio) item.toAudioItem() else null) ?: item.toValidItem()!!, false)
            }
            holder.bind(row, section)
        }
    }

    private companion object {
        const val KEY_STATE = "topic_space_state"
    }
}
