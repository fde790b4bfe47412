/*
 * Builds a board-picking panel: it inflates a layout, loads recommended and editorial boards plus
 * the user's favorites, and lists them in a BoardsRecyclerView with optional headers and a
 * trailing custom entry. Text typed into the search field is debounced and turned into a topic
 * search whose results replace the list, and an empty field restores the stored default list. A
 * caller drives applyProgress with a value from 0 to 1 to fade in the mask, bottom line, search
 * icon and input, and reads getTextScale and getTextShift, which are fixed once in init after the
 * hint is autosized. Favorites updates rebuild the list, while service and session events trigger
 * a full reload.
 */
package flipboard.gui.board

import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding4.widget.textChanges
import app.experiments.SearchMoreTopicsOverride as Experiments
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.getViewColor as lazyColor
import flipboard.io.Favorites
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.ServiceEvent
import flipboard.service.SocialService.scopeEvents as ServiceEventBus
import flipboard.toolbox.usage.UsageEvent
import ads.FirstLaunchHelper
import ads.TextAutoSizer
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import app.rx.LoggingDisposableObserver as ObserverAdapter
import app.rx.bindView
import messages.AppLogger as KeyboardUtils
import app.util2.DisplayUtils
import app.util2.lerp
import app.util2.observeOnMain
import app.util2.resolveAttrData

/**
 * When onBoardSelected is null, tapping an entry that is not handled as a custom entry only hides
 * the keyboard.
 */
