/*
 * Builds a topic search panel: it inflates a search layout, adds its own RecyclerView to that
 * layout's flipper, and fills the list with either recommended topics under a header (blank query)
 * or search results (non-blank query). Text changes are debounced by 250 ms and sent to
 * loadRecommendations or performSearchInternal. Both paths write into the same adapter and drop
 * topics whose remote id is in existingTopicIds or, when that is null, in the current user's
 * sections. Recommendations are fetched once and cached in topics, and useWelnetixEndpoint picks
 * the backend for both fetches. The companion show puts the view into the activity's bottom sheet
 * and runs a dismiss callback once.
 */
package app.briefing.items

import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.boards.NoOpBottomSheetCallback
import app.briefing.BriefingSections
import app.rx.LoggingDisposableObserver

import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxbinding4.widget.textChanges

import flipboard.activities.FlipboardActivity
import flipboard.boxer.BoxerApplication
import flipboard.boxer.network.BoxerClient
import flipboard.briefings.app.R
import flipboard.core.R as CoreR
import flipboard.gui.FLSearchEditText
import flipboard.gui.findHolderView
import flipboard.gui.getViewDimen
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.util2.ColorUtils
import flipboard.toolbox.mapNotNull
import app.util2.observeOnComputation
import app.util2.resolveAttrData
import app.util2.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent

import io.reactivex.rxjava3.core.Observable

import java.util.concurrent.TimeUnit

import messages.AppLogger

/**
 * Shows a search field and a list of topics that match the search query.
 *
 * If existingTopicIds is specified, topics will be excluded if they are in this list; otherwise topics the user
 * already has as sections are excluded.
 */
