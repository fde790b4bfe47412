/*
 * Keeps one briefing Section as shared state and fills it by one of two paths: logged-in users get
 * fetchBriefingFeed, which calls FleaClient directly and posts Section events itself, while other
 * users go through FeedRefresher. Listeners follow progress through observeSectionState, and
 * getBriefingItems turns the loaded items into the displayed list. Muted group ids, the last
 * refresh time and the last topic card dismissal are kept in preferences, and shouldAutoRefresh
 * compares the refresh time with a config timeout.
 */
package app.briefing.items

import androidx.core.content.edit
import briefing.BriefingCategories
import app.experiments.ExperimentsManager
import app.experiments.FeatureFlags
import app.util2.isNotNullOrEmpty
import app.util2.subscribeOnIo
import flipboard.boxer.network.FleaClient
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import prefs.PreferenceKey
import app.rx.LoggingDisposableObserver

object BriefingManager {

    private val briefingSection = Section("auth/flipboard/briefingfeed", null, null, "flipboard", null, true)
    /**
     * Read from user preferences once, when the object is first used; afterwards muteGroup keeps
     * this copy and the stored set in step.
     */
    private var mutedGroupIds: Set<String> = PreferenceKey.factory.getStringSet(PreferencesStore.getUserPreferences(), "muted_briefing_group_ids") ?: emptySet()

    /**
     * The tablet or phone flag value is passed as the first argument of getFeedInFlipboardFormat.
     */
    private fun getBriefingFeedId() = if (FlipboardManager.instance.isTablet) FeatureFlags.getBriefingItemsPerTopicTablet() else FeatureFlags.getBriefingItemsPerTopicPhone()
    /**
     * Elapsed seconds use integer division and must exceed the config timeout, so with no stored
     * tap (default 0) the card shows until the first dismissal; with a one-hour-old tap and a
     * 86400 s timeout it stays hidden.
     */
    private fun shouldShowTopicCard(): Boolean = !isPlusUser() && (System.currentTimeMillis() - PreferencesStore.getSettingsPreferences().getLong("last_topic_card_hide_tap", 0)) / 1000 > ConfigSettingsLoader.getConfig().briefingHideTopicCardAfterDismissTimeoutSeconds
    /**
     * Briefing Plus is the briefing of a user signed in with a Flipboard account.
     */
    private fun isPlusUser() = FlipboardManager.instance.currentUser.isLoggedIn

    /**
     * Set when the next load is to count as a first launch (after an edition change); the next
     * shouldAutoRefresh then refreshes whatever the time since the last refresh.
     */
    private var firstLaunch = false

    /**
     * refreshFeed clears this flag again, so it affects a single auto-refresh check.
     */
    fun setFirstLaunch(firstLaunch: Boolean) {
        this.firstLaunch = firstLaunch
    }
    /**
     * True when at least one link has both remoteid and title; take(1) stops at the first match,
     * and a null sectionLinks gives null, which is not 1, so false.
     */
    private fun FeedItem.hasValidSectionLink() = sectionLinks?.asSequence()?.filter { it.isValidLink() }?.take(1)?.count() == 1

    private fun fetchBriefingFeed() {
        // Mark the section as loading
        briefingSection.isLoading = true
        briefingSection.events.post(Section.Event.Loading)

        val briefingSections = FlipboardManager.instance.currentUser.sections.filter { it.tocSection.tag == "briefing" }
        // With no briefing sections the default topic ids are used, and subtopicIds below is then
        // empty.
        val categoryIds = briefingSections.map { it.meta.briefingCategoryId }.let { if (it.isEmpty()) BriefingCategories.defaultTopicIds else it }
        val subtopicIds = briefingSections.flatMap { it.tocSection.subsections }.map { it.remoteid }
        // Comma-joined form of the same ids, e.g. ["a", "b"] becomes "a,b".
        val topicIds = categoryIds.joinToString(",")
        FleaClient.getInstance().getFeedInFlipboardFormat(getBriefingFeedId(), categoryIds, topicIds, subtopicIds)
                .subscribeOnIo()
                .doOnSubscribe {
                    briefingSection.events.post(Section.Event.FetchStarted(false))
                }
                .doOnNext { items ->
                    for (item in items) {
                        FeedRefresher.normalizeItem(item)

                        // Metadata items still get an ItemAdded event and stay in the stored list;
                        // they only additionally set ad hints or save experiments.
                        if (item.type == "metadata") {
                            briefingSection.meta.adHints = item.section?.adhints
                        } else if (item.type == "userMetadata") {
                            item.user?.experiments?.let { ExperimentsManager.saveFleaExperiments(it) }
                        }

                        briefingSection.events.post(Section.Event.ItemAdded(false, item))
                    }

                    // The whole list is replaced after all events are posted, so listeners see
                    // ItemAdded before items changes.
                    briefingSection.items = items
                    briefingSection.firstPageDone = true
                    briefingSection.isUpdating = false
                }
                .doOnError { briefingSection.events.post(Section.Event.FetchFailed(false, it)) }
                .doOnComplete { onFetchComplete() }
                .doFinally { onFetchFinished() }
                .subscribe(LoggingDisposableObserver())
    }

