/*
 * Keeps the signed-in user's favorited sections in two places: a versioned copy in the user data
 * cache, and an in-memory set of Section objects. Add, remove and move calls go to the network.
 * Their results either write the cache directly or drop its favorites entry, and then
 * loadFavoritesAndOptOuts rebuilds the set from the cache or the network and emits favorites plus
 * opt-outs. Listeners on favoritesSubject hear of updates that came from the network, and the init
 * block reacts to those events by requesting all boards, at most once per three-second window.
 */
package flipboard.io

import app.rx.EventBus
import cache.MemoryDiskCache
import app.rx.LoggingDisposableObserver
import app.rx.ValueHolder
import app.session.currentSession
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FavoritesLimitException
import flipboard.service.FlapResponseException
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

object Favorites {

    /**
     * Set to the size of the mapped list on each signed-in load and read by getFavoritesCount. It
     * is 0 before the first load, and removeFavorites and clearFavorites leave it unchanged.
     */
    private var favoritesCount: Int = 0

    /**
     * Updated is the only event, and it carries the same FavoritesAndOptOuts that the load
     * emitted.
     */
    sealed class FavoritesEvent {
        class Updated(val favoritesAndOptOuts: FavoritesAndOptOuts) : FavoritesEvent()
    }

    /**
     * Posted from loadFavoritesAndOptOuts only when data was fetched and stored, and from
     * storeFavoritesResponse after a response with results was cached.
     */
    @JvmField
    val favoritesSubject = EventBus<FavoritesEvent>()

    /** The same bus, under the name the carousel's views subscribe by. */
    val eventBus get() = favoritesSubject

    /**
     * Runs on first access to the object. Only Updated events holding a topic subsection with a
     * null rootTopic pass, and throttleFirst lets the first of them through and drops the rest
     * until three seconds have passed.
     */
    init {
        // Fetch the boards' info (it gives each board its root topic) when a favorited topic
        // subsection has no root topic yet
        favoritesSubject.events()
                .filter { event -> event is FavoritesEvent.Updated && event.favoritesAndOptOuts.sections.any { it.isTopicSubsection && it.meta.rootTopic == null } }
                .throttleFirst(3, TimeUnit.SECONDS).doOnNext {
                    // The boards response is given to a LoggingDisposableObserver, and nothing in
                    // this object reads it.
                    FlipboardManager.instance.apiClient.getAllBoards().subscribeOnIo().subscribe(LoggingDisposableObserver())
                }.subscribe()
    }

    @JvmField
    val MAX_FAVORITES = 8

    @JvmStatic
    fun moveFavorite(
        fromIndex: Int,
        toIndex: Int
    ): Observable<FavoritesAndOptOuts> {
        // Sends the stored version along with both indices.
        val call = FlipboardManager.instance.apiClient.flapNetwork.moveFavorite(version, fromIndex, toIndex)
        // The move response itself is ignored. Dropping the cached favorites makes the next load
        // fetch the reordered list from the network.
        return call.subscribeOnIo().flatMap{response -> loadFavoritesFromCache()}
    }

