/*
 * Drives a profile-page grid RecyclerView that shows magazine tiles, section headers, a promo row
 * and board tiles. Callers fill the shared items list through setMagazines or setProfileMagazines,
 * which rebuild it and notify the inner adapter, and the adapter reads the same list by position
 * to pick view types, span widths and bindings. While the view is attached, section removed and
 * updated events from SocialService edit that list in place, and each update first re-fetches the
 * board's info. When reordering is enabled, a drag moves items locally and then sends the new
 * order to the server. Tile taps go to an ItemActionListener, and each tile's options button opens
 * an overflow menu built from the tile's kind and its ownership.
 */
package app.toc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import ads.IntentFactory
import ads.activityOf
import app.boards.BoardActions
import app.boards.showMagazineSettingsMenu
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import app.util2.StringFormatter
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import settings.FeatureFlagsSettingsFragment
import flipboard.core.R
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.OverflowMenu
import flipboard.gui.bindItemView
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRemovedEvent
import flipboard.service.SectionSession
import flipboard.service.SectionUpdatedEvent
import flipboard.service.SocialService
import flipboard.toolbox.usage.UsageEvent
import dragdrop.GridDragCallback

/**
 * Controller for the Profile grid page.
 */
class MagazineGridController(
        private val magazineRecyclerView: RecyclerView,
        canReorderItems: Boolean,
        private val hasActionMenu: Boolean,
        private val onBoardRemovedListener: ((Int) -> Unit)?
) {
    /**
     * The single backing list shared by the adapter, the event handlers, the drag callbacks and
     * the menu actions, so an index into it is an adapter position.
     */
    private val items = ArrayList<MagazineGridItem>()

    private val activity = magazineRecyclerView.activityOf()

    /**
     * On tablets the grid width comes from a fixed profile dimension instead of the full display
     * width.
     */
    private val screenWidth = if (FlipboardManager.instance.isTablet)
        activity.resources.getDimensionPixelSize(R.dimen.profile_width)
            else activity.resources.displayMetrics.widthPixels

    /**
     * Integer division drops the remainder, so a 1080 px width with a 300 px minimum tile width
     * gives 3 columns.
     */
    private val columnCount = screenWidth / activity.resources.getDimensionPixelSize(R.dimen.tile_min_width)

    private val adapter = GridAdapter()

    /**
     * Set by the two fill methods; it gates dragging and menu moves, and it is passed to every
     * tile bind.
     */
    private var isOwnProfile = false

    private var itemActionListener: ItemActionListener? = null

    /**
     * Assigned only on the non-smart-magazine board branch of setProfileMagazines, then lowered by
     * removals and reported to onBoardRemovedListener.
     */
    private var boardCount = 0

    init {
        val layoutManager = GridLayoutManager(activity, columnCount, RecyclerView.VERTICAL, false)
        magazineRecyclerView.layoutManager = layoutManager
        magazineRecyclerView.addItemDecoration(GridSpacingItemDecoration(magazineRecyclerView.context, columnCount))
        magazineRecyclerView.adapter = adapter
        // Header and promo rows fill a whole row, and every other row takes one cell, so with 3
        // columns a header uses all 3 spans.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (adapter.getItemViewType(position)) {
                    MagazineGridItem.VIEW_TYPE_HEADER, MagazineGridItem.VIEW_TYPE_PROMO -> {
                        columnCount
                    }
                    else -> {
                        1
                    }
                }
            }
        }

        // A new subscription is made on each attach and is tied to magazineRecyclerView through
        // bindView; the detach callback itself does nothing.
        magazineRecyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The filter and cast narrow the stream to SectionSession values so the when below
                // can match the removed and updated subtypes, and any other subtype passes through
                // with no effect.
                SocialService.scopeEvents.events().filter {
                    it is SectionSession
                }.map {
                    it as SectionSession
                }.bindView(magazineRecyclerView)
                        .observeOnComputation()
                        .doOnNext { event ->
                            when (event) {
                                is SectionRemovedEvent -> {
                                    removeSectionItem(event.section)
                                }
                                is SectionUpdatedEvent -> {
                                    replaceSectionItem(event.section)
                                }
                            }
                        }.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                // no-op
            }

        })

        // The helper is attached only when reordering is allowed, and canDrag still decides for
        // each drag whether that row may move.
        if (canReorderItems) {
            val touchHelper = ItemTouchHelper(GridDragCallback(adapter, layoutManager, true))
            touchHelper.attachToRecyclerView(magazineRecyclerView)
        }
    }

    /**
     * Only the first board tile whose remote id matches is removed; a null section or id, or no
     * match, leaves the list and boardCount untouched. The count never goes below zero, so a
     * removal when it is 0 reports 0.
     */
    private fun removeSectionItem(section: Section?) {
        section?.remoteId?.also { remoteId ->
            items.firstOrNull { (it is MagazineGridItem.BoardTile) && it.tocSection.remoteid == remoteId }?.also { item ->
                items.remove(item)
                adapter.notifyDataSetChanged()
                boardCount = (boardCount - 1).coerceAtLeast(0)
                onBoardRemovedListener?.invoke(boardCount)
            }
        }
    }

    private fun replaceSectionItem(section: Section) {
        // The fresh board is taken with first(), which throws when results is empty, and in that
        // case nothing is replaced.
        FlipboardManager.instance.apiClient.service.getBoardInfo(section.boardId).subscribeOnIo()
                .observeOnComputation()
                .doOnNext { boardInfoResponse ->
            val updatedBoard = boardInfoResponse.results.first()
            // The tile is looked up when the response arrives, so a tile removed in the meantime
            // is simply not replaced; otherwise a new BoardTile takes the same index.
            items.firstOrNull { (it is MagazineGridItem.BoardTile) && it.tocSection.remoteid == section.remoteId }?.also { existingItem ->
                items[items.indexOf(existingItem)] = MagazineGridItem.BoardTile(updatedBoard)
                adapter.notifyDataSetChanged()
            }
        }
                .subscribe(LoggingDisposableObserver())
    }

    /**
     * Exposes items to the RecyclerView and also implements the drag contract that
     * GridDragCallback calls during a drag.
     */
    private inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), GridDragCallback.DragAdapter {

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = items[position].type

        /**
         * Magazine and board tiles share MagazineViewHolder; only header and promo rows get their
         * own holders.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                MagazineGridItem.VIEW_TYPE_HEADER -> HeaderViewHolder(viewGroup)
                MagazineGridItem.VIEW_TYPE_PROMO -> ButtonViewHolder(viewGroup)
                else -> {
                    MagazineViewHolder(viewGroup)
                }
            }
        }

        /**
         * Promo rows have nothing to bind per position, because their click is wired once in
         * ButtonViewHolder's init.
         */
        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            if (viewHolder is MagazineViewHolder) {
                viewHolder.bind(items[position], position)
            } else if (viewHolder is HeaderViewHolder) {
                viewHolder.bind(items[position] as MagazineGridItem.HeaderItem)
            }
        }

        /**
         * Only magazine tiles written by the current user on their own profile can be dragged;
         * boards and headers never move.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            return isMovableMagazine(items[viewHolder.adapterPosition])
        }

        /**
         * The list is reordered on every hover step so it stays in line with what is on screen,
         * and the server hears nothing until onDrop.
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val draggedPosition = draggedViewHolder.adapterPosition
            val hoverOverPosition = hoverOverViewHolder.adapterPosition

            val movedItem = items.removeAt(draggedPosition)
            items.add(hoverOverPosition, movedItem)
            notifyItemMoved(draggedPosition, hoverOverPosition)
        }

        override fun onDragCleared(position: Int) {
            // no-op
        }

        /**
         * By this point the hover moves have already reordered items, so the dragged magazine sits
         * at its new place and the item just before dropPosition is the one it should follow. For
         * example, a drop at position 2 sends item 1's magazineTarget, and a drop at 0 sends null.
         * Once the move completes, the user's magazines are fetched again.
         */
        override fun onDrop(fromPosition: Int,
                            draggedItemViewHolder: RecyclerView.ViewHolder,
                            dropPosition: Int,
                            dropPositionViewHolder: RecyclerView.ViewHolder) {
            val draggedMagazine = (items[draggedItemViewHolder.adapterPosition] as MagazineGridItem.MagazineTile).magazine
            val beforeMag = if (dropPosition == 0) {
                null
            } else {
                (items[dropPosition - 1] as MagazineGridItem.MagazineTile).magazine.magazineTarget
            }
            FlipboardManager.instance.apiClient.service.moveMagazine(draggedMagazine.magazineTarget, beforeMag)
                    .doOnComplete {
                        refreshSections()
                    }.subscribeOnIo().subscribe(LoggingDisposableObserver())
        }

        private fun refreshSections() {
            FlipboardManager.instance.currentUser.fetchMagazines()
        }

        /**
         * Inflates the header layout and shows the item's title in it.
         */
        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_grid_header, parent, false)) {

            private val headerTextView: TextView by bindItemView(R.id.magazine_grid_header_text)

            fun bind(headerRow: MagazineGridItem.HeaderItem) {
                headerTextView.text = headerRow.title
            }
        }

        /**
         * The row's only behaviour is its button, which calls openGalleNex.
         */
        private inner class ButtonViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.custom_feed_info_item, parent, false)) {
            private val button: TextView by bindItemView(R.id.custom_feed_info_item_button)
            init {
                button.setOnClickListener {
                    openGalleNex()
                }
            }
        }

        /**
         * Wraps a MagazineTileView to do some housekeeping on bind.
         */
        private inner class MagazineViewHolder(parent: ViewGroup)
            : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {

            /**
             * Holders are reused, so bind stores the current item and position, and the listeners
             * set once in init always act on the latest bound values.
             */
            private val tile = itemView as MagazineTileView
            private val actionMenu: View by bindItemView(R.id.magazine_tile_options)
            private lateinit var magazineGridItem: MagazineGridItem
            private var position = 0

            init {
                tile.setOnClickListener { notifyItemListener(magazineGridItem) }
                actionMenu.setOnClickListener {
                    showItemMenu(magazineGridItem, position, actionMenu)
                }
            }

            fun bind(magazineGridItem: MagazineGridItem, position: Int) {
                this.magazineGridItem = magazineGridItem
                this.position = position
                // Placeholder colours cycle by position, so with 4 colours position 5 gets colour
                // index 1.
                val placeholders = TocSectionActions.placeholderColors
                val currentItemColor = placeholders[position % placeholders.size]
                tile.bindGridItem(magazineGridItem, isOwnProfile, hasActionMenu, currentItemColor)
            }
        }
    }

    /**
     * Movable only when all three hold: the page is the user's own profile, the item is a magazine
     * tile, and its author uid equals the current user's uid.
     */
    private fun isMovableMagazine(item: MagazineGridItem): Boolean {
        return isOwnProfile &&
                (item is MagazineGridItem.MagazineTile) && item.magazine.author.userid == FlipboardManager.instance.currentUser.uid
    }

    private fun showItemMenu(item: MagazineGridItem, position: Int, view: View) {
        val menu = OverflowMenu(activity, view)
        if (item is MagazineGridItem.MagazineTile) {
            val mag = item.magazine
            // Move-to-top is offered only for movable tiles that are not already first.
            if (isMovableMagazine(item) && items.indexOf(item) > 0) {
                menu.addItem(R.string.action_sheet_move_to_top) {
                    // The index is looked up again on click, because the list may have changed
                    // after the menu was built. The list and the screen are updated before the
                    // server call, which is not waited on.
                    val from = items.indexOf(item)
                    items.add(0, items.removeAt(from))
                    adapter.notifyItemMoved(from, 0)
                    FlipboardManager.instance.apiClient.service
                            .moveMagazine(mag.magazineTarget, null)
                            .subscribeOnIo()
                            .subscribe(LoggingDisposableObserver())
                }
            }
            // Every magazine tile gets a section from the current user, which is created if none
            // exists yet, so the shared actions below have one to act on.
            val section = FlipboardManager.instance.currentUser.getOrCreateSection(mag.remoteid,
                    mag.title, null, mag.service, mag.imageURL, false)

            // Only the author gets the section refreshed and saved, and only the author gets the
            // edit entry titled with the magazine name.
            if (FlipboardManager.instance.currentUser.uid == mag.author.userid) {
                FeedRefresher.refreshSection(section, wasAutoRefresh = true, isNgl = false)
                FlipboardManager.instance.currentUser.saveSection(section)
                val title = StringFormatter.format(activity.getString(R.string.action_sheet_edit_section_format), mag.title)
                menu.addTitledItem(title) {
                    showMagazineSettingsMenu(activity, section, mag, UsageEvent.MethodEventData.overflow_menu, "profile")
                }
            }

            TocSectionActions.showActions(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
        } else if (item is MagazineGridItem.BoardTile) {
            val tocSection = item.tocSection
            // Board tiles without a boardId add no entries, but the menu is still shown.
            if (tocSection.boardId != null) {
                // An existing user section is preferred; otherwise one is built from tocSection,
                // and the apply block sets tocSection's feedType to board.
                val section = FlipboardManager.instance.currentUser.findSection(tocSection.remoteid) ?: Section(tocSection).apply { tocSection.feedType = "board" }
                // Boards without a root topic get an edit entry that opens the board actions menu,
                // and boards with one get a personalize entry instead.
                if (tocSection.rootTopic == null) {
                    val title = StringFormatter.format(activity.getString(R.string.action_sheet_edit_section_format), tocSection.title)
                    menu.addTitledItem(title) {
                        BoardActions.showSectionActionsMenu(activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
                    }
                } else {
                    menu.addItem(R.string.magazine_menu_personalize) {
                        BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
                    }
                }
                TocSectionActions.showActions(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
            }
        }
        menu.show()
    }

    /**
     * Only magazine and board taps reach the listener, and nothing happens when no listener is
     * set.
     */
    private fun notifyItemListener(item: MagazineGridItem) {
        itemActionListener?.let {
            if (item is MagazineGridItem.MagazineTile || item is MagazineGridItem.BoardTile) {
                it.onItemSelected(item)
            }
        }
    }

    private fun openGalleNex() {
        IntentFactory.openGalleNex(activity, true, "profile")
    }

    /**
     * Scrolls to the first magazine or board tile whose remote id matches, and does nothing when
     * none does.
     */
    fun scrollToRemoteId(remoteId: String) {
        for (i in items.indices) {
            val item = items[i]
            if ((item is MagazineGridItem.MagazineTile && item.magazine.remoteid == remoteId) ||
                    (item is MagazineGridItem.BoardTile && item.tocSection.remoteid == remoteId)) {
                magazineRecyclerView.scrollToPosition(i)
                break
            }
        }
    }

    fun scrollToTop() {
        magazineRecyclerView.scrollToPosition(0)
    }

    /**
     * Plain mode: not own profile, magazine tiles only, no headers or boards, and a null list
     * empties the grid. boardCount is left as it was.
     */
    fun setMagazines(magazines: List<Magazine>?) {
        isOwnProfile = false
        items.clear()
        if (magazines != null) {
            for (magazine in magazines) {
                items.add(MagazineGridItem.MagazineTile(magazine))
            }
        }
        adapter.notifyDataSetChanged()
    }

    fun setItemActionListener(listener: ItemActionListener?) {
        itemActionListener = listener
    }

    /**
     * Builds the rows in this order: own magazines, then contributor magazines, then boards. A
     * header is added only when rows already come before it, so an empty own list with 2
     * contributor magazines yields just 2 tiles and no header.
     */
    fun setProfileMagazines(magazineList: List<Magazine>, contributorMagazineList: List<Magazine>, boardList: MutableList<TocSection>) {
        isOwnProfile = true
        items.clear()
        for (magazine in magazineList) {
            items.add(MagazineGridItem.MagazineTile(magazine))
        }

        // separator
        if (contributorMagazineList.isNotEmpty()) {
            if (items.size > 0) {
                val title = activity.getString(R.string.contributor_magazines_title)
                items.add(MagazineGridItem.HeaderItem(title))
            }
            for (magazineTile in contributorMagazineList) {
                items.add(MagazineGridItem.MagazineTile(magazineTile))
            }
        }

        //boards- end of the list
        if (boardList.isNotEmpty()) {
            // With smart magazines on, a single promo row replaces all board tiles and boardCount
            // keeps its previous value.
            if (FeatureFlagsSettingsFragment.isSmartMagazinesEnabled()) {
                if (items.size > 0) {
                    val title = activity.getString(R.string.smart_magazines_title)
                    items.add(MagazineGridItem.HeaderItem(title))
                }
                items.add(MagazineGridItem.PromoTile())
            } else {
                boardCount = boardList.size
                if (items.size > 0) {
                    val title = activity.getString(R.string.smart_magazines_title)
                    items.add(MagazineGridItem.HeaderItem(title))
                }
                for (section in boardList) {
                    items.add(MagazineGridItem.BoardTile(section))
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Receives taps on magazine and board tiles; header and promo rows never reach it.
     */
    interface ItemActionListener {
        fun onItemSelected(item: MagazineGridItem)
    }
}
