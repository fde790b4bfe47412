/*
 * Shows the user's sections as a grid of draggable tiles, with a debounced search box and a sheet
 * for category filters and sort order, and reloads stale tiles near the visible area. The init
 * block builds the views and listeners, then loads the user's sections; later section-change
 * events repeat that load. setSections keeps the full list in sections, and updateDisplayList
 * derives displayList from it and diffs the old list against the new one into TileAdapter. Drag
 * moves reorder both lists, and the final position is written to the user's order on drop.
 */
package flipboard.gui.personal

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ItemTouchHelper
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout

import com.jakewharton.rxbinding.widget.RxTextView
import com.nispok.snackbar.Snackbar

import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.OverflowMenu
import flipboard.gui.ScreenPresenter
import flipboard.gui.TopOffsetItemDecoration
import dialogs.AlertDialogFragment
import dialogs.DialogCallback
import dragdrop.GridDragCallback
import app.drawer.TocGridTile
import flipboard.gui.section.SectionExtras
import flipboard.gui.section.SectionLinkHandler
import flipboard.gui.section.component.SectionActionItems
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.FeedRefresher
import flipboard.service.SectionsChangedEvent
import flipboard.service.SocialService
import app.util2.StringFormatter
import app.util2.observeOnMain
import app.rx.bindView
import messages.AppLogger
import flipboard.toolbox.usage.UsageEvent
import ads.ActionSheet
import com.flipboard.util.Log

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import io.reactivex.rxjava3.core.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Loads the user's sections into a grid.
 * It takes an argument in the constructor to decide whether or not to include the toc_header.
 */
class TocPresenter
/**
 * Constructor.
 *
 * @param flipboardActivity  required for intents and for getting user service data.
 * @param useTocHeader       true if the layout with a header should be used
 * @param briefing           true if this ToC is being used in the Briefing UI
 * @param overflowClick      if not-null, invoke whenever user clicks the overflow button
 * @param dragStateCallback  callback to check for drag state changed. true if started dragging, false if stopped
 */
