/*
 * Runs a bottom sheet where the user picks topics to go with a section and then saves them to the
 * server. The companion's show builds the presenter and shows the sheet, which loads the server's
 * topic groups. Toggles in the TopicPickerView update selectedTopics, and typing in the search box
 * runs a delayed search whose results replace the groups until the query is blank. Done either
 * creates a board, after following the section and letting a pending user sync finish, or sends
 * the added and removed topics to the existing board. Dismissing the sheet disposes pending
 * requests, reports whether Done succeeded and, when personalizing, restores the original
 * selection flags.
 */
package flipboard.gui.board

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import flipboard.model.BoardsResponse
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.disposables.Disposable
import topicpicker.TopicPickerView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.io.FavoritesAndOptOuts
import com.flipboard.networking.flap.data.BoardRanking
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.Image
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SocialService
import flipboard.service.User
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import java.util.concurrent.TimeUnit
import app.util2.observeOnMain
import app.util2.subscribeOnIo
import topicpicker.TopicPickerSection
import messages.AppLogger
import kotlin.jvm.internal.Ref

/**
 * The sheet that customizes a topic: the topics (and, when personalizing, magazines) the server
 * groups with it, a search for more, and Done, which follows the topic with the picked topics or
 * changes the topics of the board already made of it.
 */
