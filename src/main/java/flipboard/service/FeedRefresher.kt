/*
 * Fetches feed items from the server for one or more sections and feeds them into each section,
 * either as a refresh of current content or as a load-more of the next page. A refresh sends the
 * ids and hash codes of items the client already holds. Items the server sends back unchanged
 * arrive without a type and are swapped back for the cached objects. One parsed response stream is
 * shared through publish/connect by a per-section subscription that keeps only items whose
 * sectionID matches that section's remote id. dispatchItem turns each item into section state:
 * metadata, invites and end-of-stream handling for meta items, and an appended list entry for
 * content. User metadata found in the stream is gathered in a UserUpdateResults and applied once
 * the stream completes.
 */
package flipboard.service

import android.util.Log
import ads.CrashReporter
import com.google.gson.reflect.TypeToken
import app.experiments.ExperimentsManager
import flipboard.gui.section.StoryboardUtils
import flipboard.io.FeedItemCache
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.invalidInvite
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import invite.InviteRepository
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import app.json.CloseableIterator
import app.json.JsonHelper
import retrofit2.HttpException
import app.rx.LoggingDisposableObserver
import app.rx.ActivityLifecycleProvider
import app.rx.bindUntilDestroyOrNull
import com.flipboard.util.Observer as StateObserver
import flipboard.toolbox.HttpUtil
import app.util2.isNotNullOrEmpty
import app.util2.nullIfBlank
import app.util2.subscribeOnDefault
import app.util2.subscribeOnIo
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.NoSuchElementException
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException

object FeedRefresher {
    private val log = Logger.create("updateFeed")

    /**
     * Content type of the request body built in refreshSections, which is a form-encoded list of
     * item=... pairs.
     */
    private val formMediaType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull()
    /**
     * Source of the task ids that prefix every log line of one refresh or load-more. It is read
     * and advanced only through nextTaskId, under that method's lock.
     */
    private var taskCounter = 1337L

    /**
     * Fills in follower counts for the child tiles of a disco-mod item and emits that same item
     * object, changed in place. For example, with child sections whose socialIds are A and B and a
     * result holding only A with 120 subscribers, A's followers becomes 120 and B keeps its
     * current count.
     */
    private fun loadCommentary(discoMod: FeedItem): Observable<FeedItem> {
        // Find all of the sections to retrieve commentary for
        val items = discoMod.items

        // Gathers the socialId of every child tile that has a section. Tiles without one are left
        // out, and a null child list gives an empty list, which is still sent to getActivity.
        val metricsIds = if (items != null) {
            val ids = ArrayList<String>()
            for (item in items) {
                val section = item.section
                val socialId = section?.socialId

                if (socialId != null) {
                    ids.add(socialId)
                }
            }

            ids
        } else { listOf() }

        val activityCommentary = FlipboardManager.instance.apiClient.network.getActivity(metricsIds)

        // If the activity call or the mapping fails, onErrorReturn emits the unmodified item, so a
        // commentary failure never fails the section's feed stream.
        return activityCommentary
                .map { results ->
                    // Show the number of subscribers/followers for each channel
                    for (discoTiles in discoMod.items.orEmpty()) {
                        // Tiles without a section have nothing to update and are skipped.
                        val tileSection = discoTiles.section ?: continue
                        var commentaryItem: CommentaryResult.Item<FeedItem>? = null
                        // Linear search for the first result whose id equals the tile's socialId;
                        // later duplicates are ignored.
                        for (itemToCompare in results.items) {
                            if (discoTiles.section?.socialId == itemToCompare.id) {
                                commentaryItem = itemToCompare
                                break
                            }
                        }
                        // With no matching result the current follower count is kept, and a null
                        // count becomes 0.
                        tileSection.followers = if (commentaryItem != null) commentaryItem.subscribersCount.toLong() else discoTiles.section?.followers ?: 0L
                    }
                    discoMod
                }
                .onErrorReturn { discoMod }
    }

    /**
     * Checks whether this failure was caused by a network error, such as the inability to reach a network at all.
     */
    private fun Throwable.isNetworkFailure(): Boolean {
        // An HttpException, meaning the server answered with an error status, is counted here the
        // same as having no connection at all; the error handlers use this to decide whether a
        // failure is reported.
        return (this is HttpException || this is UnknownHostException || this is SocketException || this is SocketTimeoutException || this is SSLException)
    }

    /**
     * Checks whether an item from the stream should be accepted.
     *
     * Items without a type (such as the end-of-stream item) and sidebar groups without child items are skipped.
     *
     * @param taskId Current task ID
     * @param feedItem Item to inspect
     * @return true if the item is accepted; false otherwise.
     */
    private fun shouldAcceptItem(taskId: Long, feedItem: FeedItem): Boolean {

        if (feedItem.type == null) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     skipping item (item has no type, may be the end-of-stream item)")
            return false
        }