class BoardCreator(
    activity: FlipboardActivity,
    onBoardSelected: ((TopicInfo) -> Unit)?
) {
    private val activity: FlipboardActivity
    /**
     * Inflated without a parent, so the caller has to add contentView to its own hierarchy.
     */
    val contentView: View = LayoutInflater.from(activity)
        .inflate(R.layout.board_creator, null)
    /**
     * Ratio of the autosized input text size to its original size, set once in init.
     */
    private val textScale: Float
    /**
     * Horizontal offset that matches textScale. For example, with a start padding of 40px and a
     * scale of 0.75, the shift is 40 × 0.25 = 10px.
     */
    private val textShift: Float
    /**
     * The last amount passed to applyProgress, kept so the code can tell when progress drops from
     * fully open.
     */
    private var progress: Float = 0f
    private var hasText: Boolean = false
    private val mask: View
    private val searchIcon: FLChameleonImageView
    private val input: FLSearchEditText
    private val bottomLine: View
    private val boardsList: BoardsRecyclerView
    private val loadingIndicator: View
    private val loadingFailedStub: ViewStub
    private var loadingFailedView: LoadingFailedViewHolder? = null
    private var recommendedBoards: RecommendedBoards? = null
    /**
     * The default list from buildBoardList. showBoards compares against this exact instance to
     * decide whether the defaults are showing.
     */
    private var boards: List<TopicInfo>
    /**
     * A single custom entry that showBoards displays in place of any empty list.
     */
    private val noResultsBoards: List<TopicInfo> by lazy {
        val itemInfos = ArrayList<TopicInfo>()
        itemInfos.add(BoardsRecyclerView.CustomBoardInfo(activity.getString(R.string.no_results),
            R.attr.textSecondary
        ))
        itemInfos
    }
    private var showingDefaultBoards: Boolean = true
    /**
     * Read once at construction. Other checks (click handling, the last custom entry) read
     * isLoggedIn live instead.
     */
    private val isLoggedOut: Boolean

    private val forYouTitle by lazy {
        activity.getString(R.string.vertical_group_for_you)
    }
    private val popularTitle by lazy {
        activity.getString(R.string.vertical_group_popular)
    }
    private val relatedTitle by lazy {
        activity.getString(R.string.related_title)
    }
    private val findMoreTitle by lazy {
        activity.getString(R.string.find_more_verticals_placeholder)
    }
    private val createTitle by lazy {
        activity.getString(R.string.vertical_create_placeholder_title)
    }
    private val brandColor: Int by contentView.lazyColor(R.color.brand_red)

    init {
        this.activity = activity
        this.mask = this.contentView.findViewById<View>(R.id.board_creator_mask)!!
        this.searchIcon = this.contentView.findViewById<FLChameleonImageView>(R.id.board_creator_search_icon)!!
        this.input = this.contentView.findViewById<FLSearchEditText>(R.id.board_creator_input)!!
        this.bottomLine = this.contentView.findViewById<View>(R.id.board_creator_bottom_line)!!
        this.boardsList = this.contentView.findViewById<BoardsRecyclerView>(R.id.board_creator_boards_list)!!
        this.loadingIndicator =
            this.contentView.findViewById<View>(R.id.board_creator_loading_indicator)!!
        this.loadingFailedStub =
            this.contentView.findViewById<ViewStub>(R.id.board_creator_loading_failed_viewstub)!!
        val accentColor = resolveAttrData(activity, R.attr.buttonReducedContrast)
        this.boards = emptyList()
        this.isLoggedOut = !FlipboardManager.instance.isLoggedIn
        this.loadBoards()
        // When logged in, a custom entry focuses the search input with the keyboard instead of
        // selecting a board. Every other tap hides the keyboard and passes the entry on.
        this.boardsList.setOnBoardClick({ topicInfo ->
            if (topicInfo is BoardsRecyclerView.CustomBoardInfo && FlipboardManager.instance.isLoggedIn) {
                KeyboardUtils.showKeyboard(input)
            } else {
                KeyboardUtils.hideKeyboard(contentView)
                onBoardSelected?.invoke(topicInfo)
            }

        })
        this.boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Holds the previous scroll state, so the keyboard is hidden only when scrolling moves
            // away from idle (0), not on every state change.
            private var last: Int = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Hide the keyboard as soon as the user starts scrolling the list
                if (last == 0 && newState != 0) {
                    KeyboardUtils.hideKeyboard(boardsList)
                }
                last = newState
            }
        })
        // Logged-out users cannot type. Their hint uses textPrimary instead of textTertiary.
        this.input.isEnabled = !isLoggedOut
        this.input.setHintTextColor(
            resolveAttrData(activity, if (isLoggedOut) R.attr.textPrimary else R.attr.textTertiary)
        )
        // The experiment check wins over the logged-out check. The hint is uppercased to match the
        // AllCaps filter applied to typed text.
        this.input.hint = activity.getString(
            when {
                Experiments.isTopicsSearchEnabled() -> R.string.find_your_passion_title_more_topics
                isLoggedOut -> R.string.find_your_passion_title_intl
                else -> R.string.find_your_passion_title
            }
        ).uppercase()
        this.input.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        // Waits 250ms after the last keystroke, then trims the query. A non-empty query fetches
        // section categories and passes them to searchTopics, which shows its own results, and any
        // error ends that inner stream without output. An empty query shows the default boards
        // right away and emits nothing.
        this.input.textChanges().debounce(250, TimeUnit.MILLISECONDS).observeOnMain()
            .flatMap { text ->
                val queryString = text.toString().trim()
                if (queryString.isNotEmpty()) {
                    FlipboardManager.instance.apiClient.searchSectionCategories(queryString)
                        .flatMap { categories -> searchTopics(queryString, categories) }
                        .onErrorResumeNext { Observable.empty<ArrayList<TopicInfo>>() }
                } else {
                    showBoards(boards)
                    Observable.empty<ArrayList<TopicInfo>>()
                }
            }.subscribe(ObserverAdapter<ArrayList<TopicInfo>>())
        // Switches the icon between clear (accent color) and search (brand color) and records
        // hasText for onClearClick.
        this.input.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                if (s != null && s.length != 0) {
                    hasText = true
                    searchIcon.setImageResource(R.drawable.icon_clear)
                    searchIcon.setDefaultColor(accentColor)
                } else {
                    hasText = false
                    searchIcon.setImageResource(R.drawable.search)
                    searchIcon.setDefaultColor(brandColor)
                }
            }
        })
        val resources = activity.resources
        val paddingStart = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)
        // Width budget for autosizing the hint: the screen width minus the start padding, minus
        // the icon width as well when the icon is shown.
        var headerMaxWidth = DisplayUtils.getScreenWidth() - paddingStart
        if (isLoggedOut) {
            searchIcon.visibility = View.GONE
        } else {
            searchIcon.setOnClickListener{ onClearClick(it) }
            headerMaxWidth -= resources.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_search_icon_width)
        }
        val initialTextSize: Float = this.input.getTextSize()
        // Shrinks the input text size, bounded below by the minimum header size, so the hint fits
        // headerMaxWidth. textScale and textShift depend on the size this step leaves.
        TextAutoSizer.autoSize(
            this.input, this.input.getHint().toString(),
            headerMaxWidth,
            resources.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_header_min_text_size),
            DisplayUtils.displayMetrics.density
        )
        // For example, text autosized from 48px to 36px gives a scale of 0.75.
        this.textScale = this.input.getTextSize() / initialTextSize
        this.textShift = paddingStart.toFloat() * (1.0f - this.textScale)
        // Starts in the fully collapsed state: mask opaque, and input, bottom line and icon
        // hidden.
        this.applyProgress(0.0f)
        Favorites.eventBus.events().bindView(contentView).observeOnMain().doOnNext {
            // Rebuilds from favorites alone, without user.sections, unlike loadBoards.
            if (it is Favorites.FavoritesEvent.Updated) this.buildBoardList(it.favoritesAndOptOuts.favorites)
        }.subscribe(ObserverAdapter<Favorites.FavoritesEvent>())
        this.contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {

            // Created once per listener object, so the same instance is both registered and
            // unregistered.
            private val backListener = FlipboardActivity.BackPressedListener { clearInputIfShowingDefault() }

            override fun onViewAttachedToWindow(v: View) {
                activity.registerOnBackPressedListener(this.backListener)
                // On every attach, registers the back listener and subscribes to service and
                // session events. Each event calls refresh, which reloads everything from the
                // network.
                ServiceEventBus.events().filter { it is ServiceEvent }.map { it as ServiceEvent }
                    .bindView(contentView).observeOnMain()
                    .doOnNext { this@BoardCreator.refresh() }.subscribe()
                UserSession.eventBus.events()
                    .bindView(contentView).observeOnMain()
                    .doOnNext { this@BoardCreator.refresh() }.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                activity.unregisterOnBackPressedListener(this.backListener)
            }
        })
    }

    /**
     * With text present, clearing it sends an empty query through the search pipeline, which
     * restores the defaults. With no text, it opens the keyboard instead.
     */
    private fun onClearClick(v: View){
       if (this.hasText) this.input.setText(null as String?) else KeyboardUtils.showKeyboard(this.input)
    }

    /** Back press clears a search first; returns true when it was handled. */
    private fun clearInputIfShowingDefault(): Boolean {
        if (!this.showingDefaultBoards) {
            this.input.setText(null as String?)
            return true
        }
        return false
    }

    /**
     * Shows the loading indicator and hides any earlier failure, then fetches recommended boards
     * and, after them, favorites. sectionsHolder carries the favorites out of the inner stream so
     * that the map can still emit the recommended-boards response.
     */
    private fun loadBoards() {
        this.loadingIndicator.visibility = View.VISIBLE
        if (this.loadingFailedView != null) {
            this.loadingFailedView!!.hideFailure()
        }
        var sectionsHolder: List<Section> = emptyList()
        FlipboardManager.instance.user.getRecommendedBoards().flatMap { bodyResponse ->
            Favorites.loadFavoritesAndOptOuts().doOnNext { sectionsHolder = it.favorites }.map { bodyResponse }

        }.observeOnMain().doOnNext {
            this.recommendedBoards = it
            // Favorites and the user's own sections are both excluded from the list by title.
            buildBoardList(sectionsHolder + FlipboardManager.instance.user.sections)
        }.doOnComplete { this.hideLoading() }
            .doOnError {
                this.loadingIndicator.visibility = View.GONE
                // The failure view is inflated from the stub only once, because a ViewStub can be
                // inflated a single time. Its retry action calls loadBoards again.
                if (this.loadingFailedView == null) {
                    this.loadingFailedView =
                        LoadingFailedViewHolder(this.loadingFailedStub.inflate()) {
                            this.loadBoards()
                        }
                }
                this.loadingFailedView?.showFailure()

            }.subscribe(ObserverAdapter<RecommendedBoards>())
    }

    private fun hideLoading() {
        this.loadingIndicator.visibility = View.GONE
        if (this.loadingFailedView != null) {
            this.loadingFailedView!!.hideFailure()
        }
    }

    /**
     * Collects the titles of the given sections and drops any recommended or editorial result with
     * a matching title. The "for you" header and recommended results appear only for logged-in
     * users, and the "popular" header appears only when something comes before it. For example, a
     * logged-out user with three editorial boards gets those three boards followed by the create
     * entry, with no headers.
     */
    private fun buildBoardList(favorites: List<Section>) {
        val favoriteRemoteIds = ArrayList<String>()
        for (favorite in favorites) {
            val remoteId = favorite.title
            if (remoteId != null) {
                favoriteRemoteIds.add(remoteId)
            }
        }
        val newBoards = ArrayList<TopicInfo>()
        if (!isLoggedOut) {
            val allRecommendedResults = recommendedBoards?.recommendedResults
            if (allRecommendedResults != null) {
                val recommendedResults = allRecommendedResults
                    .filter { !favoriteRemoteIds.contains(it.title) }
                if (recommendedResults.isNotEmpty()) {
                    newBoards.add(BoardsRecyclerView.HeaderInfo(forYouTitle))
                    newBoards.addAll(recommendedResults)
                }
            }
        }
        val allEditorialResults = recommendedBoards?.editorialResults
        if (allEditorialResults != null) {
            val editorialResults = allEditorialResults
                .filter { !favoriteRemoteIds.contains(it.title) }

            if (editorialResults.isNotEmpty()) {
                if (newBoards.isNotEmpty()) {
                    newBoards.add(BoardsRecyclerView.HeaderInfo(popularTitle))
                }
                newBoards.addAll(editorialResults)
            }
        }
        // The list always ends with one custom entry, which makes it non-empty.
        newBoards.add(
            BoardsRecyclerView.CustomBoardInfo(
                if (FlipboardManager.instance.isLoggedIn) this.findMoreTitle else this.createTitle))
        this.boards = newBoards
        // Clearing the input also sends an empty query through the debounced pipeline, which shows
        // the same list again.
        this.input.setText(null as String?)
        showBoards(this.boards)
    }

    /**
     * Loads favorites again and excludes favorites and user sections by title. Only the first
     * category's items are used, and only those of topic feed type.
     */
    private fun searchTopics(text: String, queryResults: List<SearchResultCategory>): Observable<ArrayList<TopicInfo>> {
        return Favorites.loadFavoritesAndOptOuts().map { (favorites) ->
            //Get Titles of all Boards/Topics
            val filledList = ArrayList<TopicInfo>()
            val favoriteRemoteIds = ArrayList<String>()
            for (favorite in favorites + FlipboardManager.instance.user.sections) {
                val remoteId: String? = favorite.title
                if (remoteId != null) {
                    favoriteRemoteIds.add(remoteId)
                }
            }
            val topicSearchResults =
                queryResults.firstOrNull()?.searchResultItems?.filter {
                !favoriteRemoteIds.contains(it.title)
                        && it.feedType == SearchResultItem.FEED_TYPE_TOPIC
            }
            // Only the first item whose title does not contain the query adds the related header.
            // That item and every later one are flagged, even if they match. For the query "ART",
            // the results Art, Art History and Design become Art, Art History, the header, and
            // then a flagged Design.
            var foundAfHeader = false
            if (topicSearchResults != null) {
                for (item in topicSearchResults) {
                    if (!foundAfHeader) {
                        val title = item.title
                        // Results that no longer match the query go under a "related" header
                        if (title != null && !title.contains(text, ignoreCase = true)) {
                            filledList.add(BoardsRecyclerView.HeaderInfo(relatedTitle, true))
                            foundAfHeader = true
                        }
                    }
                    filledList.add(BoardsRecyclerView.SearchResultTopicInfo(foundAfHeader).apply {
                        this.feedType = "topic"
                        this.remoteid = item.remoteid as String
                        this.title = item.title
                        this.customizationType = item.customizationType
                    })
                }
            }
            filledList
        }.observeOnMain().doOnNext {
                // Results are displayed here as a side effect on the main thread. The subscriber
                // in init does nothing further with them.
                showBoards(it)
        }
    }

    /**
     * A full reload, including the network fetch, not just a rebuild from cached data.
     */
    private fun refresh() {
        this.loadBoards()
    }

    fun getTextShift(): Float {
        return this.textShift
    }

    fun getTextScale(): Float {
        return this.textScale
    }

    fun logEnter() {
        FirstLaunchHelper.createUsageEvent(UsageEvent.EventAction.enter).submit()
    }

    /**
     * Mask alpha falls from 1 at 0 to 0 at 0.2, so 0.1 gives 0.5. The input is visible only at
     * 0.999 or above.
     */
    fun applyProgress(amount: Float) {
        if (amount <= maskFadeEnd) {
            this.mask.alpha = (maskFadeEnd - amount) / maskFadeEnd
            this.mask.visibility = View.VISIBLE
        } else {
            this.mask.visibility = View.INVISIBLE
        }
        if (amount >= 0.999f) {
            this.input.visibility = View.VISIBLE
        } else {
            this.input.visibility = View.INVISIBLE
            // Checks the previous progress before it is overwritten, so the keyboard is hidden
            // only when progress leaves the fully open state.
            if (this.progress >= 0.999f) {
                KeyboardUtils.hideKeyboard(this.input)
            }
        }
        this.progress = amount
        if (amount >= bottomLineStart) {
            // Goes from 0 at 0.75 to 1 at 1, so 0.875 gives 0.5.
            this.bottomLine.alpha = (amount - bottomLineStart) / (1.0f - bottomLineStart)
            this.bottomLine.visibility = View.VISIBLE
        } else {
            this.bottomLine.visibility = View.INVISIBLE
        }
        // A GONE icon (logged out) is left untouched here.
        if (searchIcon.visibility != View.GONE) {
            if (amount >= searchIconStart) {
                // The icon fades in over 0.9 to 1 and uses the same fraction to lerp its
                // translation between its measured width and 0. For example, 0.95 gives a fraction
                // of 0.5.
                val fraction = (amount - searchIconStart) / (1.0f - searchIconStart)
                this.searchIcon.setTranslationX(
                    lerp(
                        fraction, this.searchIcon.getMeasuredWidth()
                            .toFloat(), 0.0f
                    )
                )
                this.searchIcon.setAlpha(fraction)
                this.searchIcon.setVisibility(View.VISIBLE)
            } else {
                this.searchIcon.setVisibility(View.INVISIBLE)
            }
        }
    }

    fun showBoards(boardToDisplay: List<TopicInfo>) {
        // Uses an identity comparison, not equality, so only the stored list instance counts as
        // the default state that a back press leaves alone.
        this.showingDefaultBoards = boardToDisplay === this.boards
        this.boardsList.setBoards(if (boardToDisplay.isEmpty()) noResultsBoards else boardToDisplay)
        this.boardsList.scrollToPosition(0)
    }

    /**
     * Thresholds on the 0 to 1 progress scale used by applyProgress.
     */
    companion object {
        private val bottomLineStart: Float = 0.75f
        private val maskFadeEnd: Float = 0.2f
        private val searchIconStart: Float = 0.9f
    }
}