class BoardCustomizePresenter(
    val activity: FlipboardActivity,
    private val section: Section,
    private val navMethod: UsageEvent.MethodEventData,
    private val navFrom: String,
    val finishAction: FinishAction,
) {

    /**
     * FOLLOW follows the topic, with the server's suggested topics picked in advance; PERSONALIZE
     * changes the topics and magazines of the board the topic already has.
     */
    enum class FinishAction {
        FOLLOW, PERSONALIZE;

        /**
         * Only PERSONALIZE searches magazines as well as topics; see search and
         * SearchResultConsumer.
         */
        fun includesMagazines(): Boolean = this == PERSONALIZE

        /**
         * Only FOLLOW turns the server's preselect flags into picks as each group arrives.
         */
        fun preselectsTopics(): Boolean = this == FOLLOW
    }

    /**
     * Read once at construction; the search mappers and the group consumer compare result ids
     * against it to keep the section itself out of the lists.
     */
    val sectionRemoteId: String = section.remoteId
    val sectionTitle: String? = section.title
    /**
     * Inflated without a parent; showSheet later hands it to the BottomSheetLayout.
     */
    val view: View = LayoutInflater.from(activity).inflate(R.layout.board_customize_sheet, null, false)
    val topicPicker: TopicPickerView = view.findViewById(R.id.board_customize_topic_picker)!!

    /** The topics picked now, in the order they were picked. */
    var selectedTopics: List<TopicInfo> = emptyList()

    /** The request the sheet waits on; disposed when the sheet goes away. */
    var requestDisposable: Disposable? = null
    /**
     * Disposed before each new search and when a personalizing sheet goes away, so only the latest
     * query can deliver results.
     */
    private var searchDisposable: Disposable? = null
    /**
     * Set by onDoneClicked to block a second save while one runs; cleared again only on failure,
     * so the user can retry.
     */
    private var isSaving = false

    /** True once Done saved the picks. */
    var isCompleted = false
        /**
         * Written only by the save's success callback, before the sheet is dismissed, so the
         * dismiss listener sees true.
         */
        private set

    /**
     * Follows finishAction, not whether a board exists; onDoneClicked picks its path by
     * section.boardId instead.
     */
    val isFollow: Boolean
        get() = finishAction == FinishAction.FOLLOW

    /** The topics the board holds when the sheet opens (none when following). */
    private val initialTopics: List<TopicInfo> = if (isFollow) emptyList() else section.tocSection.subsections.toList()

    init {
        view.findViewById<TextView>(R.id.board_customize_title)!!.text = sectionTitle
        // Keeps selectedTopics in pick order: a newly selected topic is appended, and a deselected
        // one is removed by remote id, which drops every entry with that id.
        topicPicker.onTopicToggled = { topic ->
            selectedTopics = if (topic.isSelected) selectedTopics + topic else selectedTopics.filter { it.remoteid != topic.remoteid }
        }
        view.findViewById<EditText>(R.id.board_customize_search)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit; search itself cancels the previous query and waits before
                // sending.
                search(s?.toString().orEmpty())
            }
        })
        view.findViewById<View>(R.id.board_customize_done)!!.setOnClickListener { onDoneClicked() }
        // Marks the board's current topics as picked and shows them as their own section, so Done
        // with no change sends empty add and remove lists.
        if (initialTopics.isNotEmpty()) {
            initialTopics.forEach { it.isSelected = true }
            selectedTopics = initialTopics
            topicPicker.bindSection(TopicPickerSection(activity.getString(R.string.board_customize_current_topics), null, initialTopics.toMutableList()))
        }
    }

    /** Asks the server for the topic groups of the section and binds them as they come. */
    private fun loadTopicGroups() {
        // Shared between the mapper and the consumer: the mapper sets it from the response before
        // any group is emitted, so each consumer call sees the final value.
        val isSingleGroup = Ref.BooleanRef()
        // The response is split into one emission per group, and each group is bound on the main
        // thread as it arrives; errors are only logged.
        requestDisposable = FlipboardManager.instance.apiClient.flapNetwork.customizeBoard(sectionRemoteId)
            .subscribeOnIo()
            .flatMap(CustomizeGroupsMapper(isSingleGroup))
            .observeOnMain()
            .subscribe(TopicGroupConsumer(this, isSingleGroup), ErrorReportingConsumer)
    }

    /**
     * Searches topics (and magazines when they are included) a moment after the query stops
     * changing; a blank query shows the topic groups again.
     */
    private fun search(query: String) {
        // Cancels the pending or running search, including one still waiting out its delay.
        searchDisposable?.dispose()
        // Whitespace-only text counts as blank; the picker goes back to its bound sections.
        if (query.isBlank()) {
            topicPicker.showSections()
            return
        }
        val apiClient = FlipboardManager.instance.apiClient
        // With magazines, the categorized search is used and each category is trimmed; without
        // them, only topic feeds are searched.
        val results: Observable<List<TopicInfo>> = if (finishAction.includesMagazines()) {
            apiClient.searchSectionResults(query, SEARCH_RESULT_COUNT)
                .map(SearchTopicsMapper(this))
                .onErrorResumeNext(SearchErrorEmptyMapper)
        } else {
            // scan joins each emitted response with those before it, so the picker always gets
            // everything found so far; for example, responses of 3 and then 2 topics show 3 and
            // then 5.
            apiClient.searchSections(query, SearchResultItem.FEED_TYPE_TOPIC)
                .map(SectionSearchMapper(this))
                .scan { found, more -> found + more }
                .onErrorResumeNext(SectionSearchErrorEmptyMapper)
        }
        // delaySubscription holds the request back 300 ms; a keystroke within that time disposes
        // it through the dispose above, so typing "art" quickly sends only "art". Request errors
        // were already turned into an empty stream, so a failed search just shows nothing new.
        searchDisposable = results
            .delaySubscription(SEARCH_DELAY_MS, TimeUnit.MILLISECONDS)
            .subscribe(SearchResultConsumer(this), ErrorReportingConsumer)
    }

    /**
     * Suggests topics and magazines related to [sections], with the magazines' follower counts
     * from their commentary.
     */
    private fun refreshSuggestions(sections: List<Section>) {
        // Sends the section ids as one comma-joined string, for example "a,b"; recommended items
        // without a section are dropped.
        requestDisposable = FlipboardManager.instance.apiClient.flapNetwork
            .getForYouRecommendations(sections.joinToString(",") { it.remoteId })
            .subscribeOnIo()
            .subscribe({ stream ->
                val recommended = stream.stream.orEmpty().mapNotNull { it.section }
                // Only magazines need follower counts, so only their social ids go to
                // fetchCommentary; topics pass to the handler unchanged.
                val (magazines, topics) = recommended.partition { it.feedType == SearchResultItem.FEED_TYPE_MAGAZINE }
                FlipboardManager.instance.fetchCommentary(
                    magazines.mapNotNull { it.socialId },
                    RecommendedSectionsCommentaryHandler(topics, magazines, this)
                )
            }, ErrorReportingConsumer)
    }

    /**
     * Saves the picks. Following waits for the user's state to reach the server, then makes the
     * board of the topic with the picked topics; personalizing adds and removes the topics that
     * changed. The sheet closes once the server took the change.
     */
    private fun onDoneClicked() {
        // Ignores taps while a save is in flight.
        if (isSaving) return
        isSaving = true
        val apiClient = FlipboardManager.instance.apiClient.flapNetwork
        // Ids in pick order; they become the board's topics when creating and the basis of the
        // diff when updating.
        val picked = selectedTopics.map { it.remoteid }
        val boardId = section.boardId
        // The path depends on whether the section already has a board, not on finishAction.
        val save: Observable<BoardsResponse> = if (boardId == null) {
            if (!section.isFollowing()) {
                // Following changes the user's state; the board is made once that reached the server.
                FlipboardManager.instance.user.followSection(section, true, true, navFrom, null, null, navMethod.name)
            }
            // Observable.just(Unit) starts the chain, so the sync runs at subscription time;
            // createBoard runs only after UserSyncMapper emits a state, and a sync timeout reaches
            // the error callback instead.
            Observable.just(Unit)
                .flatMap(UserSyncMapper)
                .flatMap { apiClient.createBoard(sectionTitle, sectionRemoteId, picked).subscribeOnIo() }
        } else {
            val initial = initialTopics.map { it.remoteid }
            // Adds ids picked now but not at open, and removes ids held at open but no longer
            // picked; for example, initial [a, b] and picked [b, c] add [c] and remove [a]. The
            // stored version goes with the request.
            apiClient.updateBoardAddAndRemoveSections(boardId, picked - initial.toSet(), initial - picked.toSet(), section.tocSection.version)
        }
        // Runs the save off the main thread and handles the result on it. On success, the board
        // id, version and topics of the first returned result are copied into the section, so a
        // later edit diffs against, and sends, the new version.
        requestDisposable = save
            .subscribeOnIo()
            .observeOnMain()
            .subscribe({ response ->
                response.results.firstOrNull()?.let { toc ->
                    section.tocSection.boardId = toc.boardId
                    section.tocSection.version = toc.version
                    section.tocSection.subsections = toc.subsections
                }
                // Set before dismissing, so the dismiss listener reports success and
                // onSheetDismissed keeps the new selection flags.
                isCompleted = true
                // The event's target_id lists the picked ids joined by commas, in pick order.
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, sectionRemoteId)
                    .set(UsageEvent.CommonEventData.method, navMethod)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.target_id, selectedTopics.joinToString(",", transform = RemoteIdTransform))
                    .submit()
                // Null when the sheet is already gone, in which case nothing is closed.
                sheetLayout?.dismissSheet()
            }, { error ->
                isSaving = false
                // The failure is logged and an error message is shown, leaving the sheet open for
                // another try.
                ErrorReportingConsumer.accept(error)
                AppLogger.showError(activity, R.string.edit_magazine_error_message)
            })
    }

    /** The picks of a personalized board are left as they were when the sheet is closed without Done. */
    private fun onSheetDismissed() {
        // Stops a search still in flight, so its results can't post into a closed sheet.
        searchDisposable?.dispose()
        if (!isCompleted) {
            // Clears every current pick and re-marks the topics the board had, so flags changed on
            // the section's own TopicInfo objects don't outlive a cancel; runs only when
            // personalizing.
            selectedTopics.forEach { it.isSelected = false }
            initialTopics.forEach { it.isSelected = true }
        }
    }

    /**
     * Set while the sheet is shown and cleared by the listener that removes the layout.
     */
    private var sheetLayout: BottomSheetLayout? = null

    /** Shows the sheet over the activity's content; [onDismissed] gets whether Done saved the picks. */
    private fun showSheet(onDismissed: (Boolean) -> Unit) {
        // The layout is added full-size on top of the activity's content view.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val layout = BottomSheetLayout(activity)
        content.addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        sheetLayout = layout
        // Two listeners are added: one reports the result and releases the presenter's work, and
        // the other detaches the layout from the content view.
        layout.addOnSheetDismissedListener(SheetDismissedListener(onDismissed, this, layout))
        layout.addOnSheetDismissedListener { dismissed ->
            content.removeView(dismissed)
            sheetLayout = null
        }
        layout.showWithSheetView(view)
        // The groups are requested only after the sheet is shown, and each show makes a new
        // request.
        loadTopicGroups()
    }


    private fun updateFollowedItemsAction(followed: Boolean, topics: List<TopicInfo>, magazines: List<TopicInfo>, sections: List<Section>) {
        if (followed) {
            topicPicker.updateMagazines(magazines)
        } else {
            topicPicker.updateTopics(topics, magazines)
        }

        if (sections.isNotEmpty()) {
            refreshSuggestions(sections)
        }
    }

    /**
     * Reports the result when the sheet is dismissed and releases what the sheet was holding on to.
     */
    class SheetDismissedListener(
            private val onDismissed: (Boolean) -> Unit,
            private val presenter: BoardCustomizePresenter,
            private val layout: BottomSheetLayout
    ) : OnSheetDismissedListener {
        /**
         * Runs once, because it removes itself at the end; the callback gets isCompleted, which is
         * true only after a successful save.
         */
        override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
            onDismissed(presenter.isCompleted)
            AppLogger.hideKeyboard(layout)
            // Cancels the group load or save that is still pending.
            presenter.requestDisposable?.dispose()
            // Restoring the selection flags applies only to personalizing; following never sets
            // initial topics.
            if (!presenter.isFollow) {
                presenter.onSheetDismissed()
            }
            bottomSheetLayout.removeOnSheetDismissedListener(this)
        }
    }

    private class SearchResultConsumer(private val presenter: BoardCustomizePresenter) : Consumer<List<TopicInfo>> {
        override fun accept(searchResults: List<TopicInfo>) {
            // The search stream is not moved to the main thread, so the update is posted to the
            // view before the picker is touched.
            presenter.view.post {
                presenter.topicPicker.showSearchResults(
                        searchResults,
                        presenter.activity.getString(R.string.search_topics_tab),
                        if (presenter.finishAction.includesMagazines()) presenter.activity.getString(R.string.search_magazines_tab) else null
                )
            }
        }
    }

    private class SearchTopicsMapper(private val presenter: BoardCustomizePresenter) : Function<List<SearchResultCategory>, List<TopicInfo>> {
        override fun apply(response: List<SearchResultCategory>): List<TopicInfo> {
            // Each category is limited on its own: topic categories use the topic display count
            // from config, and every other category uses the magazine count. The section itself is
            // removed before the limit, so it never takes a slot; with a count of 5 and 7 items,
            // one of them the section, 5 of the other 6 remain.
            return response.flatMap { category ->
                val displayCount = if (category.category == SearchResultItem.FEED_TYPE_TOPIC) {
                    ConfigSettingsLoader.getConfig().forYouSearchTopicDisplayCount
                } else {
                    ConfigSettingsLoader.getConfig().forYouSearchMagazineDisplayCount
                }
                category.searchResultItems
                        .filter { it.remoteid != presenter.sectionRemoteId }
                        .take(displayCount)
                        .map { item ->
                            TopicInfo().apply {
                                feedType = item.feedType
                                remoteid = item.remoteid as String
                                title = item.title
                                author = item.magazineAuthor
                                // Search gives only an image URL, so the Image is built from that
                                // alone.
                                tileImage = Image(null, item.imageURL)
                            }
                        }
            }
        }
    }

    /**
     * Turns any search failure into an empty stream, so nothing new is shown and no error reaches
     * the subscriber.
     */
    private object SearchErrorEmptyMapper : Function<Throwable, ObservableSource<out List<TopicInfo>>> {
        override fun apply(it: Throwable): ObservableSource<out List<TopicInfo>> {
            return Observable.empty()
        }
    }

    private class SectionSearchMapper(private val presenter: BoardCustomizePresenter) : Function<SectionSearchResponse, List<TopicInfo>> {
        override fun apply(response: SectionSearchResponse): List<TopicInfo> {
            return response.searchResultItems
                    .filter { it.remoteid != presenter.sectionRemoteId }
                    .map { item ->
                        TopicInfo().apply {
                            // This search asks only for topic feeds, so the type is set directly.
                            feedType = "topic"
                            remoteid = item.remoteid as String
                            title = item.title
                        }
                    }
        }
    }

    /**
     * The same fallback for the topic-only search; lists already passed to the picker stay shown,
     * and the stream just ends.
     */
    private object SectionSearchErrorEmptyMapper : Function<Throwable, ObservableSource<out List<TopicInfo>>> {
        override fun apply(it: Throwable): ObservableSource<out List<TopicInfo>> {
            return Observable.empty()
        }
    }

    private object HashtagTitleTransform : (TopicInfo) -> CharSequence {
        override fun invoke(it: TopicInfo): CharSequence {
            return "#" + it.title
        }
    }

    /**
     * The default for show when the caller doesn't need the result.
     */
    private object IgnoreDismissResult : (Boolean) -> Unit {
        override fun invoke(completed: Boolean) {}
    }

    /**
     * Keeps the given view positioned right above the sheet while the sheet moves.
     */
    class SheetTranslationCallback(private val targetView: View) : BaseViewTransformer() {
        /**
         * Puts the target's bottom edge at the sheet's top: with a translation of 800 and a view
         * 120 tall, y becomes 680.
         */
        override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?) {
            targetView.y = translation - targetView.height
        }
    }

    private class CustomizeGroupsMapper(private val isSingleGroup: Ref.BooleanRef) : Function<CustomizeBoardResponse, ObservableSource<out TopicGroup>> {
        override fun apply(customizeBoardResponse: CustomizeBoardResponse): ObservableSource<out TopicGroup> {
            // Exactly one group means that group gets the generic title; zero or several groups
            // keep their own titles.
            isSingleGroup.element = customizeBoardResponse.groups.size == 1
            return Observable.fromIterable(customizeBoardResponse.groups)
        }
    }

    private class TopicGroupConsumer(private val presenter: BoardCustomizePresenter, private val isSingleGroup: Ref.BooleanRef) : Consumer<TopicGroup> {
        override fun accept(topicGroup: TopicGroup) {
            // The generic title is formatted with the section title; a group's title replaces it
            // only when there are several groups and that title isn't null.
            var title = presenter.view.context.getString(R.string.what_else_do_you_like_about_title, presenter.sectionTitle)
            if (!isSingleGroup.element) {
                topicGroup.title?.let { title = it }
            }
            presenter.topicPicker.bindSection(TopicPickerSection(
                    title,
                    null,
                    topics = topicGroup.subsections.filter { it.remoteid != presenter.sectionRemoteId }.toMutableList()
            ))
            // Preselected topics are marked and appended to selectedTopics, then the picker
            // redraws its checks.
            if (presenter.finishAction.preselectsTopics()) {
                val preselected = topicGroup.subsections.filter { it.preselect }
                preselected.forEach { it.isSelected = true }
                presenter.selectedTopics = presenter.selectedTopics + preselected
                presenter.topicPicker.refreshSelection()
            }
        }
    }

    /**
     * Builds the recommended topics and magazines, adding the follower counts found in the commentary.
     */
    private class RecommendedSectionsCommentaryHandler(
            private val topicSections: List<FeedSection>,
            private val magazineSections: List<FeedSection>,
            private val presenter: BoardCustomizePresenter
    ) : (CommentaryResult<FeedItem>) -> Unit {
        override fun invoke(result: CommentaryResult<FeedItem>) {
            // New TopicInfo objects are built from the feed sections on each call.
            val topics = topicSections.map { TopicInfo(it) }
            val magazines = magazineSections.map { TopicInfo(it) }
            for (item in result.items) {
                // A magazine with no follower metric gets an empty string; items are matched to
                // magazines by social id, and items with no match are ignored.
                val followers = item.profileMetrics?.firstOrNull { it.type == "follower" }?.value ?: ""
                magazines.firstOrNull { it.socialId == item.id }?.followersFormatted = followers
            }
            // Binding is posted to the view so that it runs on the main thread.
            presenter.view.post {
                presenter.topicPicker.bindSection(TopicPickerSection(
                        presenter.activity.getString(R.string.topics_recommended_for_you),
                        presenter.activity.getString(R.string.magazines_recommended_for_you),
                        topics = topics.toMutableList(),
                        magazines = magazines.toMutableList()
                ))
            }
        }
    }

    private object RemoteIdTransform : (TopicInfo) -> CharSequence {
        override fun invoke(it: TopicInfo): CharSequence {
            // Used to join the picked ids for the usage event.
            return it.remoteid
        }
    }

    /**
     * Check marks come from checkedMap rather than the list view's own state: keys[i] is the key
     * of labels[i], and a key missing from the map shows unchecked.
     */
    class CheckableBoardArrayAdapter(
            private val listView: ListView,
            private val checkedMap: Map<String, Boolean>,
            private val keys: Array<String>,
            activity: FlipboardActivity,
            labels: Array<String>
    ) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, labels) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Set on every getView, so recycled rows show the map's value for their new position.
            listView.setItemChecked(position, checkedMap[keys[position]] ?: false)
            return super.getView(position, convertView, parent)
        }
    }

    /**
     * Writes the chosen ranking into the shared Ref; position indexes rankings directly, so the
     * array must follow the spinner's item order.
     */
    class RankingSpinnerListener(
            private val rankingOption: Ref.ObjectRef<BoardRanking>,
            private val rankings: Array<BoardRanking>
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            rankingOption.element = rankings[position]
        }

        /**
         * No selection leaves the previous value in place.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private class ShortenUrlErrorConsumer(private val presenter: BoardCustomizePresenter) : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            AppLogger.showError(presenter.activity, R.string.compose_url_shorten_error)
        }
    }

    /**
     * Only logs; the user sees nothing from it.
     */
    private object ErrorReportingConsumer : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Logger.main.error(error)
        }
    }

    private class ReturnObservableMapper(private val observable: Observable<Unit>) : Function<FavoritesAndOptOuts, ObservableSource<out Unit>> {
        override fun apply(it: FavoritesAndOptOuts): ObservableSource<out Unit> {
            return observable
        }
    }

    /**
     * Skips the started state, so the wait ends on the sync's outcome.
     */
    private object SyncStartedFilter : Predicate<SocialService.SyncStatus> {
        override fun test(state: SocialService.SyncStatus): Boolean {
            return state != SocialService.SyncStatus.SYNC_STARTED
        }
    }

    /**
     * Starts a pending user sync and emits the first state after it started, or
     * [SocialService.SyncStatus.SYNC_NOT_REQUIRED] when nothing is pending.
     */
    private object UserSyncMapper : Function<Any, ObservableSource<out SocialService.SyncStatus>> {
        /**
         * A pending sync is started, then the first status other than SYNC_STARTED is taken; if
         * none comes within 5 seconds, the Maybe fails with a timeout, which onDoneClicked turns
         * into its error message.
         */
        override fun apply(ignored: Any): ObservableSource<out SocialService.SyncStatus> {
            val user = FlipboardManager.instance.user
            val syncState: Maybe<SocialService.SyncStatus> = if (user.pendingSync != null) {
                user.sync(null, 0L)
                user.syncStatusListeners.events()
                        .filter(SyncStartedFilter)
                        .subscribeOnIo()
                        .observeOnMain()
                        .firstElement()
                        .timeout(5L, TimeUnit.SECONDS)
            } else {
                // There is nothing to send, so board creation can go ahead at once.
                Maybe.just(SocialService.SyncStatus.SYNC_NOT_REQUIRED)
            }
            return syncState.toObservable()
        }
    }

    companion object {
        /** Records that the user edited (personalized) [section], reached by [navMethod] from [navFrom]. */
        fun submitEditEvent(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
            UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        }

        /**
         * The result count asked of the search that includes magazines.
         */
        private const val SEARCH_RESULT_COUNT = 20
        /**
         * The quiet time after the last keystroke before a search is sent.
         */
        private const val SEARCH_DELAY_MS = 300L

        /**
         * Opens the sheet for [section]: personalizing when the user follows it, following
         * otherwise. [onDismissed] gets whether the user finished with Done.
         */
        fun show(
            activity: FlipboardActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            onDismissed: (Boolean) -> Unit = IgnoreDismissResult,
        ): BoardCustomizePresenter {
            // Whether the user follows the section decides the mode; PERSONALIZE then loads the
            // section's current topics in the constructor.
            val finishAction = if (section.isFollowing()) FinishAction.PERSONALIZE else FinishAction.FOLLOW
            // The sheet is shown at once, and the presenter is returned to the caller.
            return BoardCustomizePresenter(activity, section, navMethod, navFrom, finishAction).apply { showSheet(onDismissed) }
        }
    }
}
