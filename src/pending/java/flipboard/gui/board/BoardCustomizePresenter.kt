package flipboard.gui.board

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import bo.g_2
import bo.o_2
import bo.q_2
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.io.FavoritesAndOptOuts
import flipboard.model.BoardRanking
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
import flipboard.service.User
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import java.util.concurrent.TimeUnit
import app.util2.observeOnMain
import app.util2.subscribeOnIo
import topicpicker.TopicPickerSection
import uiutil.UiUtil

class BoardCustomizePresenter {

    private fun updateFollowedItemsAction(followed: Boolean, topics: List<TopicInfo>, magazines: List<TopicInfo>, sections: List<Section>) {
        if (followed) {
            // Only the magazine list is updated when followed. Otherwise topics are replaced as
            // well.
            topicPicker.updateMagazines(magazines)
        } else {
            topicPicker.updateTopics(topics, magazines)
        }

        // Suggestions are refreshed only when there is at least one section.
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
        override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
            // The result is reported first, before the presenter's request is disposed.
            onDismissed(presenter.isCompleted)
            UiUtil.hideKeyboard(layout)
            // The in-flight request is cancelled so no result is bound to the picker after the
            // sheet is gone.
            presenter.requestDisposable?.dispose()
            if (!presenter.isFollow) {
                presenter.onSheetDismissed()
            }
            bottomSheetLayout.removeOnSheetDismissedListener(this)
        }
    }

    private class SearchResultConsumer(private val presenter: BoardCustomizePresenter) : g_2<List<TopicInfo>> {
        override fun accept(searchResults: List<TopicInfo>) {
            // Results are bound through post so the picker is touched on the view's thread.
            presenter.view.post {
                presenter.topicPicker.showSearchResults(
                        searchResults,
                        presenter.activity.getString(R.string.search_topics_tab),
                        if (presenter.finishAction.includesMagazines()) presenter.activity.getString(R.string.search_magazines_tab) else null
                )
            }
        }
    }

    private class SearchTopicsMapper(private val presenter: BoardCustomizePresenter) : o_2<List<SearchResultCategory>, List<TopicInfo>> {
        override fun apply(response: List<SearchResultCategory>): List<TopicInfo> {
            // A topic category is capped by the topic display count. Every other category is
            // capped by the magazine count.
            return response.flatMap { category ->
                val displayCount = if (category.category == SearchResultItem.FEED_TYPE_TOPIC) {
                    ConfigSettingsLoader.getConfigSettings().forYouSearchTopicDisplayCount
                } else {
                    ConfigSettingsLoader.getConfigSettings().forYouSearchMagazineDisplayCount
                }
                // The board's own section is removed before take(), so it never uses up a display
                // slot. With displayCount 3 and results [own, a, b, c], the picker gets a, b, c.
                category.searchResultItems
                        .filter { it.remoteid != presenter.sectionRemoteId }
                        .take(displayCount)
                        .map { item ->
                            TopicInfo().apply {
                                feedType = item.feedType
                                // The cast requires remoteid to be a String for every search
                                // result item.
                                remoteid = item.remoteid as String
                                title = item.title
                                author = item.magazineAuthor
                                tileImage = Image(null, item.imageURL)
                            }
                        }
            }
        }
    }

    /**
     * A failed search completes without emitting, so the picker keeps whatever it already shows.
     */
    private object SearchErrorEmptyMapper : o_2<Throwable, ObservableSource<out List<TopicInfo>>> {
        override fun apply(it: Throwable): ObservableSource<out List<TopicInfo>> {
            return Observable.empty()
        }
    }

    private class SectionSearchMapper(private val presenter: BoardCustomizePresenter) : o_2<SectionSearchResponse, List<TopicInfo>> {
        override fun apply(response: SectionSearchResponse): List<TopicInfo> {
            return response.searchResultItems
                    .filter { it.remoteid != presenter.sectionRemoteId }
                    .map { item ->
                        TopicInfo().apply {
                            // Section search results are always typed as topics, whatever the
                            // item's own feed type.
                            feedType = "topic"
                            remoteid = item.remoteid as String
                            title = item.title
                        }
                    }
        }
    }

    /**
     * A failed section search completes empty instead of erroring the stream.
     */
    private object SectionSearchErrorEmptyMapper : o_2<Throwable, ObservableSource<out List<TopicInfo>>> {
        override fun apply(it: Throwable): ObservableSource<out List<TopicInfo>> {
            return Observable.empty()
        }
    }

    private object HashtagTitleTransform : (TopicInfo) -> CharSequence {
        override fun invoke(it: TopicInfo): CharSequence {
            return hs.m_2.e("#" + it.title)
        }
    }

    private object IgnoreDismissResult : (Boolean) -> Unit {
        override fun invoke(completed: Boolean) {}
    }

    /**
     * Keeps the given view positioned right above the sheet while the sheet moves.
     */
    class SheetTranslationCallback(private val targetView: View) : BaseViewTransformer() {
        override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?) {
            // This puts the view's bottom edge on the sheet's top edge. With translation 800 and
            // height 120, y becomes 680.
            targetView.y = translation - targetView.height
        }
    }

    private class CustomizeGroupsMapper(private val isSingleGroup: np.k0_2) : o_2<CustomizeBoardResponse, ObservableSource<out TopicGroup>> {
        override fun apply(customizeBoardResponse: CustomizeBoardResponse): ObservableSource<out TopicGroup> {
            // This is set before any group is emitted, so TopicGroupConsumer reads the final value
            // for every group.
            isSingleGroup.a = customizeBoardResponse.groups.size == 1
            return Observable.fromIterable(customizeBoardResponse.groups)
        }
    }

    private class TopicGroupConsumer(private val presenter: BoardCustomizePresenter, private val isSingleGroup: np.k0_2) : g_2<TopicGroup> {
        override fun accept(topicGroup: TopicGroup) {
            var title = presenter.view.context.getString(R.string.what_else_do_you_like_about_title, presenter.sectionTitle)
            // A group's own title is used only when there are several groups. A single group, or a
            // group with a null title, keeps the generic title built from sectionTitle.
            if (!isSingleGroup.a) {
                topicGroup.title?.let { title = it }
            }
            presenter.topicPicker.bindSection(TopicPickerSection(
                    title,
                    null,
                    topics = topicGroup.subsections.filter { it.remoteid != presenter.sectionRemoteId }.toMutableList()
            ))
            if (presenter.finishAction.preselectsTopics()) {
                val preselected = topicGroup.subsections.filter { it.preselect }
                preselected.forEach { it.isSelected = true }
                // The list grows with each group delivered, so preselections from earlier groups
                // are kept.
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
            val topics = topicSections.map { TopicInfo(it) }
            val magazines = magazineSections.map { TopicInfo(it) }
            for (item in result.items) {
                // A missing "follower" metric gives an empty string. Only magazines matched by
                // socialId get a count, and topics never do.
                val followers = item.profileMetrics?.firstOrNull { it.type == "follower" }?.value ?: ""
                magazines.firstOrNull { it.socialId == item.id }?.followersFormatted = followers
            }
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
            return it.remoteid
        }
    }

    class CheckableBoardArrayAdapter(
            private val listView: ListView,
            private val checkedMap: Map<String, Boolean>,
            private val keys: Array<String>,
            activity: FlipboardActivity,
            labels: Array<String>
    ) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, labels) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The checked state is reapplied on every bind because rows are recycled. A key
            // missing from checkedMap shows as unchecked. keys and labels must line up index for
            // index.
            listView.setItemChecked(position, checkedMap[keys[position]] ?: false)
            return super.getView(position, convertView, parent)
        }
    }

    class RankingSpinnerListener(
            private val rankingOption: np.o0_2<BoardRanking>,
            private val rankings: Array<BoardRanking>
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The rankings array must be in the same order as the spinner entries.
            rankingOption.a = rankings[position]
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private class ShortenUrlErrorConsumer(private val presenter: BoardCustomizePresenter) : g_2<Throwable> {
        override fun accept(it: Throwable) {
            UiUtil.showErrorMessage(presenter.activity, R.string.compose_url_shorten_error)
        }
    }

    private object ErrorReportingConsumer : g_2<Throwable> {
        override fun accept(error: Throwable) {
            Logger.main().error(error)
        }
    }

    private class ReturnObservableMapper(private val observable: Observable<Unit>) : o_2<FavoritesAndOptOuts, ObservableSource<out Unit>> {
        override fun apply(it: FavoritesAndOptOuts): ObservableSource<out Unit> {
            // The favorites value is ignored. Its only role is to sequence this observable after
            // it.
            return observable
        }
    }

    private object SyncStartedFilter : q_2<User.SyncState> {
        override fun test(state: User.SyncState): Boolean {
            // SYNC_STARTED is dropped so firstElement() yields the sync's outcome.
            return state != User.SyncState.SYNC_STARTED
        }
    }

    /**
     * Starts a pending user sync and emits the first state after it started, or
     * [User.SyncState.SYNC_NOT_REQUIRED] when nothing is pending.
     */
    private object UserSyncMapper : o_2<Any?, ObservableSource<out User.SyncState>> {
        override fun apply(ignored: Any?): ObservableSource<out User.SyncState> {
            val user = FlipboardManager.instance.user
            val syncState: Maybe<User.SyncState> = if (user.pendingSync != null) {
                user.sync(null, 0L)
                user.syncStates.observe()
                        .filter(SyncStartedFilter)
                        .subscribeOnIo()
                        .observeOnMain()
                        .firstElement()
                        .l(5L, TimeUnit.SECONDS)
            } else {
                // When no sync is pending, a result is emitted at once without touching the
                // network.
                Maybe.just(User.SyncState.SYNC_NOT_REQUIRED)
            }
            return syncState.toObservable()
        }
    }
}