        // Only a null child list is rejected here; a sidebar group with an empty list is accepted.
        if (feedItem.isSidebar && feedItem.sidebarType == "group" && feedItem.items == null) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     skipping item (item is a sidebar group, but has no child items)")
            return false
        }

        return true
    }

    /**
     * Prepares an item and, for groups and albums, its whole subtree before it is stored, and is
     * called by dispatchItem on each content item.
     */
    fun normalizeItem(item: FeedItem) {
        val children = item.items

        // A group or album whose child list is null takes the else branch and is treated like a
        // plain item.
        if (children != null && (item.isGroup || item.isAlbum)) {
            // Null entries in the child list are dropped before the children are walked, so the
            // recursion never receives null.
            item.items = children.filterNotNull()

            // Storyboard preparation runs on the cleaned child list, before the children
            // themselves are normalized.
            if (item.isStoryBoard) {
                StoryboardUtils.prepare(item)
            }

            for (feedItem in item.items.orEmpty()) {
                normalizeItem(feedItem)

                // Each child takes its parent's feed position after it has been normalized, so all
                // children of a group share the slot that dispatchItem gave the group.
                feedItem.positionInFeed = item.positionInFeed
            }
        } else {
            item.excerptText?.let {
                // A blank excerpt becomes null, so later code only needs a null check to know
                // there is no excerpt.
                if (it.isBlank()) {
                    item.excerptText = null
                }
            }

            // initialize helpers:
            item.plainText
            // The values are thrown away; reading them here makes the work happen during the
            // refresh rather than on first use.
            item.strippedExcerptText
        }
    }

    /**
     * Used as a takeUntil predicate, so the user reset happens while the stream is being checked.
     * takeUntil still emits the matching item and then completes, so the reset item flows on to
     * dispatchItem as a meta item and nothing after it is read.
     */
    private fun isUserResetItem(taskId: Long, feedItem: FeedItem): Boolean {
        val isUserReset = feedItem.type?.contains("meta") == true && feedItem.action == "resetUser"
        if (isUserReset) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     resetting user")
            // The reset runs for each reset item seen, before the stream completes.
            FlipboardManager.instance.resetUserByFlap()
        }

        return isUserReset
    }

    /**
     * Runs from doOnComplete, after every userMetadata item has been read into updateResults. It
     * is not called when the stream fails.
     */
    private fun checkUserStateRevision(taskId: Long, user: UserSession,
                                       updateResults: UserUpdateResults) {

        // A revision of zero counts as no revision found. A new revision takes priority, and the
        // new-user-id branch runs only when there is none.
        if (updateResults.revision != 0) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     checking for new user state revision")
            user.checkRevision(updateResults.revision)
        } else if (updateResults.hasNewUserId && user.hasUserState()) {
            // check to see if we have a new user ID that needs to be put in the user state
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     updating to new user ID in user state")
            // Passing null to applyChange stores the current user state again, which writes the
            // uid that setUid just set.
            user.applyChange(null)
        }
    }

    /**
     * Returns true for every userMetadata item, even one with a null user, so the filter that
     * calls this keeps such items away from the sections. Any other item returns false and passes
     * through.
     */
    private fun processUserMetadata(taskId: Long, user: UserSession,
                                    feedItem: FeedItem, updateResults: UserUpdateResults): Boolean {
        // A user that already has a uid takes the revision and the services from the metadata. A
        // user without one takes the server's userid instead. The ap flags and the experiments are
        // applied in both cases.
        if (feedItem.isType("userMetadata")) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     processing user meta data")
            val userMetadata = feedItem.user

            if (userMetadata != null) {
                if (user.hasUid()) {
                    userMetadata.stateRevisions?.user?.let { revision ->
                        updateResults.revision = revision.toInt()
                        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     processing user meta data - discovered new user state revision")
                    }

                    // update the user's services
                    user.updateServices(userMetadata.myServices)
                } else if (userMetadata.userid > 0) {
                    if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     processing user meta data - found new user ID: ${userMetadata.userid}")
                    // Only a positive userid is accepted, and it is stored as its decimal string;
                    // zero or negative ids leave the user without a uid.
                    user.setUid(userMetadata.userid.toString())
                    updateResults.hasNewUserId = true
                }

                // These flags are copied whenever metadata is present, whichever branch above ran.
                user.apEligible = userMetadata.apEligible
                user.apEnabled = userMetadata.apEnabled
                // The server's experiment list is handed to ExperimentsManager on every
                // userMetadata item that carries metadata.
                ExperimentsManager.saveServerExperiments(userMetadata.experiments)
            }
            return true
        }
        return false
    }

    /**
     * See [refreshSection]
     */
    @JvmStatic
    fun refresh(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean): Boolean {
        // Forwards with the default limit, no cover sections and no extra parameters.
        return refreshSection(section, wasAutoRefresh, isNgl)
    }

    /**
     * Refresh updated items and new items in a section.
     *
     * @param section       The section to update
     * @param wasAutoRefresh Whether this refresh was triggered automatically
     * @param limitOverride If non-negative, limits the number of items returned to this number. If negative, a
     * default number will be used.
     * @param coverSectionsIds A list of remote sectionIds to use for the section cover.
     * @param extraParams Additional, non-standard parameters
     * @return True if refreshing (or at least trying to), false if refresh was skipped.
     */
    /** Refreshes [section] when it was never fetched or asks for a refresh; false when it was left as it is. */
    @JvmStatic
    fun refreshIfNeeded(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean, limitOverride: Int = -1): Boolean =
        if (!section.isLoaded || section.needsRefresh) refreshSection(section, wasAutoRefresh, isNgl, limitOverride) else false

    /**
     * Wraps the single section in a list and forwards to refreshSections with no section or feed
     * observers. Its result is the same as refreshSections'.
     */
    @JvmStatic
    fun refreshSection(
        section: Section,
        wasAutoRefresh: Boolean,
        isNgl: Boolean,
        limitOverride: Int = -1,
        coverSectionsIds: List<String>? = null,
        extraParams: Map<String, Any?> = mapOf(),
        activityToBindTo: ActivityLifecycleProvider? = null
    ): Boolean {
        return refreshSections(listOf(section), wasAutoRefresh, isNgl, limitOverride, coverSectionsIds, extraParams,
                activityToBindTo = activityToBindTo)
    }

    /**
     * Refresh updated items and new items in multiple sections.
     *
     * @param sectionsToUpdate       The collection of sections to update
     * @param wasAutoRefresh Whether this refresh was triggered automatically
     * @param limitOverride If non-negative, limits the number of items returned to this number. If negative, a
     * default number will be used.
     * @param coverSectionsIds A list of remote sectionIds to use for the section cover.
     * @param extraParams Additional, non-standard parameters
     * @return True if refreshing (or at least trying to), false if refresh was skipped.
     */
    @JvmStatic
    fun refreshSections(
        sectionsToUpdate: Collection<Section>,
        wasAutoRefresh: Boolean,
        isNgl: Boolean,
        limitOverride: Int = -1,
        coverSectionsIds: List<String>? = null,
        extraParams: Map<String, Any?> = mapOf(),
        sectionObserver: StateObserver<Section, Section.Key, Any>? = null,
        updateFeedObserver: Observer<List<Section>>? = null,
        activityToBindTo: ActivityLifecycleProvider? = null
    ): Boolean {
        // The current user is read once here, and that same object receives every metadata change
        // and the final revision check for this refresh.
        val user: UserSession = FlipboardManager.instance.currentUser
        val taskId = nextTaskId()
        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId] >> REFRESH BEGIN")

        // Automatic refreshes are skipped while mobile data is set to on-demand. The feed observer
        // gets onComplete with no onNext, so a caller waiting on it still sees the refresh end.
        if (wasAutoRefresh && FlipboardManager.instance.networkManager.isMobileDataOnDemand) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId] << REFRESH END (aborted, mobile data usage set to 'on-demand')")
            updateFeedObserver?.onComplete()
            return false
        }

        val sectionsToRefresh = ArrayList<Section>()

        for (section in sectionsToUpdate) {
            // Each section is checked as a refresh (isLoadMore false): synthetic, already updating
            // and logged-out service sections are dropped.
            if (shouldRefreshSection(taskId, user, section, false)) {
                sectionsToRefresh.add(section)
            }
        }

        // Short circuit if none of the sections should be refreshed
        if (sectionsToRefresh.isEmpty()) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId] << REFRESH END (no sections to refresh)")
            updateFeedObserver?.onComplete()
            return false
        }

        // Create a map of remote IDs to sections for easier lookup and invert into comma-separated IDs for call to server
        val refreshingSectionMap = sectionsToRefresh.associateBy { it.remoteId }
        val refreshingSectionRemoteIds = refreshingSectionMap.keys.joinToString(",")
        // A negative override, such as the default -1, falls back to the feature-flag count. An
        // override of 0 sends no known items and skips the completion handling guarded by limit >
        // 0.
        val limit = if (limitOverride >= 0) limitOverride else initialItemCount
        // A null cover list stays null instead of becoming an empty string.
        val coverSectionIds = coverSectionsIds?.joinToString(",") { it }

        // Enqueue all items that require an update
        val abbreviatedItems = LinkedHashMap<String, FeedItem>()
        for (section in refreshingSectionMap.values) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] refreshing section, wasAutoRefresh: $wasAutoRefresh, limit: $limit, remote ID: ${section.remoteId}")
            if (sectionObserver != null) {
                section.addObserver(sectionObserver)
            }

            // Set before the request so the section shows as loading and reports no further pages
            // until the end-of-stream item or the final doFinally resets them.
            section.hasMore = false
            section.isLoading = true
            // At most limit items per section are sent, taken from the front of the section and
            // skipping items without an id. The !! below relies on that filter.
            for (feedItem in section.items.filter { feedItem -> feedItem.id != null }.take(limit)) {
                abbreviatedItems[feedItem.id!!] = feedItem
            }
        }

        // Builds a body such as item=a1&item=b2, where each value is the item id followed directly
        // by its hash code. The hash code is masked to 32 bits, so -1 becomes 4294967295. With
        // nothing to send, the body is empty.
        val itemsPayload = if (abbreviatedItems.isEmpty()) byteArrayOf() else {
                // If any items were found to require an update, include them in the call to the server
                abbreviatedItems.values.joinToString("&item=", "item=") {
                                    // item ID followed by its hash code as an unsigned number
                                    it.id + (it.hashCode.toLong() and 0xFFFFFFFFL)
                            }.toByteArray()
            }

        // Form-encoded body containing the items to update
        val mediaType = formMediaType
        val requestBody = itemsPayload.toRequestBody(mediaType)

        // Prepare call to the server
        val userUpdateResults = UserUpdateResults()
        // One request covers every section; the comma-joined remote ids tell the server which
        // feeds to return.
        val refreshRequest = FlipboardManager.instance.apiClient.network.refreshFeeds(refreshingSectionRemoteIds, wasAutoRefresh, limit, coverSectionIds, isNgl, extraParams, requestBody)
        val response = refreshRequest.bindUntilDestroyOrNull(activityToBindTo)
        val refreshItems = response
                .subscribeOnIo()
                .flatMap { responseBody -> parseResponseBody(responseBody) }
                .map { item ->
                    // Restore abbreviated items to their state
                    val id = item.id
                    // An item with an id but no type is one the server left unchanged. The cached
                    // object is returned with the new sectionID so it reaches the right section.
                    if (id != null && item.type == null) {
                        abbreviatedItems[id]?.apply {
                            sectionID = item.sectionID
                        } ?: item.also {
                            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     couldn't find existing item match for abbreviated item ($id)")
                        }
                    } else {
                        // Items with a type, or without an id, are complete and pass through as
                        // they are.
                        item
                    }
                }
                .filter { feedItem -> shouldAcceptItem(taskId, feedItem) }
                .takeUntil { feedItem -> isUserResetItem(taskId, feedItem) }
                .filter { feedItem -> !processUserMetadata(taskId, user, feedItem, userUpdateResults) }
                .doOnComplete { checkUserStateRevision(taskId, user, userUpdateResults) }
                .doFinally {
                    // Runs once for the whole shared stream, on completion, error or disposal, so
                    // removeDuplicateSections runs once per refresh and not once per section.
                    if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId] << REFRESH END (all section refreshes completed!)")
                    user.removeDuplicateSections()
                }
                .publish()

        // Counts the per-section subscriptions still running. The doFinally that brings it to zero
        // notifies updateFeedObserver once, with every section that was chosen for refresh.
        val remainingSections = AtomicInteger(refreshingSectionMap.size)
        for ((key, section) in refreshingSectionMap) {
            // Keeps the list the section held before the refresh so it can be compared with the
            // result when the stream completes.
            val oldSectionItems = section.items
            // Refreshed content starts in an empty list sized for limit, and abbreviation starts
            // allowed. For example, a refresh that returns 5 items fills positions 0 to 4.
            val sectionUpdateResults = SectionUpdateResults(ArrayList(limit), true)
            refreshItems
                    .bindUntilDestroyOrNull(activityToBindTo)
                    .filter { item -> item.sectionID == key }
                    .doOnSubscribe {
                                        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] FETCH_TRIGGERED")
                                        // Posted when this section's subscription is made, which
                                        // happens before connect, so every section sees
                                        // FetchTriggered before any item arrives.
                                        section.events.post(Section.Event.FetchTriggered(false))
                    }
                    .let {
                        // A new flag is made for each section, so FetchStarted is posted once per
                        // section, on its first item. A section that receives no items never gets
                        // FetchStarted.
                        var first = true
                        it.doOnNext {
                            if (first) {
                                first = false
                                if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] FETCH_STARTED (itemCount=${section.items.size})")
                                section.isEndOfFeed = false
                                section.events.post(Section.Event.FetchStarted(false))
                            }
                        }
                    }
                    .concatMap {
                            // concatMap keeps the response order. An item after a disco-mod waits
                            // until that item's commentary request finishes or falls back.
                            if (it.isDiscoMod) {
                                loadCommentary(it)
                            } else {
                                Observable.just(it)
                            }
                    }
                    .doOnNext { feedItem -> dispatchItem(taskId, user, feedItem, section, false, !wasAutoRefresh && limit > 0, sectionUpdateResults) }
                    .doOnComplete {
                        // Skipped for a limit of 0. Otherwise this records the refresh time and
                        // compares the new items with the items held before.
                        if (limit > 0) {
                            section.lastUpdated = System.currentTimeMillis()
                            section.notifyUpdated()
                            // the refreshed items are only a prefix of the items the section already had
                            if (!wasAutoRefresh && section.items == oldSectionItems.take(section.items.size)) {
                                Section.reorderBus.post(Section.BusEvent.Reorder(section))
                            }
                            // a refresh the user asked for that brought back just the items held: up to date
                            if (!wasAutoRefresh && section.items == oldSectionItems) {
                                Section.updateEventBus.post(Section.SectionUpdateEvent.UpToDateEvent(section))
                            }
                        }
                    }
                    .doOnError { throwable ->
                        if (!FlipboardManager.instance.networkManager.isNetworkAvailable) {
                            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] NETWORK UNAVAILABLE (connected=${FlipboardManager.instance.networkManager.isConnected()}, paused=${FlipboardManager.instance.networkManager.isPaused})")
                        } else {
                            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] EXCEPTION", throwable)
                            if (FeatureFlags.instance.logUpdateFeedFailuresCausedByNetworkErrors || !throwable.isNetworkFailure()) {
                                CrashReporter.reportNonFatal(IllegalStateException("Feed refresh failed", throwable),
                                    """wasAutoRefresh=$wasAutoRefresh
limit=$limit
sectionId=${section.sectionId}
updateId=$key
sectionUpdateIds=$refreshingSectionRemoteIds""")
                            }
                        }
                        // Failure state is set for every error, network or not. END_UPDATE true
                        // marks it as the end of a refresh, and isComplete stops doFinally from
                        // also posting FetchEnded.
                        section.setState(Section.Key.EXCEPTION, throwable)
                        section.setState(Section.Key.END_UPDATE, true)
                        section.events.post(Section.Event.FetchFailed(false, throwable))
                        sectionUpdateResults.isComplete = true
                    }
                    .doFinally {
                        // Runs after success, error or disposal, so isLoading is cleared even when
                        // the stream is disposed early.
                        section.finishUpdate()
                        section.isLoading = false
                        // When no end-of-stream item arrived and no error set isComplete, this
                        // posts END_UPDATE and FetchEnded so listeners still see the fetch end.
                        if (!sectionUpdateResults.isComplete) {
                            section.setState(Section.Key.END_UPDATE, true)
                            section.events.post(Section.Event.FetchEnded(false))
                            sectionUpdateResults.isComplete = true
                        }

                        // decrementAndGet makes sure only the last section to finish calls the
                        // observer, whichever thread each finishes on.
                        if (remainingSections.decrementAndGet() == 0) {
                            updateFeedObserver?.onNext(sectionsToRefresh)
                            updateFeedObserver?.onComplete()
                        }
                    }.subscribe(LoggingDisposableObserver())
        }

        // The request starts only here, after every section has subscribed. Calling connect
        // earlier could lose items that are emitted before a section subscribes.
        refreshItems.connect()

        // True means a refresh was started; its results arrive later through the section events
        // and the observers.
        return true
    }


    /**
     * Like [refreshSection], but load more items.
     *
     * @param section       The section to update
     * @param nextPageKey optional key in case we needed to load a specific next page
     */
    @JvmStatic
    fun loadMore(section: Section, isNgl: Boolean, nextPageKey: String? = section.nextPageKey) {
        // Each load-more gets its own task id, so its log lines can be told apart from other
        // refreshes running at the same time.
        val taskId = nextTaskId()
        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId] >> LOAD-MORE BEGIN")

        val user = FlipboardManager.instance.currentUser

        // With no next-page key there is nothing to ask for, and the section gets no events at
        // all.
        if (nextPageKey == null || nextPageKey.isBlank()) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId] << LOAD-MORE END (aborted, pageKey is null or blank)")
            return
        }

        // Make sure the section isn't currently updating, not logged in, etc.
        if (section.isRefreshRequired) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId] << LOAD-MORE END (aborted, section refresh is required by server)")
            return
        }

        // Checked as a load-more, so a section already at its end is skipped and has hasMore set
        // to false.
        if (!shouldRefreshSection(taskId, user, section, true)) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId] << LOAD-MORE END (no sections to load more)")
            return
        }

        // Start the update task on the section
        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] loading more for section, pageKey: $nextPageKey, remote ID: ${section.remoteId}")

        // Set before the request, as in refreshSections, so the section shows as loading and
        // reports no further pages until the end-of-stream item or doFinally resets them.
        section.hasMore = false
        section.isLoading = true

        // The feature flag is read on each call, so a changed count applies to the next load-more.
        val limit = initialItemCountForLoadMore
        // The page key is URL-encoded as UTF-8 before it goes into the request.
        val pageKey = HttpUtil.urlEncode(nextPageKey, "UTF-8")
        val userUpdateResults = UserUpdateResults()

        // Starts from a copy of the current items with abbreviation off, so new items are appended
        // after them. With 20 items already held, the first new item gets positionInFeed 20, and
        // the end-of-stream item stores the whole list of 20 plus the new items.
        val sectionUpdateResults = SectionUpdateResults(section.items.toMutableList(), false)


        // Only one section is involved, so there is no abbreviation, no sectionID filter and no
        // publish/connect sharing here.
        val loadMoreRequest = FlipboardManager.instance.apiClient.network.loadMoreForFeed(section.remoteId, limit, pageKey, isNgl)

        loadMoreRequest
                .subscribeOnIo()
                .flatMap { responseBody -> parseResponseBody(responseBody) }
                .filter { feedItem -> shouldAcceptItem(taskId, feedItem) }
                .takeUntil { feedItem -> isUserResetItem(taskId, feedItem) }
                .filter { feedItem -> !processUserMetadata(taskId, user, feedItem, userUpdateResults) }
                .doOnSubscribe {
                    // Posted on subscribe, and the request is subscribed to just below, so
                    // FetchTriggered always comes before any item.
                    if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] FETCH_TRIGGERED")
                    section.events.post(Section.Event.FetchTriggered(true))
                }
                .let {
                    // A fresh flag for this call, so FetchStarted is posted once, on the first
                    // accepted item.
                    var first = true
                    it.doOnNext {
                        if (first) {
                            first = false
                            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] FETCH_STARTED (itemCount=${section.items.size})")
                            section.events.post(Section.Event.FetchStarted(true))
                        }
                    }
                }
                .doOnNext { feedItem -> dispatchItem(taskId, user, feedItem, section, true, false, sectionUpdateResults) }
                .doOnComplete { checkUserStateRevision(taskId, user, userUpdateResults) }
                .doOnError { throwable ->
                    if (!FlipboardManager.instance.networkManager.isNetworkAvailable) {
                        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] NETWORK UNAVAILABLE (connected=${FlipboardManager.instance.networkManager.isConnected()}, paused=${FlipboardManager.instance.networkManager.isPaused})")
                    } else {
                        if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] EXCEPTION", throwable)
                        if (FeatureFlags.instance.logUpdateFeedFailuresCausedByNetworkErrors || !throwable.isNetworkFailure()) {
                            CrashReporter.reportNonFatal(IllegalStateException("Feed load-more failed", throwable),
                                """limit=$limit
pageKey=$pageKey
sectionId=${section.sectionId}""")
                        }
                    }
                    section.setState(Section.Key.EXCEPTION, throwable)
                    // END_UPDATE is false for a load-more, matching the !isLoadMore value that
                    // dispatchItem uses at end of stream.
                    section.setState(Section.Key.END_UPDATE, false)
                    section.events.post(Section.Event.FetchFailed(true, throwable))
                    sectionUpdateResults.isComplete = true
                }
                .doFinally {
                    // Runs after success, error or disposal, so the section always leaves the
                    // loading state.
                    section.finishUpdate()
                    section.isLoading = false

                    // Run per load-more, since this stream is not shared with any other section.
                    user.removeDuplicateSections()
                    if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId] << LOAD-MORE END (section load-more completed!)")
                    // When neither the end-of-stream item nor an error marked the fetch complete,
                    // FetchEnded is posted here so listeners still see it end.
                    if (!sectionUpdateResults.isComplete) {
                        section.setState(Section.Key.END_UPDATE, false)
                        section.events.post(Section.Event.FetchEnded(true))
                        sectionUpdateResults.isComplete = true
                    }
                }.subscribe(LoggingDisposableObserver())
    }

    /**
     * Check whether a section should be refreshed, for update or load-more
     * @param taskId Current task ID
     * @param section Section to inspect
     * @param isLoadMore Flag indicating whether this is for a load-more
     * @return true if it should be refreshed, false otherwise
     */
    private fun shouldRefreshSection(taskId: Long, user: UserSession, section: Section, isLoadMore: Boolean): Boolean {

        // skip synthetic sections since we never want to send a request for them
        if (section.isSynthetic) {
            // Synthetic sections are skipped for both refresh and load-more.
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] skipping section (section is synthetically created on the client; it should never be updated)")
            return false
        }

        // Don't update section if it is already updating
        if (section.isUpdating) {
            // An update already running on the section blocks a second one, so at most one request
            // per section runs at a time.
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] skipping section (another update request for this section is already in progress)")
            return false
        }

        // Don't update section if there shouldn't be any more items
        if (isLoadMore && section.hasReachedEnd()) {
            // This check applies to load-more only, and it also sets hasMore to false as it
            // declines.
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] skipping section (trying to load more items, but already reached end of feed)")
            section.hasMore = false
            return false
        }

        // Skip sections for services we're no longer logged in to
        if (FlipboardManager.instance.hasConfigService(section.sectionId) && !user.hasAccountForService(section.sectionId)) {
            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] skipping section (not logged in to section's service account)")
            return false
        }
        // Reaching here means none of the skip conditions matched.
        return true
    }

    /**
     * Dispatch an item to a section
     *
     * @param taskId Current task ID
     * @param user User
     * @param feedItem Item to dispatch
     * @param section Destination section
     * @param isLoadMore Flag indicating whether this is for a load-more
     * @param shouldHandleRelogin Flag indicating whether a relogin action is posted to the section
     * @param sectionUpdateResults Results accumulated for the section
     */
    private fun dispatchItem(taskId: Long, user: UserSession, feedItem: FeedItem, section: Section, isLoadMore: Boolean, shouldHandleRelogin: Boolean, sectionUpdateResults: SectionUpdateResults) {

        // Meta items update the section's metadata, invites and end-of-stream state and are never
        // added to the item list. All other items are content or sidebar entries.
        if (feedItem.type?.contains("meta") == true) {
            // If this is an invite, store it.
            val inviteInfo = feedItem.invite
            // An invite is stored only when it has both a token and a target magazine, and each
            // one stored also sends a usage event.
            if (inviteInfo?.inviteToken != null && inviteInfo.magazineTarget != null) {
                InviteRepository.instance.saveInvite(section.sectionId, inviteInfo)
                if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] processing magazine contributor invite")
                UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.section_id, section.sectionId)
                        .set(UsageEvent.CommonEventData.magazine_id, inviteInfo.magazineTarget)
                        .submit()
            }

            // If an error message was received, store that as an invalid invite
            val feedSection = feedItem.section
            // An invite message in the section info is stored as the invalid-invite object
            // carrying that message.
            if (feedSection != null) {
                val inviteMessage = feedSection.inviteMessage
                if (inviteMessage != null) {
                    InviteRepository.instance.saveInvite(section.sectionId, invalidInvite.apply { inviteFailureMessage = inviteMessage })
                }
            }

            // Process this Section meta-item
            feedItem.section?.let { newSectionInfo ->
                val tocSection = section.tocSection
                // Compares before applyChange overwrites the remote id, so cached items are
                // evicted whenever the server names a different remote id.
                if (tocSection.remoteid != newSectionInfo.remoteid) {
                    FeedItemCache.evictSection(section)
                }

                // Sync the section info with the user state if the info changed
                user.applyChange {
                    var needsRefresh = false

                    val remoteId = newSectionInfo.remoteid
                    if (remoteId != null) {
                        // needsRefresh starts from the remote-id comparison. Each later field can
                        // only turn it on, never back off.
                        needsRefresh = tocSection.remoteid != remoteId
                        tocSection.remoteid = remoteId
                    }

                    val isPrivate = newSectionInfo._private
                    needsRefresh = needsRefresh || tocSection._private != isPrivate
                    tocSection._private = isPrivate

                    val serviceName = newSectionInfo.service
                    if (serviceName != null) {
                        needsRefresh = needsRefresh || tocSection.service != serviceName
                        tocSection.service = serviceName
                    }

                    val blockingAuthor = newSectionInfo.isBlockingAuthor
                    needsRefresh = needsRefresh || tocSection.isBlockingAuthor != blockingAuthor
                    tocSection.isBlockingAuthor = blockingAuthor

                    val title = newSectionInfo.title
                    if (title != null) {
                        needsRefresh = needsRefresh || tocSection.title != title
                        tocSection.title = title
                    }

                    val description = newSectionInfo.description
                    if (description != null) {
                        needsRefresh = needsRefresh || tocSection.description != description
                        tocSection.description = description
                    }

                    val imageURL = newSectionInfo.image
                    if (imageURL != null) {
                        needsRefresh = needsRefresh || tocSection.image != imageURL
                        tocSection.image = imageURL
                    }

                    val userId = newSectionInfo.userid
                    if (userId != null) {
                        needsRefresh = needsRefresh || tocSection.userid != userId
                        tocSection.userid = userId
                    }

                    val feedType = newSectionInfo.feedType
                    if (feedType != null) {
                        needsRefresh = needsRefresh || tocSection.feedType != feedType
                        tocSection.feedType = feedType
                    }

                    // only a loaded section whose info changed is reported
                    needsRefresh && section.isLoaded
                }
                // Unlike the fields above, these are copied even when null, which clears the
                // stored value. Only magazineVisibility keeps its value when the new one is null.
                val meta = section.meta
                meta.mastheadLogoLight = newSectionInfo.mastheadLogoLight
                meta.mastheadLogoDark = newSectionInfo.mastheadLogoDark
                meta.numbered = newSectionInfo.enumerated
                meta.topicImage = newSectionInfo.brick
                meta.magazineContributorsCanInviteOthers = newSectionInfo.magazineContributorsCanInviteOthers
                meta.contentService = newSectionInfo.contentService
                meta.partnerId = newSectionInfo.partnerId
                meta.campaignTarget = newSectionInfo.campaignTarget
                meta.profileSectionLink = newSectionInfo.profileSectionLink
                meta.authorDisplayName = newSectionInfo.authorDisplayName
                meta.authorUsername = newSectionInfo.authorUsername
                meta.authorImage = newSectionInfo.authorImage
                meta.verifiedType = newSectionInfo.verifiedType
                meta.magazineTarget = newSectionInfo.magazineTarget
                newSectionInfo.magazineVisibility?.let { meta.magazineVisibility = it }
                meta.magazineBellNotificationsEnabled = newSectionInfo.magazineBellNotificationsEnabled
                meta.canAddToFlipboard = newSectionInfo.canAddToFlipboard
                meta.canShare = newSectionInfo.canShare
                meta.member = newSectionInfo.isMember
                meta.authorDescription = newSectionInfo.authorDescription
                meta.joinTarget = newSectionInfo.joinTarget
                meta.reason = newSectionInfo.reason
                meta.reasonSimple = newSectionInfo.reasonSimple
                meta.sponsoredAuthor = newSectionInfo.sponsoredAuthor
                meta.adHints = newSectionInfo.adhints
                meta.sourceURL = newSectionInfo.sourceURL
                meta.videoIcon = newSectionInfo.videoIcon
                section.noContentDisplayStyle = newSectionInfo.noContentDisplayStyle

                // Listeners are notified after both the stored section info and the meta fields
                // have been updated.
                section.notifyUpdated()
                if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] SECTION_METADATA_PROCESSED")
                section.events.post(Section.Event.MetadataProcessed(isLoadMore))
            }

            // The end-of-stream item closes the fetch for this section: it commits the items or
            // handles the server's action, then posts FetchEnded and END_UPDATE.
            if (feedItem.eos) {
                // The flag is cleared first so that a refresh action on this same item can set it
                // again and leave it set.
                if (!isLoadMore) {
                    // For a refresh, clear the needs-refresh flag
                    section.needsRefresh = false
                }

                if (feedItem.action != null) {
                    if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] ACTION (type: ${feedItem.action}, shouldHandleRelogin: $shouldHandleRelogin)")
                    // Relogin state is always cleared. The event, with a blank message turned into
                    // null, goes out only when shouldHandleRelogin is true.
                    if ("relogin" == feedItem.action) {
                        section.clearRelogin()
                        if (shouldHandleRelogin) {
                            section.events.post(Section.Event.Action(feedItem.message?.let { nullIfBlank(it) }))
                        }
                    } else if ("refresh" == feedItem.action) {
                        section.needsRefresh = true
                    }
                } else {
                    // Only an end-of-stream item without an action commits the gathered items and
                    // the next-page key. When an action is present, fullItems and nextPageKey are
                    // left as they were.
                    section.meta.noItemsText = feedItem.noItemsText
                    // For a refresh this is only the items just received. For a load-more it is
                    // the old items followed by the new ones.
                    section.fullItems = sectionUpdateResults.items
                    section.nextPageKey = feedItem.pageKey

                    // Any of the three markers ends the feed; a noItemStatus other than -1 counts
                    // as one.
                    if (feedItem.neverLoadMore || feedItem.noItemStatus != -1 || feedItem.section?.noContentDisplayStyle != null) {
                        section.isEndOfFeed = true
                        // With no loaded items, the empty message is cleared.
                        if (!section.hasLoadedItems()) {
                            section.emptyMessage = null
                        }
                    }

                    if (!isLoadMore) {
                        // Set for refreshes only; a load-more never counts as the first page.
                        section.firstPageDone = true
                    }
                    section.notifyUpdated()
                }

                val meta = section.meta
                val adHints = meta.adHints
                // Key-values from the end-of-stream item are merged into the ad unit's with plus,
                // but only when both the unit and the item already have key-values.
                adHints?.gamAdUnit?.let { adUnit ->
                    adUnit.kvs?.let { kvs ->
                        feedItem.kvs?.let { additionalKvs ->
                            adUnit.kvs = kvs.plus(additionalKvs)
                        }
                    }
                }

                // The section leaves the loading state as soon as its end-of-stream item is
                // handled, before the shared stream finishes.
                section.finishUpdate()
                section.isLoading = false

                if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] FETCH_ENDED (EOF = ${section.isEOF}, neverLoadMore=${feedItem.neverLoadMore}, noItemStatus=${feedItem.noItemStatus}, itemCount=${section.items.size})")
                section.events.post(Section.Event.FetchEnded(isLoadMore))
                section.setState(Section.Key.END_UPDATE, !isLoadMore)
                // Marks the fetch as ended so the doFinally handlers do not post FetchEnded a
                // second time.
                sectionUpdateResults.isComplete = true
            }
        } else {
            // Sidebar items go straight to the section's sidebar and take no position in the item
            // list.
            if (feedItem.isSidebar) {
                if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] SIDEBAR_ITEM (type: ${feedItem.sidebarType}, group ID: ${feedItem.groupId})")
                section.addSidebarItem(feedItem)
            } else {
                // The position is the list size before the add, which is this item's zero-based
                // index. It is set before normalizing so that a group's children copy it.
                feedItem.positionInFeed = sectionUpdateResults.items.size
                normalizeItem(feedItem)
                sectionUpdateResults.items.add(feedItem)

                // The outer check avoids building the item count and child logs when logging is
                // off.
                if (log.isEnabled) {
                    val itemCount = sectionUpdateResults.items.size
                    // "(abbrev.)" marks an item the section already held, which is usually a
                    // restored abbreviated item.
                    if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] ITEM #$itemCount: <${feedItem.type}> ${feedItem.id}${if (section.items.contains(feedItem)) " (abbrev.)" else ""}")
                    if (feedItem.items.isNotNullOrEmpty()) {
                        feedItem.items?.forEachIndexed { i, item ->
                            if (log.isEnabled) Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "[$taskId]     [${section.title}] ITEM #$itemCount-${i+1}: <${item.type}> ${item.id}")
                        }
                    }
                }

                // Posted for every content item, after it has been normalized and stored in the
                // results list.
                section.events.post(Section.Event.ItemAdded(isLoadMore, feedItem))

                // Once a new item has been added, the section is no longer abbreviatable
                if (sectionUpdateResults.isAbbreviatable) {
                    // Once isNewItem returns true for any item the flag stays false for the rest
                    // of the fetch. A load-more starts with false, so it never changes.
                    sectionUpdateResults.isAbbreviatable = !section.isNewItem(feedItem)
                }
            }
        }
    }


    /**
     * Synchronized so that refreshes started on different threads each get a distinct id.
     */
    @Synchronized
    private fun nextTaskId(): Long {
        // Returns the current value and then advances the counter.
        return taskCounter++
    }

    /**
     * Parses a raw response body into Observable<FeedItem>
     * @param responseBody Raw response
     * @return FeedItems, delivered one by one
     */
    private fun parseResponseBody(responseBody: ResponseBody): Observable<FeedItem> {
        // The stream is opened and the iterator made when this method is called, before anything
        // subscribes. The config flag chooses which streaming parser reads it.
        val feedItemClass: Class<FeedItem> = FeedItem::class.java
        val itemIterator: CloseableIterator<FeedItem> = if (AppConfig.instance.useGsonJsonReader) {
            // the anonymous subclass keeps FeedItem as the type argument at runtime
            JsonHelper.fromJsonStreamingGson(responseBody.byteStream(), object : TypeToken<FeedItem>() {})
        } else {
            JsonHelper.fromJsonStreaming(responseBody.byteStream(), feedItemClass)
        }
        return Observable.create<FeedItem> { emitter ->
            emitter.setCancellable { itemIterator.close() }
            // Items are emitted one at a time while parsing goes on, so sections receive items
            // before the whole body has been read.
            while (itemIterator.hasNext()) {
                try {
                    val nextItem = itemIterator.next()
                    emitter.onNext(nextItem)
                } catch (e: NoSuchElementException) {
                    if (log.isEnabled) Log.i(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "Could not parse json properly", e)
                }
            }
            // Completes after the iterator reports no more elements, which is what lets
            // doOnComplete and the end-of-stream handling run.
            emitter.onComplete()
        }.subscribeOnDefault()
    }

    /**
     * Read from the feature flags on each access, so a changed count applies to the next refresh.
     */
    private val initialItemCount: Int
        get() = FeatureFlags.instance.feedFetchInitialItemCount
    /**
     * Load-more has its own page size flag, read on each access.
     */
    private val initialItemCountForLoadMore: Int
        get() = FeatureFlags.instance.feedFetchLoadMoreItemCount
}
