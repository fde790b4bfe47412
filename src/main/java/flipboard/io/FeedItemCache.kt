/*
 * Keeps per-section feed items, sidebar groups and section meta in three disk caches, each in its
 * own directory under the app cache dir and each keyed by the section's remoteId. Each cache is
 * built lazily on first use, so its directory only appears when a method first touches it. The
 * save methods write what a Section currently holds. The read and observe methods turn it back
 * into objects, and getFeedItem scans those cached lists for a single item. Most operations first
 * pass a label to a check that asserts they run off the main thread.
 */
package flipboard.io

import cache.DiskCache
import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import app.json.JsonFileStore
import app.util2.DisplayUtils
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import java.io.File

/**
 * A cache of section items, sidebar data, and section meta data.
 */
object FeedItemCache {

    /**
     * Built on first access through ItemCacheProvider; Kotlin's default lazy is synchronized, so
     * callers racing on first use share one instance.
     */
    private val itemCacheHolder = lazy(ItemCacheProvider)

    @JvmStatic
    fun evictSection(section: Section?) {
        // The thread check runs even for a null section, which then changes nothing.
        logCacheOp("ItemCache:clear")
        if (section != null) {
            // Removes the section's entry from all three caches, so its items, sidebar and meta go
            // together.
            getItemCache().remove(section.remoteId)
            getSidebarCache().remove(section.remoteId)
            getMetaCache().remove(section.remoteId)
        }
    }

    @JvmStatic
    fun clearAll() {
        // Unlike evictSection, this skips the thread check and wipes every section's entries;
        // touching each holder also builds any cache not yet created.
        getItemCache().clear()
        getSidebarCache().clear()
        getMetaCache().clear()
    }

    private fun getItemCache(): DiskCache {
        return itemCacheHolder.value
    }

    /**
     * The sidebar and meta caches follow the same lazy pattern, each with its own provider and
     * directory.
     */
    private val sidebarCacheHolder = lazy(SidebarCacheProvider)

    private fun getSidebarCache(): DiskCache = sidebarCacheHolder.value

    private val metaCacheHolder = lazy(MetaCacheProvider)

    private fun getMetaCache(): DiskCache = metaCacheHolder.value

    /**
     * Reads the section items from disk if available.
     */
    @JvmStatic
    fun getItems(section: Section?): List<FeedItem> {
        // A null section yields a fresh mutable ArrayList without touching the disk.
        return section?.let {
            readItemsFromDisk(it.remoteId)
        } ?: ArrayList()
    }

    @JvmStatic
    fun readItemsFromDisk(sectionId: String?): List<FeedItem> {
        logCacheOp("ItemCache:readItemsFromDisk")
        // The anonymous TypeToken keeps the generic element type, so the stored JSON comes back as
        // FeedItem objects; a null id skips the cache entirely.
        val sectionJson: List<FeedItem>? = sectionId?.let {
            getItemCache().get(
                it, object : TypeToken<ArrayList<FeedItem>>() {})
        }
        // A null id or a null result from the cache both become an empty list, so this method
        // returns no null.
        return sectionJson ?: emptyList()
    }

    /**
     * Emits the items of [section] cached on disk.
     */
    @JvmStatic
    fun observeItems(section: Section): Observable<List<FeedItem>> {
        // The disk read in SectionItemsMapper happens at subscription time, under subscribeOnIo;
        // unlike observeSidebar, results are not moved to another scheduler.
        return Observable.just(section)
        .subscribeOnIo()
        .map(SectionItemsMapper)
    }