constructor(private val flipboardActivity: FlipboardActivity, useTocHeader: Boolean, private val briefing: Boolean, private val overflowClick: ((View) -> Unit)? = null, private val dragStateCallback: ((Boolean) -> Unit)? = null, private val postLayout: Boolean = false, private val showFirstSection: Boolean = false, private val updateMode: Int = 3) : ScreenPresenter {

    // The adapter reads displayList directly, so displayList may change only together with a
    // matching notify call or DiffUtil dispatch.
    private val adapter = TileAdapter()

    // Starts with two spans; with postLayout the span count is recomputed once the RecyclerView
    // has a measured width.
    private val layoutManager: GridLayoutManager

    // Every section that may be shown, in the user's order. A leading cover stories section is
    // removed when showFirstSection is false. Drag moves reorder this list in place.
    private val sections = ArrayList<Section>()

    // Sections actually bound to tiles after category, text and sort are applied. It holds the
    // same sections in the same order as sections when no filter is active.
    private val displayList = ArrayList<Section>()

    // Holds the isUnfiltered result of the last updateDisplayList, so it is true only while every
    // section is shown in user order. Dragging and "move to top" both require it.
    private var filtered: Boolean = false

    // toc views
    @SuppressLint("InflateParams")
    override val view: View

    private val filterBarContainer: View

    private val searchBar: EditText

    private val filterButton: FLChameleonImageView

    private val recyclerView: RecyclerView

    private val frameLayout: FrameLayout

    // filter and sort state
    private var filterCategory = FilterCategory.ALL

    // Last applied search text; the debounced text stream passes fresh text, while the filter
    // sheet actions reuse this stored value.
    private var filterText: CharSequence = ""

    private var sortOrder = SortOrder.USER_DEFINED

    // Lazy, so the dimension is read on first use by the scroll listener or the item decorations.
    private val filterBarHeight: Int by lazy { flipboardActivity.resources.getDimensionPixelSize(R.dimen.toc_filter_bar_height) }

    private val grayMedium: Int by lazy { ContextCompat.getColor(flipboardActivity, R.color.gray_medium) }

    private val brandRed: Int by lazy { ContextCompat.getColor(flipboardActivity, R.color.brand_red) }

    /** Navigation source name used when opening or removing sections.  */
    private val sourceName: String

    private val log = Log.getLog("toc")

    // Order matters: views are looked up before any listener uses them, and the adapter and layout
    // manager are attached before setSections dispatches its first diff.
    init {

        // Also passed as the navigation source when a section is opened or unfollowed.
        this.sourceName = if (briefing) "briefing_toc" else "toc"
        // inflate toc views
        view = LayoutInflater.from(flipboardActivity)
                .inflate(if (useTocHeader) R.layout.toc_with_header else R.layout.toc, null)
        filterBarContainer = view.requireViewById(R.id.toc_filter_bar_container)
        searchBar = view.requireViewById<EditText>(R.id.toc_search_bar)
        filterButton = view.requireViewById<FLChameleonImageView>(R.id.toc_filter_button)
        recyclerView = view.requireViewById<RecyclerView>(R.id.toc_recyclerview)
        frameLayout = view.requireViewById<FrameLayout>(R.id.toc_frame_layout)

        layoutManager = GridLayoutManager(flipboardActivity, 2, LinearLayoutManager.VERTICAL, false)
        if (useTocHeader) {
            val refreshButton = view.requireViewById<View>(R.id.toc_refresh_button)
            // Refresh is hidden for anonymous users in briefing. Otherwise a tap marks every
            // section outdated and reloads those around the visible window.
            if (briefing && FlipboardManager.instance.user.isAnonymous()) {
                refreshButton.visibility = View.GONE
            } else {
                refreshButton.setOnClickListener { refreshFromServer() }
            }
            if (overflowClick != null) {
                val overflowButton = view.requireViewById<View>(R.id.toc_overflow_button)
                overflowButton.visibility = View.VISIBLE
                overflowButton.setOnClickListener { v -> overflowClick.invoke(v) }
            }
        }

        // The icon gets explicit bounds because setCompoundDrawables, unlike the intrinsic-bounds
        // variant, draws nothing without them.
        val searchIcon = ContextCompat.getDrawable(flipboardActivity, R.drawable.search)!!
        searchIcon.setColorFilter(PorterDuffColorFilter(grayMedium, PorterDuff.Mode.SRC_IN))
        searchIcon.setBounds(0, 0, searchIcon.intrinsicWidth, searchIcon.intrinsicHeight)
        searchBar.setCompoundDrawables(searchIcon, null, null, null)
        // A 500 ms debounce means a typed word triggers one filter pass; results are observed on
        // the main thread because updateDisplayList touches views. RxBinding also emits the
        // current text on subscribe, so one pass with the initial text runs shortly after
        // creation.
        RxTextView.textChanges(searchBar).debounce(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { text -> updateDisplayList(filterCategory, text, sortOrder) }
        searchBar.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                searchBar.requestFocus()
            }
            // Returning false lets the EditText still handle the touch (cursor placement,
            // keyboard).
            false
        }

        if (briefing) {
            filterButton.visibility = View.GONE
        } else {
            // Each action rebuilds the display list with one setting changed and the others kept;
            // the selected flags mark the current order and category.
            filterButton.setOnClickListener {
                val fm = ActionSheet.create(flipboardActivity)
                fm.addActionFromRes(R.string.sort_toc_tiles_by_my_order, selected = sortOrder.equals(SortOrder.USER_DEFINED)) { updateDisplayList(filterCategory, filterText, SortOrder.USER_DEFINED) }
                fm.addActionFromRes(R.string.sort_toc_tiles_alphabetical, selected = sortOrder.equals(SortOrder.ALPHABETICAL)) { updateDisplayList(filterCategory, filterText, SortOrder.ALPHABETICAL) }
                fm.addDivider()
                fm.addActionFromRes(R.string.all_tiles, selected = filterCategory.equals(FilterCategory.ALL)) { updateDisplayList(FilterCategory.ALL, filterText, sortOrder) }
                fm.addActionFromRes(R.string.sort_toc_tiles_by_just_people, selected = filterCategory.equals(FilterCategory.PROFILES)) { updateDisplayList(FilterCategory.PROFILES, filterText, sortOrder) }
                fm.addActionFromRes(R.string.sort_toc_tiles_by_just_magazines, selected = filterCategory.equals(FilterCategory.MAGAZINES)) { updateDisplayList(FilterCategory.MAGAZINES, filterText, sortOrder) }
                fm.addActionFromRes(R.string.sort_toc_tiles_by_social_sources, selected = filterCategory.equals(FilterCategory.SOCIAL_SOURCES)) { updateDisplayList(FilterCategory.SOCIAL_SOURCES, filterText, sortOrder) }
                fm.show()
            }
        }

        recyclerView.layoutManager = layoutManager
        val callback = GridDragCallback(adapter, layoutManager, true)
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Previous scroll state, used to detect the move out of idle.
            var lastState = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Refreshing only on idle runs one refresh per settled position instead of one per
                // frame of a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshStaleSections(false)
                }

                // If scroll has started, hide the keyboard.
                if (lastState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    AppLogger.hideKeyboard(flipboardActivity)
                }

                lastState = newState
            }

            var offset = 0f

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView reports a (0, 0) scroll when a layout changes the visible range, so
                // tiles that appear without user scrolling, such as on first layout, are refreshed
                // too.
                if (dx == 0 && dy == 0) {
                    refreshStaleSections(false)
                }

                // Slide the filter bar up with the content, at most by its own height.
                offset -= dy.toFloat()
                // Example with a 48 px bar: scrolling down 30 px gives -30, another 30 px gives
                // -60 clamped to -48 (fully hidden), then scrolling up 20 px gives -28.
                offset = offset.coerceIn(-filterBarHeightPx.toFloat(), 0f)
                filterBarContainer.translationY = offset
            }
        })

        // Initial load; setSections never scrolls to top because it passes scrollToTop false.
        val sections = FlipboardManager.instance.user.sections
        setSections(sections, false)

        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made on each attach and bound to v. The 300 ms debounce
                // collapses bursts of section changes into one reload, followed by a stale refresh
                // of the new visible window.
                val events = SocialService.scopeEvents.events().filter { it is SectionsChangedEvent }.bindView(v).debounce(300, TimeUnit.MILLISECONDS)
                events.observeOnMain().subscribe { event -> setSections(event.user.sections, false) ; refreshStaleSections(false) }
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })

        if (postLayout) {
            recyclerView.post {
                // Columns are the width divided by the maximum tile size, rounded up, at least 2.
                // Example: 1080 px with 300 px tiles gives ceil(3.6) = 4; 500 px gives ceil(1.67)
                // = 2; a zero width also gives 2.
                val maxTileSize = flipboardActivity.resources.getDimensionPixelSize(R.dimen.toc_tile_maximum_size)
                layoutManager.setSpanCount(Math.max(Math.ceil((recyclerView.width / maxTileSize.toFloat()).toDouble()).toInt(), 2))
                // Decorations are added after the span count is set so they use the final column
                // count.
                recyclerView.addItemDecoration(TopOffsetItemDecoration(layoutManager.spanCount, filterBarHeightPx))
                recyclerView.addItemDecoration(GridSpacingItemDecoration(flipboardActivity, layoutManager.spanCount))
            }
        } else {
            // Fixed two columns, matching the layout manager's initial span count.
            recyclerView.addItemDecoration(TopOffsetItemDecoration(2, filterBarHeightPx))
            recyclerView.addItemDecoration(GridSpacingItemDecoration(flipboardActivity, 2))
        }
    }

    override fun onEnter(source: String) {
        // Logs entry with the caller's source before any UI work.
        val ue = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
        ue.set(UsageEvent.CommonEventData.type, "all")
        ue.set(UsageEvent.CommonEventData.nav_from, source)
        ue.submit()

        // Show a one-time hint about rearranging.
        if (briefing && FlipboardManager.instance.prefs.getBoolean("has_show_rearrange_hint", false) == false) {
            // The one second delay is tied to frameLayout through bindView; the preference is
            // written only once the snackbar has been shown.
            Observable.timer(1, TimeUnit.SECONDS).observeOnMain().bindView(frameLayout).subscribe {
                Snackbar.with(flipboardActivity).text(R.string.toc_rearrange_hint).show(frameLayout)

                FlipboardManager.instance.prefs.edit().putBoolean("has_show_rearrange_hint", true).apply()
            }
        }
    }

    override fun onExit() {

    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /** Call when the sections for this presenter may have changed. The full set of the user's sections should be given.
     * The [TocPresenter] will determine which sections should be displayed.  */
    private fun setSections(sections: List<Section>, contentOnly: Boolean) {
        val filteredSections = ArrayList(sections)
        val firstSection = filteredSections.firstOrNull()
        if (!showFirstSection && firstSection != null && firstSection.isCoverStories) {
            filteredSections.removeAt(0)
        }

        this.sections.clear()
        this.sections.addAll(filteredSections)

        // Update the set of sections to be displayed.
        updateDisplayList(filterCategory, filterText, sortOrder, false, contentOnly)
    }

    // Rebuilds displayList from sections and pushes the difference to the adapter, then stores the
    // new settings as current state. Example: category MAGAZINES, text "art", user order keeps
    // magazine sections whose titles contain "art" in any case, in their original order, and turns
    // the filter button red.
    private fun updateDisplayList(newCategory: FilterCategory, newText: CharSequence, newOrder: SortOrder, scrollToTop: Boolean = true, contentOnly: Boolean = false) {
        // Track the old list to know if anything changed.
        val oldList = ArrayList(displayList)
        // The copy is taken before clearing so DiffUtil can compare old against new.
        displayList.clear()

        // If no filters, uses the existing list which is already ordered.
        val isCategoryAll = newCategory == FilterCategory.ALL
        val hasFilterText = !newText.isBlank()
        val isUserDefinedOrder = newOrder == SortOrder.USER_DEFINED
        // Unfiltered needs all three defaults, so alphabetical order alone counts as filtered and
        // also disables dragging.
        val isUnfiltered = isCategoryAll && !hasFilterText && isUserDefinedOrder

        if (isUnfiltered) {
            displayList.addAll(this.sections)
        } else {
            // Use all sections and apply filters.
            var stream: Sequence<Section> = this.sections.asSequence()

            // Filter by category.
            if (!isCategoryAll) {
                // Categories come from categoryOf in the companion object.
                stream = stream.filter { categoryOf(it) == newCategory }
            }

            // Filter by text.
            if (hasFilterText) {
                // Case-insensitive substring match; sections with a null title never match.
                stream = stream.filter({ it.title?.contains(newText, ignoreCase = true) ?: false })
            }

            // Sort
            if (newOrder == SortOrder.ALPHABETICAL) {
                // sortedBy is stable, so equal titles keep user order; null titles sort first.
                stream = stream.sortedBy { it.title }
            }

            // Add the result to the display list.
            stream.forEach({ displayList.add(it) })
        }

        // Compare the old and new list.
        val result = DiffUtil.calculateDiff(SectionDiffCallback(oldList, displayList, contentOnly))
        // Dispatch happens after displayList already holds the new items, since the adapter reads
        // it while handling these updates.
        result.dispatchUpdatesTo(adapter)
        if (scrollToTop) {
            scrollToTop()
        }

        // update display state
        filtered = isUnfiltered
        filterCategory = newCategory
        filterText = newText
        sortOrder = newOrder
        // The button is red when the category or order differs from the defaults; search text
        // alone leaves it gray.
        filterButton.setDefaultColor(if (isCategoryAll && isUserDefinedOrder) grayMedium else brandRed)
    }


    // categoryOf places each section in exactly one of the three non-ALL values.
    enum class FilterCategory {
        ALL,
        PROFILES,
        MAGAZINES,
        SOCIAL_SOURCES
    }


    enum class SortOrder {
        USER_DEFINED,
        ALPHABETICAL
    }

    // A lastUpdated of 0 makes each section's age exceed the ten minute limit, so every section in
    // the refresh window reloads; others reload when they scroll into view.
    fun refreshFromServer() {
        for (section in FlipboardManager.instance.user.sections) {
            section.lastUpdated = 0
        }
        refreshStaleSections(true)
    }

    // Reloads stale sections shown on screen plus two on each side. It does nothing in local mode
    // for anonymous users.
    private fun refreshStaleSections(userInitiated: Boolean) {
        if (FlipboardManager.instance.isLocalMode() && FlipboardManager.instance.user.isAnonymous()) {
            return
        }

        // Determine how many items are visible.
        val firstIndex = layoutManager.findFirstVisibleItemPosition()
        val lastIndex = layoutManager.findLastVisibleItemPosition()
        // With no items both indices are RecyclerView.NO_POSITION (-1), so total is 1, upperIndex
        // becomes -1 and the loop below runs zero times.
        val total = lastIndex - firstIndex + 1
        if (log.enabled) {
            val tag = if (log == Log.main) Log.baseTag() else Log.baseTag() + ": " + log.name
            android.util.Log.d(tag, "Visible indices: [$firstIndex, $lastIndex] | total: $total")
        }

        if (total == 0) {
            return
        }

        // Snapshot of displayList, so indices match adapter positions.
        val sections = ArrayList(displayList)

        // Refresh two extra items on either side of the visible ones.
        val lowerIndex = Math.max(0, firstIndex - 2)
        // Example: items 3 to 8 visible in a list of 20 gives indices 1 to 10, up to ten sections;
        // with 18 and 19 visible the upper index is clamped to 19.
        val upperIndex = Math.min(lastIndex + 2, sections.size - 1)
        if (log.enabled) {
            val tag = if (log == Log.main) Log.baseTag() else Log.baseTag() + ": " + log.name
            android.util.Log.d(tag, "Attempting to refresh sections at indices: $lowerIndex -> $upperIndex")
        }

        // Capacity is the window size; only the values are passed on.
        val refresh = ArrayMap<Int, Section>(upperIndex - lowerIndex + 1)
        val now = System.currentTimeMillis()
        for (i in lowerIndex..upperIndex) {
            val section = sections.get(i)

            // Don't refresh sections updated within the last 10 minutes, unless they need a refresh.
            val age = now - section.lastUpdated
            // The limit is 600000 ms (ten minutes); needsRefresh forces a reload regardless of
            // age.
            if (age > 1 * 10 * 60 * 1000 || section.needsRefresh) {
                if (log.enabled) {
                    val tag = if (log == Log.main) Log.baseTag() else Log.baseTag() + ": " + log.name
                    android.util.Log.d(tag, "Refreshing $i : ${section.title}")
                }
                refresh.put(i, section)
            } else {
                if (log.enabled) {
                    val tag = if (log == Log.main) Log.baseTag() else Log.baseTag() + ": " + log.name
                    android.util.Log.d(tag, "Skipping $i : ${section.title} (updated ${age / 1000f / 60} minutes ago)")
                }
            }
        }

        if (!refresh.isEmpty()) {
            // userInitiated is passed inverted as the second argument.
            FeedRefresher.refreshSections(refresh.values, !userInitiated, false)
        }
    }

    // Binds displayList entries to TocGridTile views and implements the drag hooks that
    // GridDragCallback calls.
    inner class TileAdapter : RecyclerView.Adapter<TileAdapter.TileViewHolder>(), GridDragCallback.DragAdapter {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
            return TileViewHolder(parent)
        }

        override fun onBindViewHolder(holder: TileAdapter.TileViewHolder, position: Int) {
            // Holders are recycled, so the image is reset first. The placeholder color cycles by
            // position: with four colors, position 5 uses index 1.
            holder.tile.imageView.reset()
            holder.tile.placeholderResId = holder.placeholderColors[position % holder.placeholderColors.size]
            val section = displayList.get(position)
            holder.tile.section = section

            // A new listener per bind captures the section now at this position.
            holder.optionsButton.setOnClickListener(OverflowMenuClickListener(holder, section))
            // The cover stories tile has no overflow button.
            holder.optionsButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE
        }

        override fun getItemCount(): Int {
            return displayList.size
        }

        /**
         * Runs each time the dragged tile passes another. The same indices are valid in both lists
         * because canDrag allows dragging only when displayList mirrors sections.
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val fromIndex = draggedViewHolder.adapterPosition
            val toIndex = hoverOverViewHolder.adapterPosition
            sections.add(toIndex, sections.removeAt(fromIndex))
            displayList.add(toIndex, displayList.removeAt(fromIndex))
            notifyItemMoved(fromIndex, toIndex)
        }

        /**
         * Saves only the net move when the drag ends. With the first section hidden, dragging tile
         * 0 to 3 calls moveSection(1, 4), since the user's list still holds the hidden section at
         * index 0.
         */
        override fun onDrop(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            if (fromPosition != toPosition) {
                // If the first section is hidden, bump the positions by one since the user's section list still contains it.
                val realFromIndex = if (showFirstSection) fromPosition else fromPosition + 1
                val realToIndex = if (showFirstSection) toPosition else toPosition + 1
                val user = FlipboardManager.instance.user
                user.moveSection(realFromIndex, realToIndex, false)
            }
        }

        /**
         * The first shown section is position 0, so any later position may be dragged.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            // Allow dragging only in the unfiltered list, and never for the first section when it is shown.
            return filtered && (!showFirstSection || viewHolder.adapterPosition > 0)
        }

        /**
         * The drag helper calls this when the drag ends, so only the stopped state is reported
         * here.
         */
        override fun onDragCleared(position: Int) {
            // The drag stopped.
            dragStateCallback?.invoke(false)
        }

        /**
         * Builds the overflow menu for one tile: optional "move to top", section actions outside
         * briefing, and unfollow.
         */
        internal inner class OverflowMenuClickListener(private val holder: TileAdapter.TileViewHolder, private val section: Section) : View.OnClickListener {

            override fun onClick(v: View) {
                val fm = OverflowMenu(flipboardActivity, v)
                // "Move to top" is offered only for tiles not already first among movable ones:
                // positions 2 and up when the first section is shown, 1 and up when it is hidden.
                val moveToTopMinIndex = if (showFirstSection) 2 else 1
                val tileIsBelowBriefing = holder.adapterPosition >= moveToTopMinIndex
                if (filtered && tileIsBelowBriefing) {
                    fm.addItem(R.string.action_sheet_move_to_top, true) {
                        val position = holder.adapterPosition
                        // The position is read again at tap time, mapped into the user's list like
                        // onDrop, and moved to index 1, just after the leading section.
                        FlipboardManager.instance.user.moveSection(if (showFirstSection) position else position + 1, 1, false)
                    }
                }

                if (!briefing) {
                    SectionActionItems.addItems(fm, flipboardActivity, section,
                            UsageEvent.MethodEventData.overflow_menu, "toc", false)
                }

                // Unfollow is enabled only while more than one movable section remains, counting
                // the shown first section as an extra.
                val canDelete = sections.size > if (showFirstSection) 2 else 1
                fm.addItem(R.string.unfollow_button, canDelete) { invokeRemovePrompt(section) }
                fm.show()
            }
        }

        /**
         * Set on the whole tile by TileViewHolder. It opens the tile's section, first asking the
         * user to log in when in local mode without a login.
         */
        internal inner class OptionsClickListener(val holder: TileAdapter.TileViewHolder) : View.OnClickListener {

            override fun onClick(v: View) {
                // Null until the holder has been bound.
                val section = holder.tile.section
                if (section != null) {
                    if (FlipboardManager.instance.isLocalMode() && !FlipboardManager.instance.isLoggedIn) {
                        AccountLoginActivity.startLoginFlow(flipboardActivity, sourceName) { result ->
                            if (result.isSignUpOrLoginCompleted) {
                                openSection(section, flipboardActivity)
                            }
                        }
                    } else {
                        openSection(section, flipboardActivity)
                    }
                }
            }
        }

        /**
         * In briefing the open intent also gets the opened-from-briefing extra.
         */
        private fun openSection(section: Section, activity: FlipboardActivity) {
            if (briefing) {
                SectionLinkHandler.fromSection(section).open(activity, sourceName) { putExtra(SectionExtras.EXTRA_OPENED_FROM_BRIEFING, true) }
            } else {
                SectionLinkHandler.fromSection(section).open(activity, sourceName)
            }

        }

        /**
         * Shows a confirmation dialog; the section is unfollowed only from the positive button.
         */
        private fun invokeRemovePrompt(section: Section) {
            val d = AlertDialogFragment()
            d.setTitleId(R.string.remove_subscription_alert_title)
            d.setMessage(StringFormatter.format(flipboardActivity.getString(R.string.remove_subscription_alert_message),
                    section.title))
            d.setPositiveButton(R.string.unfollow_button)
            d.setNegativeButton(R.string.cancel_button)
            d.setListener(object : DialogCallback() {
                override fun onPositive(dialog: DialogFragment) {
                    val user = FlipboardManager.instance.user
                    user.unfollowSection(section, true, sourceName, null, null, null)
                }
            })
            d.show(flipboardActivity, "unfollow_confirmation")
        }

        /**
         * Each holder's item view is a new TocGridTile whose options button is found by id.
         */
        inner class TileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(TocGridTile(parent.context)) {

            val tile: TocGridTile

            val optionsButton: View

            /**
             * Four placeholder colors, chosen per position in onBindViewHolder.
             */
            val placeholderColors = intArrayOf(R.color.toc_tile_placeholder_1, R.color.toc_tile_placeholder_2, R.color.toc_tile_placeholder_3, R.color.toc_tile_placeholder_4)

            init {
                this.tile = itemView as TocGridTile
                this.optionsButton = itemView.requireViewById(R.id.toc_grid_tile_options)
                // Set once per holder; the listener reads tile.section at click time, so it
                // follows rebinding.
                itemView.setOnClickListener(OptionsClickListener(this))
            }
        }
    }

    // Reads the lazy filterBarHeight dimension on first use.
    private val filterBarHeightPx: Int
        get() = filterBarHeight

    // Compares display lists by section identity so moves are reported as moves, not as a removal
    // plus an insertion.
    private class SectionDiffCallback(private val oldList: List<Section>, private val newList: List<Section>, private val contentOnly: Boolean) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Check if the underlying sections are the same.
            val oldSectionId = oldList.getOrNull(oldItemPosition)?.let { it.remoteId }
            // getOrNull returns null only for an out-of-range position; sections match when their
            // remoteId values are equal.
            val newSectionId = newList.getOrNull(newItemPosition)?.let { it.remoteId }
            return oldSectionId == newSectionId
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // If contentOnly == true, every item is treated as having changed content.
            return !contentOnly && areItemsTheSame(oldItemPosition, newItemPosition)
        }
    }

    companion object {

        /**
         * Any service other than "flipboard" counts as a social source; flipboard sections are
         * profiles when isProfile is set, otherwise magazines.
         */
        private fun categoryOf(section: Section): FilterCategory {
            if ("flipboard" != section.service) {
                return FilterCategory.SOCIAL_SOURCES
            } else if (section.isProfile) {
                return FilterCategory.PROFILES
            } else {
                return FilterCategory.MAGAZINES
            }
        }
    }
}