    @JvmStatic
    fun addFavorite(
        sectionToAdd: Section,
        from: String
    ): Observable<FavoritesAndOptOuts> {
        // Logged before the request runs, so the event is recorded even when the add later fails.
        logSectionEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)
        return addFavoritesResponseFlow(FlipboardManager.instance.apiClient.flapNetwork.addFavorite(version, sectionToAdd.remoteId, sectionToAdd.title, sectionToAdd.service))
    }

    fun addFavorites(
        sectionsToAdd: List<Section>,
        originalNavFrom: String
    ): Observable<FavoritesAndOptOuts> {
        for (section: Section in sectionsToAdd) {
            // Sections marked as branch links report "branch_deep_link" in place of the caller's
            // navFrom.
            val navFrom = if (section.isBranchLink) "branch_deep_link" else originalNavFrom
            logSectionEvent(section, UsageEvent.EventAction.favorite, navFrom)
        }
        // Only the remote ids are sent for a batch add, while the single add also sends title and
        // service.
        val addFavorites: Observable<AddFavoritesResponse> = FlipboardManager.instance.apiClient.flapNetwork.addFavorites(
            version,
            sectionsToAdd.map { it.remoteId }
        )
        return addFavoritesResponseFlow(addFavorites)
    }

    /** The same move, under the name the favorites' edit sheet calls. */
    fun moveFavorite2(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> = moveFavorite(fromIndex, toIndex)

    @JvmStatic
    fun addFavorite2(sectionToAdd: Section, from: String): Observable<FavoritesAndOptOuts> = addFavorite(sectionToAdd, from)

    fun addFavorites2(sectionsToAdd: List<Section>, originalNavFrom: String): Observable<FavoritesAndOptOuts> =
        addFavorites(sectionsToAdd, originalNavFrom)

    /**
     * Force update of favorites from the network
     */
    fun refreshFavorites() {
        if (!FlipboardManager.instance.currentUser.isSignedIn) {
            return
        }
        // When the response has results they are cached and an Updated event is posted. The
        // emitted response is only logged.
        val userService = FlipboardManager.instance.apiClient

        (storeFavoritesResponse(
            userService.flapNetwork.getFavorites(
                version,
                currentSession
            ).subscribeOnIo()
        ).subscribe(LoggingDisposableObserver()))
    }

    /*
        set local version to 0 to force getting the full favorites list
    */
    @JvmStatic
    fun clearFavorites() {
        // Clears the whole cache, version included, so version reads 0 afterwards and the next
        // load finds no cached entry.
        val userDataCache: MemoryDiskCache = getUserDataCache()
        userDataCache.clear()
        // Empties the in-memory set, but favoritesCount keeps its old value until the next load.
        favorites = emptySet()
    }

    private fun loadFavoritesFromCache(): Observable<FavoritesAndOptOuts> {
        // Removing the entry makes the load below take the network branch when the user is signed
        // in.
        getUserDataCache().remove(KEY_FAVORITES)
        return loadFavoritesAndOptOuts()
    }

    /**
     * Return the loaded section object for the given section id, or null if section is not currently favorited.
     */
    @JvmStatic
    fun findSectionById(sectionId: String): Section? {
        // Linear scan in set iteration order, and the first section whose matchesId accepts the id
        // wins.
        val it = favorites.iterator()
        while (it.hasNext()) {
            val section = it.next()
            if (section.matchesId(sectionId)) {
                return section
            }
        }
        return null
    }

    /**
     * Returns list of favorited sections that are either under the root topic or are the root topic
     */
    fun getSectionsUnderTopic(rootTopicId: String): List<Section> {
        // Root topics match on their own remoteId, and subsections match on meta.rootTopic.
        // Subsections without a root topic and all other sections are skipped.
        val topicFavs: MutableList<Section> = ArrayList<Section>()
        for (section: Section in Favorites.favorites) {
            if (section.isTopicRoot) {
                val remoteId = section.remoteId
                if (Section.topicEquals(rootTopicId, remoteId)) {
                    topicFavs.add(section)
                }
            } else if (section.isTopicSubsection) {
                val rootTopic = section.meta.rootTopic
                if (rootTopic != null && Section.topicEquals(rootTopicId, rootTopic)) {
                    topicFavs.add(section)
                }
            }
        }
        return topicFavs
    }

    @JvmStatic
    fun getSectionsByService(service: String): List<Section> {
        // Exact match on serviceName, and an empty list when none match.
        return favorites.filter{
            it.serviceName == service
        }
    }

    /**
     * The whole cache map, which holds both the favorites entry and the version.
     */
    @JvmStatic
    val cachedValues: Map<String, Any>
        get() = getUserDataCache().all

    fun prefetchFavorites() {
        // Forces a network fetch that fills the in-memory set. The result goes only to the logging
        // observer.
        loadFavoritesFromCache().subscribe(LoggingDisposableObserver())
    }

    @JvmStatic
    fun loadFavoritesAndOptOuts(): Observable<FavoritesAndOptOuts> {

        // A signed-out user gets one empty pair, and neither the cache nor the set is touched.
        return if (FlipboardManager.instance.currentUser.isSignedIn) {
            // Captured by the lambdas below. It is set only after a fetched list has been cached,
            // and it decides whether an Updated event is posted.
            var updatedRemotely = false
            // The cached value is wrapped in ValueHolder because an RxJava callable may not return
            // null.
            var favoritesWithVersion = Observable.fromCallable {
                try {
                    val favoritesFromCache: FavoritesWithVersion? =
                            getUserDataCache().get(KEY_FAVORITES,
                                    FavoritesWithVersion::class.java)
                    // A null entry makes the cached value unusable
                    favoritesFromCache?.value?.forEach { section ->
                        checkNotNull(section as FeedSection?) { "null cannot be cast to non-null type flipboard.model.FeedSection" }
                    }
                    ValueHolder<FavoritesWithVersion?>(favoritesFromCache)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any read or check failure counts as a cache miss, which sends the load to
                    // the network.
                    ValueHolder<FavoritesWithVersion?>(null)
                }
            }
                .subscribeOnIo().flatMap continuation@{ cacheValueHolder ->

                    val cachedFavoritesWithVersion = cacheValueHolder.value
                    // Fetches when the entry is missing, lacks a list, or is older than the stored
                    // version. For example, with stored version 5 an entry at version 4 is
                    // refetched, while one at 5 is reused.
                    if ((cachedFavoritesWithVersion == null) ||
                        (cachedFavoritesWithVersion.value == null) ||
                        (cachedFavoritesWithVersion.version < version)) {

                        FlipboardManager.instance.apiClient.flapNetwork.getFavorites(version, currentSession)
                                .map {
                                    // Null opt-outs stay null here and become an empty list when
                                    // mapped below.
                                    FavoritesWithVersion(it.results,
                                                         it.optOut?.feedSections,
                                                         it.version)
                                }.doOnNext {
                                    favoritesWithVersion ->
                                    if (favoritesWithVersion.value != null) {
                                        getUserDataCache().put(KEY_FAVORITES, favoritesWithVersion)
                                        saveVersion(favoritesWithVersion.version)
                                        updatedRemotely = true
                                    }
                                }.onErrorReturn {
                                    // A network error never reaches the subscriber. It falls back
                                    // to the cached entry, even a stale one, or to empty lists at
                                    // the stored version.
                                    cachedFavoritesWithVersion ?: FavoritesWithVersion(emptyList<FeedSection>(), emptyList<FeedSection>(), version)
                                }

                    } else {
                        Observable.just(cachedFavoritesWithVersion)
                    }
            }

            // Each toSection call adds its section to the set while mapping. The assignment on 229
            // then replaces the set with exactly the loaded favorites, dropping sections from
            // earlier loads.
            favoritesWithVersion.observeOnComputation().map {
                fWithV ->
                val favs = fWithV.value?.map {feedSection -> toSection(feedSection)}
                        ?: emptyList()
                val optOuts = fWithV.optOut?.map { feedSection -> toSection(feedSection) }
                        ?: emptyList()
                synchronized(this) { favorites = favs.toSet() }

                favoritesCount = favs.size
                // Only sets isFavorited to true. Sections that dropped out of the list are not
                // reset here.
                favs.forEach{ section -> section.isFavorited = true }

                FavoritesAndOptOuts(favs, optOuts)
            }.doOnNext {
                favoritesAndOptOuts ->
                if (updatedRemotely) {
                    favoritesSubject.post(FavoritesEvent.Updated(favoritesAndOptOuts))
                }
            }
        } else {
            Observable.just(FavoritesAndOptOuts(emptyList<Section>(), emptyList<Section>()))
        }
    }

    @JvmStatic
    val version: Int
        get() {
            // A missing version reads as 0.
            return getUserDataCache().get(KEY_VERSION, Int::class.java) ?: 0
        }


    @JvmStatic
    fun saveVersion(remoteVersion: Int) {
        getUserDataCache().put(KEY_VERSION, remoteVersion)
    }

    private var favorites = emptySet<Section>()

    private const val KEY_FAVORITES = "favorites"
    private const val KEY_VERSION = "version"


    /**
     * On success the response is ignored and the favorites are refetched. On failure the error
     * ends the stream, so the refetch in flatMap does not run.
     */
    private fun addFavoritesResponseFlow(addFavorites: Observable<AddFavoritesResponse>): Observable<FavoritesAndOptOuts> {
        return addFavorites.subscribeOnIo().doOnNext{ response ->
                if (!response.success) {
                    // The server's current list, when the response carries one, is cached with its
                    // version before the error is thrown.
                    response.favorites?.let {
                        favorites ->
                        val value = FavoritesWithVersion(favorites.results,
                                favorites.optOut?.feedSections, favorites.version)
                        getUserDataCache().put(KEY_FAVORITES, value)
                        saveVersion(favorites.version)
                    }
                    // FavoritesLimitException signals the carousel limit (maxReached), and any
                    // other failure raises FlapResponseException.
                    throw if (response.maxReached) {
                        FavoritesLimitException("Add favorites failed. Home Carousel limit reached!")
                    } else {
                        FlapResponseException("Add favorites failed.")
                    }
                }
            }.flatMap { loadFavoritesFromCache() }
    }

    /**
     * Parse response, publish event, set local user data
     */
    private fun storeFavoritesResponse(source: Observable<FavoritesResponse>) : Observable<FavoritesResponse> =
            source.doOnNext {
            // A response with null results passes through with nothing cached or posted.
            response ->
            if (response.results != null) {
                // The cached version now equals the saved version, so the nested load below reuses
                // the cache without a fetch. That leaves updatedRemotely false, which makes this
                // post the only event.
                val withVersion = FavoritesWithVersion(response.results, response.optOut?.feedSections, response.version)
                getUserDataCache().put(KEY_FAVORITES, withVersion)
                saveVersion(response.version)

                // Post update event to listeners
                loadFavoritesAndOptOuts().doOnNext { favoritesAndOptOuts -> favoritesSubject.post(FavoritesEvent.Updated(favoritesAndOptOuts)) }
                    .subscribe(LoggingDisposableObserver())
            }
        }

    private fun logSectionEvent(
        section: Section,
        action: UsageEvent.EventAction,
        navFrom: String
    ) {
        // ad_id is set only for a positive adId, while the other fields are set even when empty.
        val event: UsageEvent = UsageEvent.create(action, UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.type, section.type)
        if (section.adId > 0) {
            event.set(UsageEvent.CommonEventData.ad_id, section.adId)
        }
        event.set(UsageEvent.CommonEventData.ad_type, section.adType)
        event.set(UsageEvent.CommonEventData.referring_section_id, section.referringSectionId)
        event.submit()
    }

    fun optOutCarousel(section: Section): Observable<FavoritesResponse> {
        // Sends a one-element list of the section's optOutId and stores the returned favorites.
        return storeFavoritesResponse(FlipboardManager.instance.apiClient.flapNetwork.optOutCarouselFavorite(listOf(section.optOutId)).subscribeOnIo())
    }

    fun removeFavorite(
        sectionToRemove: Section,
        navFrom: String
    ): Observable<FavoritesAndOptOuts> {
        return removeFavorites(listOf(sectionToRemove), navFrom)
    }

    fun removeFavorites(
        sectionsToRemove: List<Section>,
        navFrom: String
    ): Observable<FavoritesAndOptOuts> {
        for (section: Section in sectionsToRemove) {
            logSectionEvent(section, UsageEvent.EventAction.unfavorite, navFrom)
        }
        // Removal identifies sections by optOutId, not by remoteId.
        val removeFavorites = FlipboardManager.instance.apiClient.flapNetwork.removeFavorites(version, sectionsToRemove.map { it.optOutId })
        return removeFavorites.subscribeOnIo()
                .doOnNext{ response ->
                    if (response.success) {
                        // On success the sections leave the set at once by Section equality. A
                        // failed response raises no error, and the refetch runs in both cases.
                        synchronized(this) { favorites = favorites - sectionsToRemove }
                    }
                }.flatMap { loadFavoritesFromCache() }
    }

    fun removeOptOutCarouselFavorite(section: Section): Observable<FavoritesResponse> {
        val removeCall = FlipboardManager.instance.apiClient.flapNetwork.removeOptOutCarouselFavorite(listOf(section.optOutId))
        return storeFavoritesResponse(removeCall.subscribeOnIo())
    }

    fun getFavoritesCount(): Int {
        return favoritesCount
    }

    /**
     * Number of favorites that are not dynamic feeds
     */
    fun getNonDynamicFavoritesCount(): Int {
        // For example, with 8 favorites of which 3 are dynamic feeds, this returns 5.
        return favorites.count { !it.meta.dynamicFeed }
    }

    fun containsSection(section: Section): Boolean {
        // Matches by isSameSection, while containsSectionId below compares remoteId only.
        return favorites.any{it.isSameSection(section)}
    }

    fun containsSectionId(remoteId: String): Boolean {
        return favorites.any{it.remoteId == remoteId}
    }

    private fun toSection(feedSection: FeedSection): Section {
        // A non-empty todayFeed id is preferred over remoteid for the lookup.
        val sectionId = if (!feedSection.todayFeed.isNullOrEmpty()) feedSection.todayFeed else feedSection.remoteid
        val section: Section? = FlipboardManager.instance.currentUser.getSectionById(sectionId)
            ?: favorites.find{it.remoteId == sectionId}
        // Looks first in the current user's sections, then in the set. Only when both miss is a
        // new Section built, and the !! throws if both todayFeed and remoteid are empty or null.
        val section2 = section ?: Section(TocSection(sectionId!!))
        // A section found under the today-feed id is re-keyed to the feed's remoteid.
        section2.updateRemoteId(feedSection.remoteid)
        val tocSection: TocSection = section2.tocSection
        // The found object is updated in place rather than copied. A null subsections list becomes
        // an empty one.
        tocSection.apply {
            feedType = feedSection.feedType
            _private = feedSection._private
            service = feedSection.service
            title = feedSection.title
            description = feedSection.description
            image = feedSection.image
            boardId = feedSection.boardId
            subsections = feedSection.subsections ?: emptyList()
            setTodayFeed(!feedSection.todayFeed.isNullOrEmpty())
        }
        val meta: Section.Meta = section2.meta
        meta.apply {
            mastheadLogoLight = feedSection.mastheadLogoLight
            mastheadLogoDark = feedSection.mastheadLogoDark
            dynamicFeed = feedSection.dynamicFeed
            mastHeadAvatarLight = feedSection.mastheadAvatarImageLight
        }


        // The set grows here while a list is mapped. A completed load then replaces it with the
        // loaded favorites, and removeFavorites or clearFavorites also shrink it.
        synchronized(this) { favorites = favorites + section2 }
        // The same instance now sits in the set and is returned for the caller's list.
        return section2
    }
}
