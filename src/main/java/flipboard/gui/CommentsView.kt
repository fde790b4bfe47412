/*
 * Shows an item's comment list in a RecyclerView with an optional preview card on top. bind stores
 * the section, primary item and handler, registers this view as the item's commentary observer,
 * then calls showComments. showComments puts an empty adapter in place and calls loadComments,
 * which fetches comments on the IO scheduler and fills or refreshes the adapter on the main
 * thread. When the item reports changed commentary, onCommentaryChanged checks for newer comments,
 * performs any scroll requested through showComments, and refreshes the header. bind must run
 * before the other methods, because they read the lateinit fields it sets.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rx.LoggingDisposableSingleObserver
import app.rx.LifecycleBinder
import app.util2.subscribeOnIo
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import commentary.CommentaryAdapter
import commentary.CommentaryHandler
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.math.sign

/**
 * View for viewing comments on a Section item.
 */
class CommentsView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {
    val commentaryRecyclerView: RecyclerView by bindView(R.id.comments_list)
    val loadingIndicator: FLBusyView by bindView(R.id.comments_progress)
    private lateinit var item: FeedItem
    private lateinit var section: Section
    private lateinit var commentaryHandler: CommentaryHandler
    /**
     * In edit mode the FlipboardManager singleton is not consulted and the plain vertical manager
     * is used.
     */
    private val layoutManager = if (!isInEditMode && FlipboardManager.instance.isTablet) {
        FixedLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    } else {
        LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    /**
     * Set by showComments and consumed by the next successful onCommentaryChanged pass, so a
     * scroll request waits for the updated list.
     */
    private var pendingScroll: Boolean = false
    val preview: SocialItemPreview by bindView(R.id.comments_preview)
    private var configService: ConfigService? = null

    private var adapter: CommentaryAdapter? = null

    fun bind(section: Section, item: FeedItem, commentary: String?, commentaryHandler: CommentaryHandler, showPreview: Boolean) {
        this.section = section
        this.item = item.primaryItem
        this.commentaryHandler = commentaryHandler
        this.item.addObserver(this)
        // Items with neither social context nor the Google Reader flag use the "flipboard" service
        // config. Otherwise the item's own service is used. The chosen config decides the sort
        // direction in onCommentaryChanged.
        this.configService = if (!this.item.hasSocialContext() && !this.item.isGoogleReaderItem) {
            FlipboardManager.instance.getConfigServiceOrDefault("flipboard")
        } else {
            FlipboardManager.instance.getConfigServiceOrDefault(this.item.service)
        }
        // The status check reads the item as passed in, not its primary item.
        if (showPreview && !item.isStatus) {
            preview.visibility = VISIBLE
            preview.bind(item)
        } else {
            preview.visibility = GONE
        }
        showComments(false, commentary)
    }


    override fun onCommentaryChanged(item: FeedItem) {
        // The comments' own fetch reports the change on its network thread; the list is refreshed on the main thread.
        if (!FlipboardManager.instance.isOnMainThread()) return FlipboardManager.instance.runOnMainFunction { onCommentaryChanged(item) }
        // Before the first adapter exists, change notifications are ignored.
        val adapter = adapter ?: return
        val itemsToCheck = ArrayList<FeedItem>()
        itemsToCheck.add(item)
        val crossPosts = item.crossPosts
        if (crossPosts != null) {
            itemsToCheck.addAll(crossPosts)
        }
        // Only comments created strictly after the adapter's newest attribution date pass
        // NewerCommentFilter. A comment at exactly that date is dropped.
        val newestAttributionDate = adapter.getAttributionDate()
        // The item and its cross posts are flattened into their commentary entries, filtered, then
        // sorted by creation date. For example, with newestCommentsFirst, dates 200 and 100 give
        // sign(100) = 1, times -1, so 200 sorts first. Otherwise the order is oldest first.
        Observable
                .fromIterable(itemsToCheck)
                .subscribeOnIo()
                .flatMap(CommentaryFlatMapper)
                .filter(NewerCommentFilter(newestAttributionDate))
                .toSortedList { o1: Commentary, o2: Commentary ->
                    val result = o1.dateCreated - o2.dateCreated
                    (result.sign) * (if (configService != null && configService!!.newestCommentsFirst) -1 else 1)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { commentaries: List<Commentary> ->
                    if (pendingScroll) {
                        // After adding the new comment to the list, scroll to the next position if
                        // it is on the list, or after the header if no comments are rendered yet.
                        val scrollPos = commentaryHandler.item?.let {
                            adapter.indexOfItem(it)
                        } ?: (adapter.findOwnCommentIndex().coerceAtLeast(0) + 1)
                        // With no handler item, the scroll lands one past the user's own comment.
                        // When findOwnCommentIndex returns -1, it is raised to 0, so the scroll
                        // lands on position 1, just after the header.
                        commentaryRecyclerView.smoothScrollToPosition(scrollPos)
                        pendingScroll = false
                    }
                }
                .doFinally { loadingIndicator.visibility = GONE }
                .compose(LifecycleBinder.bindView<List<Commentary>>(this))
                .subscribe(LoggingDisposableSingleObserver())
        // Runs at once, before the asynchronous comment check finishes.
        adapter.refreshHeader()
    }

    override fun onDetachedFromWindow() {
        // Pairs with addObserver in bind, so a detached view stops receiving commentary changes.
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The RecyclerView comes from bindView, so the layout manager is only attached once
        // inflation has finished.
        commentaryRecyclerView.layoutManager = layoutManager
    }

    fun loadComments(commentary: String?) {
        FlipboardManager.instance
                .apiClient
                .getCommentaries(item)
                .subscribeOn(Schedulers.io())
                .map(ItemListFilter)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { loadingIndicator.setVisibility(VISIBLE) }
                .doOnSuccess { list: List<CommentaryResult.Item<FeedItem>> ->
                    loadingIndicator.setVisibility(GONE)
                    // The first load builds the adapter. Later loads reuse it and replace its
                    // rows, which keeps the same adapter instance that onCommentaryChanged reads.
                    if (adapter == null) {
                        adapter = CommentaryAdapter(this, context, section, item,
                                list,
                                commentaryHandler, commentary)
                    } else {
                        adapter?.refreshRows(item, list, commentary)
                    }
                    // The adapter is assigned on every success, even when it is already set.
                    commentaryRecyclerView.adapter = adapter
                }
                .doOnError { throwable: Throwable? -> loadingIndicator.visibility = GONE }
                .subscribe(LoggingDisposableSingleObserver())
    }

    fun showComments(scrollToNewComment: Boolean, commentary: String?) {
        // An adapter with an empty row list is installed only the first time. Later calls keep the
        // current one and rely on loadComments to refresh it.
        if (commentaryRecyclerView.adapter == null) {
            adapter = CommentaryAdapter(this, context, section, item, emptyList(),
                    commentaryHandler, commentary)
            commentaryRecyclerView.adapter = adapter
        }
        // A false value cancels any scroll still pending from an earlier call.
        pendingScroll = scrollToNewComment
        loadComments(commentary)
    }

    fun setPreviewClickListener(onClickListener: View.OnClickListener) {
        preview.setOnClickListener(onClickListener)
    }

    class CommentDraft
    /**
     * Initializes a comment draft.
     * @param comment The content of the comment that is being created or edited.
     * @param itemReplyingTo The item that is being replied to, if any.
     */(
            val socialCardItem: FeedItem,
            val comment: CharSequence,
            val itemReplyingTo: FeedItem?)

    companion object {
        // A single shared draft slot, exposed to Java as a static member. It is not tied to any
        // one CommentsView instance.
        @JvmStatic
        var commentCache: CommentDraft? = null

        // The commentary field is force-unwrapped, so every item reaching this mapper must carry
        // commentary.
        private object CommentaryFlatMapper : Function<FeedItem, ObservableSource<out Commentary>> {
            override fun apply(feedItem: FeedItem): ObservableSource<out Commentary> {
                return Observable.fromIterable(feedItem.commentary!!.commentary)
            }
        }

        // For example, entries [source, expired, reply] become [source, reply]. The first entry is
        // kept even when its item is null.
        private object ItemListFilter : Function<List<CommentaryResult.Item<FeedItem>>, List<CommentaryResult.Item<FeedItem>>> {
            override fun apply(itemList: List<CommentaryResult.Item<FeedItem>>): List<CommentaryResult.Item<FeedItem>> {
                val filteredList = ArrayList<CommentaryResult.Item<FeedItem>>()
                for ((index, item) in itemList.withIndex()) {
                    if (index == 0 // always show the first item because it is the real source of who commented
                            || item.item != null) { // expired resources have FeedItem value of null
                        filteredList.add(item)
                    }
                }
                return filteredList
            }
        }

        // Entries that are not comments are dropped whatever their date.
        private class NewerCommentFilter internal constructor(private val afterDate: Long) : Predicate<Commentary> {
            override fun test(commentary: Commentary): Boolean {
                return commentary.isComment && commentary.dateCreated > afterDate
            }
        }
    }
}