    @JvmStatic
    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        // The read runs when subscribed, under subscribeOnIo, and observeOnComputation then passes
        // the emitted groups on to the computation side.
        return Observable.just(section.remoteId)
        .map(SidebarLoader)
        .subscribeOnIo()
        .observeOnComputation()
    }

    /**
     * Persists the section items on disk. With [batchSave], only the leading items are kept
     * while their count, groups counted by their sub items, stays within the configured maximum.
     */
    @JvmStatic
    fun saveItems(section: Section?, batchSave: Boolean) {
        logCacheOp("ItemCache:saveItemsToDisk")
        if (section != null) {
            var items: List<FeedItem> = section.items
            // An empty item list skips the write, so any list cached earlier for the section stays
            // on disk.
            if (items.isNotEmpty()) {
                // Without batchSave this limit goes unused and the whole list is written.
                val maxSavedItemCount = ConfigSettingsLoader.getConfig().getMaxSavedItemCount()
                if (batchSave) {
                    var itemTotal = 0
                    // Worked example: with a maximum of 5 and items [plain, group of 3, plain,
                    // plain], the running total goes 1, 4, 5, 6, so the first three items are
                    // kept. takeWhile stops at the first item that overshoots, so nothing after it
                    // is kept even if it would fit. A group whose sub-item list is null counts as
                    // 1.
                    items = items.takeWhile { item ->
                        itemTotal += if (item.isGroup()) {
                            item.getItems()?.size ?: 1
                        } else {
                            1
                        }
                        itemTotal <= maxSavedItemCount
                    }
                }
                // Written under the same remoteId key that readItemsFromDisk reads.
                getItemCache().put(section.remoteId, items)
            }
        }
    }

    /**
     * Persists section meta on disk.
     */
    @JvmStatic
    fun saveMeta(section: Section?) {
        logCacheOp("ItemCache:saveMetaToDisk")
        if (section != null) {
            // Stored as is under remoteId; getMeta reads it back as Section.Meta.
            getMetaCache().put(section.remoteId, section.meta)
        }
    }

    /**
     * Persists the section sidebar on disk.
     */
    @JvmStatic
    fun saveSidebar(section: Section?) {
        logCacheOp("ItemCache:saveSidebarToDisk")
        if (section != null) {
            getSidebarCache().put(section.remoteId, section.sidebarGroups)
        }
    }

    private fun logCacheOp(s: String) {
        // Any Exception thrown by the main-thread check is caught here, so the check does not
        // abort the cache operation that called it.
        try {
            DisplayUtils.assertNotOnMainThread(s)
        } catch (e: Exception) {
            // best effort
        }
    }

    /**
     * Unlike the item and sidebar reads, this runs no thread check and passes on the cache's
     * result without substituting a default.
     */
    fun getMeta(section: Section): Section.Meta? {
        return getMetaCache().get(
            section.remoteId,
            Section.Meta::class.java
        )
    }

    /**
     * The item with itemId among the items cached on disk for section, or, without a section,
     * for any section the current user follows.
     */
    @JvmStatic
    fun getFeedItem(section: Section?, itemId: String): FeedItem? {
        // With no section, each section of the current user is searched in order, and each one's
        // items are read from disk, so the cost grows with the number of sections.
        val sections = if (section != null) listOf(section) else FlipboardManager.instance.currentUser.sections
        for (candidate in sections) {
            // The first match wins; sections after it are not read.
            readItemsFromDisk(candidate.remoteId).firstOrNull { it.id == itemId }?.let { return it }
        }
        // Reached when no candidate section has the item cached, including when the user has no
        // sections.
        return null
    }

    /**
     * How many sections have items cached on disk.
     */
    @JvmStatic
    val cacheCount: Int
        get() = File(FlipboardManager.getInstance().context.cacheDir, "item-cache").list()?.size ?: 0

    /**
     * Each of the three providers creates its directory before wrapping it in a JSON-backed
     * DiskCache; mkdir's result is ignored, so an existing directory is fine.
     */
    private object MetaCacheProvider : () -> DiskCache {
        override fun invoke(): DiskCache {
            val dir = File(FlipboardManager.getInstance().context.cacheDir, "meta-cache")
            dir.mkdir()
            return DiskCache(dir, JsonFileStore())
        }
    }

    private object SidebarCacheProvider : () -> DiskCache {
        override fun invoke(): DiskCache {
            val dir = File(FlipboardManager.getInstance().context.cacheDir, "sidebar-cache")
            dir.mkdir()
            return DiskCache(dir, JsonFileStore())
        }
    }

    /**
     * This is the directory that cacheCount lists.
     */
    private object ItemCacheProvider : () -> DiskCache {
        override fun invoke(): DiskCache {
            val dir = File(FlipboardManager.getInstance().context.cacheDir, "item-cache")
            dir.mkdir()
            return DiskCache(dir, JsonFileStore())
        }
    }

    /**
     * Adapts getItems to an RxJava Function for the map step in observeItems.
     */
    private object SectionItemsMapper : Function<Section, List<FeedItem>> {
        override fun apply(it: Section): List<FeedItem> = getItems(it)
    }

    /**
     * Reads with a dedicated TypeToken subclass so the generic element type survives; a null
     * result becomes an empty list.
     */
    private object SidebarLoader : Function<String, List<SidebarGroup>> {
        override fun apply(sectionRemoteId: String): List<SidebarGroup> = getSidebarCache()
            .get(
                sectionRemoteId,
                SidebarGroupListToken()
            )
            ?: emptyList()

        private class SidebarGroupListToken : TypeToken<ArrayList<SidebarGroup>>()

    }
}