class TopicSearchPresenter(
    private val activity: FlipboardActivity,
    navFrom: String,
    requireAccount: Boolean = true,
    existingTopicIds: List<String>? = null,
    private val onTopicUpdated: ((Section, Boolean) -> Unit)? = null,
    private val useWelnetixEndpoint: Boolean = false
) {
    /**
     * Inflated without a parent, so the root's layout params are not applied until show adds it to
     * a container.
     */
    val view: View = LayoutInflater.from(activity).inflate(
        CoreR.layout.search_view_new,
        null
    )

    private val searchInput: FLSearchEditText = view.requireViewById<FLSearchEditText>(CoreR.id.search_view_input).apply {
        val paddingHorizontal = view.getViewDimen(CoreR.dimen.search_padding).value
        val flipboardManager = FlipboardManager.instance
        // When topic locales are unsupported, the field is disabled and styled as a heading, with
        // the black font, large text size, primary hint colour and a different hint string, so no
        // search can be typed.
        val isLegacyLocale = !flipboardManager.isTopicLocaleSupported
        setPadding(
            paddingHorizontal,
            0,
            paddingHorizontal,
            0
        )
        isEnabled = !isLegacyLocale
        typeface = if (isLegacyLocale) flipboardManager.fontBlack else flipboardManager.fontRegular
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(
                if (isLegacyLocale) {
                    R.dimen.search_bar_text_size_large
                } else {
                    R.dimen.search_bar_text_size_normal
                }
            )
        )
        setHintTextColor(resolveAttrData(activity, if (isLegacyLocale) CoreR.attr.textPrimary else CoreR.attr.textTertiary))
        hint = activity.getString(
            if (isLegacyLocale) {
                CoreR.string.find_your_passion_title_intl
            } else {
                R.string.search_bar_input_hint_text
            }
        )
        requestFocus()
    }

    private val spinner: ProgressBar = view.requireViewById<ProgressBar>(CoreR.id.search_view_spinner).apply {
        val colorRed = ColorUtils.colorFilterForResource(activity, CoreR.color.brand_red)
        indeterminateDrawable.colorFilter = colorRed
    }

    /**
     * Must be declared before resultsRecycler, whose apply block reads this property; in the other
     * order the recycler would get a null adapter.
     */
    private val adapter = ResultsAdapter(requireAccount)

    private val resultsRecycler: RecyclerView = RecyclerView(activity).apply {
        id = R.id.briefing_search_result_recycler_view
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = this@TopicSearchPresenter.adapter
    }

    /**
     * Cache of recommended topics; an empty list means "not loaded", so an empty server response
     * is fetched again on every blank query.
     */
    private var topics: List<TopicItem> = listOf()

    /**
     * Map from a section key to a topic remote id; lookups search it by value to find the key for
     * a given remote id.
     */
    private val defaultTopicMap by lazy {
        BriefingSections.getCategoryMapForLocale()
    }

    /**
     * Mutable copy, so follow and unfollow edits change this list and not the caller's; null means
     * filtering falls back to the user's current sections each time.
     */
    private val existingTopicIds = existingTopicIds?.toMutableList()

    init {
        view.requireViewById<ImageButton>(CoreR.id.search_view_back_button).visibility = View.GONE
        view.requireViewById<ViewFlipper>(CoreR.id.search_view_result_view_flipper).addView(resultsRecycler)

        loadRecommendations()

        // RxBinding's textChanges also emits the current text on subscribe, so after 250 ms the
        // blank field triggers loadRecommendations a second time, which is then served from the
        // topics cache.
        searchInput.textChanges()
            .debounce(250, TimeUnit.MILLISECONDS)
            .observeOnComputation()
            .doOnNext {
                // Reads the field itself, trimmed, instead of the emitted value; whitespace-only
                // input counts as blank and shows recommendations.
                val newSearchTerm = searchInput.text?.trim()?.toString()
                if (newSearchTerm.isNullOrEmpty()) {
                    loadRecommendations()
                } else {
                    performSearchInternal(newSearchTerm)
                }
            }.subscribe()

        searchInput.clicks().take(1).subscribe {
            // Only submitted once; changing the query string alone does not create another entered bar event.
            UsageEvent.create(UsageEvent.EventAction.enter_bar, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        }

        // Returning false lets the edit text still handle the key; Enter only hides the keyboard
        // here.
        searchInput.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                AppLogger.hideKeyboard(searchInput)
            }
            false
        }

        resultsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Tracks the previous state so the keyboard is hidden only on the change from idle to
            // dragging or settling, not on every state change.
            private var lastState = RecyclerView.SCROLL_STATE_IDLE

            // hides the keyboard as soon as the results start scrolling
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (lastState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    AppLogger.hideKeyboard(resultsRecycler)
                }
                lastState = newState
            }
        })

        // Submitted once for each presenter construction, separate from the enter_bar event sent
        // on the first click.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    private fun hideSpinner() {
        spinner.visibility = View.GONE
    }

    /**
     * Example: existing ids ["a","b"] and items with remote ids a and c leave only c; an empty
     * existing list keeps every item.
     */
    private fun filterExistingTopics(items: List<TopicItem>): List<TopicItem> {
        val existingSections = existingTopicIds ?: FlipboardManager.instance.currentUser.sections.map { it.remoteId }
        return items.filter { item -> !existingSections.contains(item.topicInfo.remoteid) }
    }

    /** Rebinds the currently shown results. */
    fun notifyTopicsChanged() {
        adapter.notifyDataSetChanged()
    }

    private inner class ResultsAdapter(private val requireAccount: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * View type comes from each list item; in onCreateViewHolder, type 0 gets a title holder
         * and every other value gets a topic holder.
         */
        override fun getItemViewType(position: Int) = items[position].type

        private var items: List<ListItem2> = listOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            0 -> TitleViewHolder(parent)
            else -> TopicViewHolder(TopicFollowView(parent.context))
        }

        /**
         * Does not notify; every caller follows it with notifyDataSetChanged.
         */
        fun setItems(list: List<ListItem2>) {
            this.items = list
        }

        override fun getItemCount() = items.size

        /**
         * The casts assume each item's type matches the holder chosen for it in
         * onCreateViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when (holder) {
            is TitleViewHolder -> holder.bind(items[position] as HeaderItem)
            is TopicViewHolder -> holder.bind(items[position] as TopicItem)
            else -> {}
        }

        private inner class TitleViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.search_result_item_title,
                parent,
                false
            )
        ) {
            private val titleTextView by findHolderView<TextView>(R.id.search_result_title)

            fun bind(titleItem: HeaderItem) = Unit.apply {
                titleTextView.text = titleItem.title.uppercase()
            }
        }

        inner class TopicViewHolder(private val topicFollowView: TopicFollowView) : RecyclerView.ViewHolder(topicFollowView) {
            fun bind(topicItem: TopicItem) = Unit.apply {
                // A follow callback is passed only when the caller gave both an explicit id list
                // and onTopicUpdated; otherwise bindTopic gets null.
                val followCallback: ((Section, Boolean) -> Unit)? =
                    if (existingTopicIds != null && onTopicUpdated != null) {
                        this@TopicViewHolder::onFollowedButtonClicked
                    } else null

                topicFollowView.bindTopic(topicItem, "briefing_search", requireAccount, followCallback)
            }

            /**
             * Adds the id at the front on follow and removes one occurrence on unfollow, so later
             * result lists are filtered against the new state; rows already shown are not
             * refiltered until the next load.
             */
            private fun onFollowedButtonClicked(section: Section, follow: Boolean) {
                if (follow) {
                    existingTopicIds?.add(0, section.remoteId)
                } else {
                    existingTopicIds?.remove(section.remoteId)
                }
                onTopicUpdated?.invoke(section, follow)
            }
        }
    }

    /**
     * The Welnetix path takes only the first stream entry's items and emits nothing when they are
     * missing; the other path flattens every category and treats null item lists as empty.
     */
    private fun searchTopics(query: String): Observable<List<SearchResultItem>> =
        if (useWelnetixEndpoint) {
            BoxerClient.client.search(query).subscribeOnIo()
                .mapNotNull { it.stream?.firstOrNull()?.searchResultItems }
        } else {
            FlipboardManager.instance.apiClient.searchSectionCategories(query).map { categories -> categories.flatMap { it.searchResultItems ?: emptyList() } }
        }

    /**
     * Fetches only while the cache is empty; after that it returns the cached list at once,
     * without a network call.
     */
    private fun loadRecommendedTopics(): Observable<List<TopicItem>> =
        if (topics.isEmpty()) {
            val boards = if (useWelnetixEndpoint) {
                BoxerClient.client.recommend().map { it.recommendedResults ?: emptyList() }
            } else {
                FlipboardManager.instance.apiClient.flapNetwork.getEditorialBoards(BoxerApplication.getInstance().localeManager.currentLocale)
                    .map { it.boards ?: emptyList() }
            }
            boards.subscribeOnIo().flatMap { editorialBoards ->
                topics = editorialBoards.map {
                    val sectionId =
                        defaultTopicMap.entries.firstOrNull() { (_, value) -> value == it.remoteid }?.key
                    TopicItem(it, sectionId)
                }
                Observable.just(topics)
            }
        } else {
            Observable.just(topics)
        }

    private fun performSearchInternal(query: String) {
        spinner.visibility = View.VISIBLE

        return searchTopics(query)
            .observeOnComputation()
            .doOnNext {
                // Drops stale responses: if the request was for "cat" and the field now reads
                // "cats", the result is ignored and the list is not changed.
                if (query != searchInput.text?.trim()?.toString()) return@doOnNext
                val results = it.map { item ->
                    val sectionId = defaultTopicMap.entries.firstOrNull() { (_, value) -> value == item.remoteid }?.key
                    // Search results carry no header, unlike the recommendation list.
                    TopicItem(TopicInfo(item.remoteid.toString(),item.title,item.service,item.feedType), sectionId)
                }
                adapter.setItems(filterExistingTopics(results))
                adapter.notifyDataSetChanged()
            }
            .doFinally {
                hideSpinnerAfterSearch()
            }.subscribe(LoggingDisposableObserver())
    }

    private fun hideSpinnerAfterSearch() {
        spinner.visibility = View.GONE
    }

    private fun loadRecommendations()  {
        spinner.visibility = View.VISIBLE
        loadRecommendedTopics()
            .observeOnComputation()
            .doOnNext {
                val title = activity.getString(R.string.search_suggestions_title)
                // The header row goes first, followed by the filtered recommendations, so a fully
                // filtered list still shows its title.
                adapter.setItems(listOf(HeaderItem(title)) + filterExistingTopics(it))
                adapter.notifyDataSetChanged()
            }
            .doFinally {
                hideSpinner()
            }.subscribe(LoggingDisposableObserver())
    }

    companion object {
        /**
         * Shows the given [TopicSearchPresenter] in a bottom sheet and invokes [onDismiss] once the sheet is dismissed.
         */
        fun show(
            activity: FlipboardActivity,
            topicSearchPresenter: TopicSearchPresenter,
            onDismiss: (() -> Unit)? = null
        ) {
            // Wraps the search view in a full-size FrameLayout so it has a parent with
            // MATCH_PARENT params inside the sheet.
            val dummyContainer = FrameLayout(activity).apply { // this is a dummy view created to hold the search view
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                addView(topicSearchPresenter.view)
            }
            // Uses the bottom sheet layout's current height as the peek translation before the
            // sheet is shown.
            activity.bottomSheetLayout.setPeekSheetTranslation(activity.bottomSheetLayout.height.toFloat())
            activity.bottomSheetLayout.showWithSheetView(dummyContainer, NoOpBottomSheetCallback())

            activity.bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                    onDismiss?.invoke()
                    // Removes itself after the first dismissal so onDismiss runs once and
                    // listeners do not pile up across repeated show calls.
                    bottomSheetLayout.removeOnSheetDismissedListener(this) // remove this listener
                }
            })
        }
    }
}
