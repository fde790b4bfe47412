/*
 * Fetches stories related to a feed item after a delay taken from feature flags, and hands at most
 * one of them per call to the insert callback. insertSimilar builds the chain: wait, fetch by
 * remote id, parse the streamed JSON, keep group items, flatten their children, drop muted items
 * or items already in the section, and take the first. On the computation scheduler it adds that
 * item's source domain to the ad unit's "source_domains" list, calls articleInsertHandler, and
 * records the item in insertedItems and section.itemList. Each new call disposes the previous
 * subscription, so only the newest fetch can insert.
 */
package flipboard.gui.section

import app.experiments.FeatureFlags
import app.rx.LoggingDisposableObserver
import app.util2.PendingIntentFlags
import app.util2.isNotNullOrEmpty
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import okhttp3.ResponseBody
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import app.json.fromJsonStreaming
import app.json.toList

/**
 * Service to find and inject similar articles into the [Section] of the currently displayed
 * [FeedItem]
 */
class SimilarStoriesInserter(
    private val section: Section,
    private val articleInsertHandler: (FeedItem) -> Unit
) {

    /**
     * Current fetch chain: insertSimilar sets it, cancel or a later call disposes it, and
     * doFinally resets it to null when the chain ends or is disposed.
     */
    private var subscription: Disposable? = null
    /**
     * Items already handed to the insert handler; insertSimilar returns early for an item found
     * here, and clearInsertedItems empties it.
     */
    private val insertedItems = HashSet<FeedItem>()
    private val logger = Logger.get(SimilarStoriesInserter::class.java.simpleName)

    /**
     * Filter condition for [FeedItem] which determines if [FeedItem] is a [isGroup] with [items]
     */
    private object GroupItemFilter : Predicate<FeedItem> {
        fun isGroupWithItems(feedItem: FeedItem): Boolean {
            return feedItem.isGroup && feedItem.items.isNotNullOrEmpty()
        }

        override fun test(feedItem: FeedItem): Boolean {
            return isGroupWithItems(feedItem)
        }
    }

    /**
     * Function which extracts the items from a [FeedItem] otherwise returns an empty list.
     */
    private object GroupItemsExtractor : Function<FeedItem, List<FeedItem>> {
        fun getItemsOrEmpty(feedItem: FeedItem): List<FeedItem> {
            return feedItem.items ?: emptyList()
        }

        override fun apply(feedItem: FeedItem): List<FeedItem> {
            return getItemsOrEmpty(feedItem)
        }
    }

    /**
     * Function which parses the response from the Webservice into Observable-wrapped [FeedItem] objects.
     */
    private object RelatedStoriesParser : Function<ResponseBody, Observable<FeedItem>> {
        /**
         * Reads the whole response into a list before emitting, then emits each parsed item in
         * order as a separate element.
         */
        override fun apply(body: ResponseBody): Observable<FeedItem> = Observable.fromIterable(
            body.byteStream()
                .fromJsonStreaming(FeedItem::class.java)
                .toList()
        )
    }

    /**
     * Filter condition which drops the placeholder standing in for a missing [FeedItem].
     */
    private object NonNullItemFilter : Predicate<Any> {
        override fun test(item: Any): Boolean {
            // Passes every value except the PendingIntentFlags.lock object, which the map step in
            // insertSimilar emits when no candidate is left.
            return item != PendingIntentFlags.lock
        }
    }

    /**
     * Matches AMP items by sourceAMPURL and other items by sourceURL, checking both currentItems
     * and itemList.
     */
    private fun isAlreadyInSection(feedItem: FeedItem): Boolean {
        // AMP items
        if (feedItem.isAMP) {
            if (section.currentItems.any { it.sourceAMPURL == feedItem.sourceAMPURL })
                return true
            if (section.itemList.any { it.sourceAMPURL == feedItem.sourceAMPURL })
                return true
        } else {
            // regular items
            if (section.currentItems.any { it.sourceURL == feedItem.sourceURL })
                return true
            if (section.itemList.any { it.sourceURL == feedItem.sourceURL })
                return true
        }
        return false
    }

    private fun loadRelatedStories(remoteId: String): Observable<List<FeedItem>> {
        val service = FlipboardManager.instance.apiClient
            .service
        val call = service.getRelatedStories(remoteId)

        val body = call
            .subscribeOnIo()
            .flatMap(RelatedStoriesParser)

        // Each group that has children becomes one emitted list of those children; non-group items
        // and empty groups are dropped.
        return body
            .filter(GroupItemFilter)
            .map(GroupItemsExtractor)
    }

    private fun wasInserted(feedItem: FeedItem): Boolean {
        return insertedItems.contains(feedItem)
    }

    /**
     * Clear all inserted items
     */
    fun clearInsertedItems() {
        insertedItems.clear()
    }

    /**
     * Cancel all related story fetches.
     */
    fun cancel(shouldCancel: Boolean) {
        if (shouldCancel) {
            logger.debug("Canceling similar article insertion")
            subscription?.dispose()
        }
    }

    /**
     * Fetches similar articles from the story related api and attempts to insert it into [section]
     *
     */
    fun insertSimilar(feedItem: FeedItem) {
        val remoteId = feedItem.moreStoriesSectionLink?.remoteid

        if (remoteId.isNullOrEmpty()) {
            logger.debug("No provided section links to retrieve similar stories.")
            return
        }

        val delaySeconds = FeatureFlags.getInsertSimilarArticleDelaySeconds()
        // A negative delay from the flag turns the feature off; zero fetches without waiting.
        val isDisabled = delaySeconds < 0

        if (isDisabled || wasInserted(feedItem)) {
            return
        }

        subscription?.dispose()
        // items that are muted or already in the section are skipped, a missing item is filtered out
        @Suppress("UNCHECKED_CAST")
        val nextSimilarItem = Observable.just(remoteId).delay(delaySeconds, TimeUnit.SECONDS)
            .flatMap { this.loadRelatedStories(it) }
            .map<Any> { similarItems ->
                val muteFilteredItems = similarItems.filter { similarItem ->
                    val isMuted = FlipboardManager.instance.currentUser.isMuted(similarItem, true)
                    !isMuted && !isAlreadyInSection(similarItem)
                }
                // Example: if the first of three related items is muted and the second is already
                // in the section, the third is chosen. If none pass, the lock object is emitted
                // and then filtered out, which is why the cast to FeedItem holds.
                return@map muteFilteredItems.firstOrNull() ?: PendingIntentFlags.lock
            }
            .filter(NonNullItemFilter) as Observable<FeedItem>

        subscription = nextSimilarItem
            .observeOnComputation()
            .doOnNext { feedItem ->
                // update KVS with source domains
                val meta = section.meta
                val adHints = meta.adHints
                if (feedItem.sourceDomain != null && adHints != null) {
                    val adUnit = adHints.gamAdUnit
                    adUnit?.kvs?.let { kvs ->
                        val sourceDomains = (kvs["source_domains"] as? List<*>).orEmpty()
                        // Example: with source_domains [a.com], an item from b.com gives [a.com,
                        // b.com], while an item from a.com leaves the list unchanged. A missing or
                        // non-list value starts from an empty list.
                        val updatedDomains = sourceDomains.takeIf {
                            it.contains(feedItem.sourceDomain)
                        } ?: (sourceDomains + feedItem.sourceDomain)

                        // Assigns a fresh mutable copy with the updated list rather than changing
                        // the existing map.
                        adUnit.kvs = kvs.toMutableMap().apply {
                            put("source_domains", updatedDomains)
                        }
                    }
                }
                logger.debug("Attempting to insert similar feed item: " + feedItem.title)
                articleInsertHandler(feedItem)
                // The item is recorded in both places, so later calls see it through
                // insertedItems, and isAlreadyInSection finds it in itemList.
                insertedItems.add(feedItem)
                section.itemList.add(feedItem)
            }
            .doFinally {
                subscription = null
            }
            .subscribeWith(LoggingDisposableObserver())
    }

}
