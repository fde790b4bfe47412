package flipboard.service

import android.content.Context
import flipboard.model.FeedItem
import flipboard.util.ImageManager
import flipboard.util.Logger
import io.reactivex.rxjava3.schedulers.Schedulers

/** Which of the items about to come on screen are worth fetching ahead. */
object PrefetchHelper {
    /**
     * The items with a picture to fetch, when the section allows prefetching ([enabled]); videos
     * only with [includeVideos].
     */
    fun collectPrefetchItems(items: List<FeedItem>, includeVideos: Boolean, enabled: Boolean): List<FeedItem> =
        if (!enabled) emptyList() else items.filter { it.availableImage != null && (includeVideos || !it.isVideo) }
}

/** Fetches the pictures of items ahead of time, each item once, on an IO thread. */
class ItemPrefetcher(private val context: Context) {
    private val fetchedIds = HashSet<String>()

    fun enqueue(items: List<FeedItem>) {
        items.filter { item -> item.id?.let { synchronized(fetchedIds) { fetchedIds.add(it) } } == true }.forEach { item ->
            ImageManager.createRequestBuilder(context).withImage(item.availableImage).getFileObservable()
                .subscribeOn(Schedulers.io())
                .subscribe({ it.close() }, { Logger.main.debug(it) })
        }
    }
}