    /**
     * Runs only on success; onFetchFinished runs via doFinally on success, error or disposal, so
     * isLoading is always reset.
     */
    private fun onFetchComplete() {
        briefingSection.lastUpdated = System.currentTimeMillis()
        briefingSection.events.post(Section.Event.FetchEnded(false))
    }

    private fun onFetchFinished() {
        briefingSection.isLoading = false
    }

    fun observeSectionState(): Observable<Section.Event> = briefingSection.events.events()
    fun getSection() = briefingSection
    /**
     * Same section as getSection, exposed to Java under the getter name briefingSection.
     */
    @get:JvmName("briefingSection") val section: Section get() = briefingSection

    /**
     * Reads the section's items as the last fetch left them. Assigning to each group's items
     * writes the filtered list back into the section's own groups.
     */
    fun getBriefingItems(): List<FeedItem> {
        val items = briefingSection
                .items
                .filter { it.isGroup && !mutedGroupIds.contains(getFeatureSectionId(it)) }
                .onEach { currentGroup ->
                    currentGroup.items = currentGroup
                            .items
                            ?.filterNot { it.title.isNullOrBlank() }
                            ?.filter { it.isPost || it.isVideo || it.isSection }
                            ?.filterNot { FlipboardManager.instance.currentUser.isItemHidden(it, true) }
                }
                .filter { it.items.isNotNullOrEmpty() }
                .toMutableList()

        // The card comes from the unfiltered section items and goes in at index 2 only when more
        // than three groups remain, e.g. four groups become five entries with the card third.
        if (shouldShowTopicCard()) {
            briefingSection.items
                    .firstOrNull { it.isBriefingTopicCard && it.hasValidSectionLink() }
                    ?.let { if (items.size > 3) items.add(2, it) }
        }

        return items
    }

    /**
     * The first "feature" link's remoteid identifies a group for muting; null when there is none.
     */
    fun getFeatureSectionId(groupItem: FeedItem): String? {
        return groupItem.sectionLinks?.firstOrNull { it.type == "feature" }?.remoteid
    }

    fun saveTopicCardHideTime() {
        PreferencesStore.getSettingsPreferences().edit().putLong("last_topic_card_hide_tap", System.currentTimeMillis()).apply()
    }

    fun FeedSectionLink.isValidLink() = this.remoteid != null && this.title != null

    /**
     * Returns true only when a refresh was started for a not-logged-in user whose section is not
     * yet loaded.
     */
    fun ensureSectionLoaded(): Boolean {
        if (!isPlusUser() && !briefingSection.isLoaded) {
            FeedRefresher.refresh(briefingSection, false, false)
            return true
        }

        return false
    }

    /**
     * Adding an id already in the set changes nothing; getBriefingItems applies the new set on its
     * next call.
     */
    fun muteGroup(remoteId: String) {
        mutedGroupIds = mutedGroupIds.plus(remoteId)
        PreferencesStore.getUserPreferences().edit {
            putStringSet("muted_briefing_group_ids", mutedGroupIds)
        }
    }

    /**
     * Logged-in users take the direct FleaClient fetch; all others refresh through FeedRefresher
     * with the state revision and schema as extra parameters.
     */
    fun refreshFeed(refreshLatest: Boolean) {
        if (isPlusUser()) {
            fetchBriefingFeed()
        } else {
            val params = mapOf(
                    "userStateRevision" to FlipboardManager.instance.currentUser.stateRevision,
                    "schema" to "briefingPlus")
            FeedRefresher.refreshSection(briefingSection, refreshLatest, false, extraParams = params)
        }

        firstLaunch = false
        // Written when the request is issued, not when it completes, so shouldAutoRefresh measures
        // from the last request.
        PreferencesStore.getSettingsPreferences().edit().putLong("last_briefing_feed_refresh", System.currentTimeMillis()).apply()
    }

    fun shouldAutoRefresh(): Boolean {
        // A missing timestamp defaults to 0, making the elapsed time huge, so the first check
        // refreshes.
        val secondsSinceUpdate = (System.currentTimeMillis() - PreferencesStore.getSettingsPreferences().getLong("last_briefing_feed_refresh", 0)) / 1000
        // Returns the decision and refreshes as a side effect, e.g. with a 1800 s timeout and 2000
        // s elapsed it returns true and calls refreshFeed(true).
        return (firstLaunch || secondsSinceUpdate >= ConfigSettingsLoader.getConfig().briefingAutoRefreshTimeoutSeconds).apply {
            if (this)
                refreshFeed(true)
        }
    }

    fun refresh(refreshLatest: Boolean) = refreshFeed(refreshLatest)

    /** An expired briefing (see [shouldAutoRefresh]) is being fetched afresh. */
    fun isExpired() = shouldAutoRefresh()

    /** More pages can be fetched: the feed has a next page and is not loading one. */
    fun canLoadMore() = !isPlusUser() && !briefingSection.isLoading && !briefingSection.isEOF && briefingSection.nextPageKey != null

    fun loadMore() = FeedRefresher.loadMore(briefingSection, false)

    fun forceRefresh() {
        // Reset runs first so the refresh starts from an emptied section.
        briefingSection.reset()
        refreshFeed(true)
    }

}
