/*
 * Shows the user's home favorites in a bottom sheet where rows can be dragged into a new order,
 * removed, hidden, unhidden or deleted. The init block loads favorites and opt-outs, and also
 * listens for later update events. Both paths rebuild one shared `items` list through
 * bindSections, and the inner adapter renders that list. Drag moves change `items` in place and
 * then persist the new order through Favorites.moveFavorite2. Row buttons start removal, hide or
 * delete flows that rebind the list when they finish. show() must run before any row action that
 * dismisses the sheet.
 */
package flipboard.gui.board

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.boards.BoardActions
import app.boards.FavoritesReorderItemView
import app.boards.recordMagazineEdit
import app.rx.LoggingDisposableObserver
import app.rx.bindUntilDestroy
import app.rx.bindView
import app.util2.StringFormatter
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import com.google.android.material.bottomsheet.BottomSheetDialog
import ads.activity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.io.Favorites
import flipboard.io.FavoritesAndOptOuts
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import dialogs.ActionSheetDialog
import dialogs.DialogListener
import dialogs.ProgressDialog
import touch.ItemTouchCallback
import usage.UsageEventFactory

/**
 * If a dismissListener is given, the sheet works in a reduced mode: rows can't be dragged, title
 * icons and personalize buttons are hidden, and a successful delete or remove calls the listener
 * and closes the sheet.
 */
class FavoritesReorderSheet(private val activity: FlipboardActivity, private val navMethod: UsageEvent.MethodEventData, private val dismissListener: (() -> Unit)? = null) {
    /**
     * Inflated once with no parent and reused as the dialog content, so all bindView subscriptions
     * follow this view's lifetime.
     */
    private val view = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countView = view.requireViewById<TextView>(R.id.favorites_reorder_count)
    private val recyclerView = view.requireViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)
    /**
     * Adapter rows in display order: cover stories first, then favorites, then an optional hidden
     * header followed by opted-out sections.
     */
    private val items = mutableListOf<MenuItem2>()
    private val adapter = FavoritesReorderAdapter()
    /**
     * Set by any finished drag or any remove-button tap, and read at dismiss to report success as
     * 1 or 0.
     */
    private var reordered = false
    /**
     * Assigned only in show(); personalize and delete callbacks read it, so it must be set before
     * they fire or the lateinit access throws.
     */
    private lateinit var dialog: Dialog
    /**
     * Remote ids of hidden sections that have already reported a view event, so each one reports
     * only once per sheet even though rows rebind on scroll.
     */
    private val hiddenSectionKeys = mutableSetOf<String>()
    private val hasDismissListener = dismissListener != null
    private val itemTouchHelper: ItemTouchHelper

    init {
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        // Update events are handled by the same bindSections as the first load, so the list
        // rebuilds whenever favorites change elsewhere.
        Favorites.eventBus.events()
                .bindView(view)
                .observeOnComputation()
                .doOnNext {
                    if (it is Favorites.FavoritesEvent.Updated) {
                        bindSections(it.favoritesAndOptOuts.favorites, it.favoritesAndOptOuts.optOuts)
                    }
                }
                .subscribe(LoggingDisposableObserver())

        // Initial load, run on the IO scheduler; a failure is only printed, which leaves the list
        // empty.
        Favorites.loadFavoritesAndOptOuts()
                .subscribeOnIo()
                .observeOnComputation()
                .subscribe(object : LoggingDisposableObserver<FavoritesAndOptOuts>() {
                    override fun onNext(favoritesAndOptOuts: FavoritesAndOptOuts) {
                        bindSections(favoritesAndOptOuts.favorites, favoritesAndOptOuts.optOuts)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }
                })

        // The helper starts drags from the handle's touch listener in SectionItemHolder, and the
        // adapter's canDragViewHolder decides which rows may move.
        val itemTouchCallback = ItemTouchCallback(adapter, layoutManager, false)
        itemTouchHelper = ItemTouchHelper(itemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Reports success as 1 only if the user reordered or tapped a remove button during this
     * session of the sheet.
     */
    private fun trackDismiss(it: DialogInterface) {
        val event = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.success, if (reordered) 1 else 0)
        event.set(UsageEvent.CommonEventData.target_id, navMethod)
        event.submit()
    }

    /**
     * Builds a new BottomSheetDialog on each call around the same `view`, and logs the sheet's
     * entry as a separate event.
     */
    fun show() {
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(view)
        dialog.setOnDismissListener { trackDismiss(it) }
        this.dialog = dialog
        dialog.show()

        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_sheet)
        event.submit()
    }

    /**
     * Replaces the whole list, so rows inserted by drag and never saved are lost on the next
     * update event.
     */
    private fun bindSections(favorites: List<Section>, optOuts: List<Section>) {
        items.clear()
        val coverStories = FlipboardManager.instance.currentUser.coverStories
        // Cover stories is always the first row and always counts as a favorite.
        items.add(MenuItem2.FavoriteSectionItem(coverStories, true))
        items.addAll(favorites.map { MenuItem2.FavoriteSectionItem(it, true) })
        // The header row appears only if at least one section is hidden, so an empty opt-out list
        // gives no header.
        if (optOuts.isNotEmpty()) {
            items.add(MenuItem2.TitleItem(R.string.hidden_item_text_hidden))
            items.addAll(optOuts.map { MenuItem2.FavoriteSectionItem(it, false) })
        }
        adapter.notifyDataSetChanged()
        // The count excludes dynamic feeds. For example, 5 favorites with 1 dynamic and a config
        // limit of 10 are formatted as 4 and 10.
        countView.text = StringFormatter.format(
                activity.getString(R.string.x_of_y),
                favorites.count { !it.feedInfo.dynamicFeed },
                ConfigSettingsLoader.getConfig().maxFavoritesCount)
    }

    /**
     * Gives view type 1 to the header and view types 2 or 3 to favorite or hidden rows; both
     * section types share SectionItemHolder.
     */
    private inner class FavoritesReorderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchCallback.Adapter {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // Binds only when the holder kind matches the item kind, so a mismatch leaves the row
            // untouched.
            if (holder is SectionItemHolder && item is MenuItem2.FavoriteSectionItem) {
                holder.bind(item.section, item.isFavorite)
            } else if (holder is HiddenHeaderHolder && item is MenuItem2.TitleItem) {
                holder.titleView.setText(item.titleRes)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) {
                HiddenHeaderHolder(parent)
            } else {
                SectionItemHolder(parent)
            }
        }

        /**
         * Only rows whose last bind marked them reorderable can be dragged; headers never can.
         */
        override fun canDragViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
            return viewHolder is SectionItemHolder && viewHolder.isReorderable
        }

        /**
         * Swipe does nothing here, since the callback is built with the flag passed as false.
         */
        override fun onSwiped(position: Int) {}

        /**
         * Called during a drag for each step over a neighbor; it moves the item in `items` to keep
         * it in step with the adapter.
         */
        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val fromIndex = draggedViewHolder.adapterPosition
            val toIndex = targetViewHolder.adapterPosition
            // Removing and then inserting at the target index moves one element. For example,
            // [A,B,C,D] moved from 1 to 3 becomes [A,C,D,B].
            val item = items.removeAt(fromIndex)
            items.add(toIndex, item)
            notifyItemMoved(fromIndex, toIndex)
        }

        /**
         * Runs once per finished drag and saves the result with a blocking progress dialog shown
         * until the save completes or fails.
         */
        override fun onDragFinished(fromIndex: Int, draggedViewHolder: RecyclerView.ViewHolder?, toIndex: Int, targetViewHolder: RecyclerView.ViewHolder?) {
            val spinner = ProgressDialog()
            spinner.message = R.string.reordering_process
            spinner.show(activity, "reordering")

            reordered = true
            // The saved order counts only non-dynamic, non-protected favorites, so adapter
            // positions are turned into indexes within this filtered list.
            val favorites = items.filterIsInstance<MenuItem2.FavoriteSectionItem>().filter { !it.section.feedInfo.dynamicFeed && !it.section.isProtected }
            // indexOf returns -1 for any row at those positions that isn't in the filtered list,
            // and that value is passed on unchanged.
            Favorites.moveFavorite2(favorites.indexOf(items[fromIndex]), favorites.indexOf(items[toIndex]))
                    .subscribeOnIo()
                    .observeOnComputation()
                    .doFinally {
                        // doFinally closes the spinner on success, error or disposal alike.
                        spinner.dismiss()
                    }
                    .bindUntilDestroy(activity)
                    .subscribe(ReorderErrorSubscriber())
        }

        internal inner class HiddenHeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.favorites_reorder_hidden_header, parent, false)) {
            val titleView = itemView as TextView
        }

        /**
         * Row view built in code; its height comes from a dimension resource while its width fills
         * the parent.
         */
        internal inner class SectionItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(FavoritesReorderItemView(parent.context)) {
            private val reorderItemView = itemView as FavoritesReorderItemView
            var isReorderable: Boolean
                private set

            init {
                itemView.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        itemView.context.resources.getDimensionPixelOffset(R.dimen.favorites_reorder_item_height)
                )
                isReorderable = true
            }

            /**
             * Sets visibility, images and click listeners on every bind, because holders are
             * recycled between sections.
             */
            fun bind(section: Section, isFavorite: Boolean) {
                val key = section.remoteId
                // The hidden-section event is sent only for opted-out rows not seen before in this
                // sheet.
                if (!isFavorite && !hiddenSectionKeys.contains(key)) {
                    hiddenSectionKeys.add(key)
                    val event = UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.display_item, section)
                    event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hidden_section_viewed)
                    event.submit()
                }

                // A row can be dragged only if it is a favorite that is neither protected nor
                // dynamic, and only when no dismiss listener was given.
                isReorderable = !section.isProtected && !section.feedInfo.dynamicFeed && isFavorite && !hasDismissListener
                reorderItemView.removeButton.visibility = if (section.isProtected) View.GONE else View.VISIBLE
                // A non-draggable handle is made INVISIBLE so it keeps its space for alignment, or
                // GONE in dismiss-listener mode.
                reorderItemView.reorderHandleView.visibility = if (isReorderable) View.VISIBLE else if (hasDismissListener) View.GONE else View.INVISIBLE
                // Icons and personalize buttons need a title icon on a non-default section, and
                // never show in dismiss-listener mode.
                val hasIcon = section.hasTitleIcon && !section.isDefaultSection && !hasDismissListener
                reorderItemView.titleIconView.visibility = if (hasIcon) View.VISIBLE else View.GONE
                reorderItemView.personalizeButton.visibility = if (hasIcon) View.VISIBLE else View.GONE
                if (isFavorite) {
                    reorderItemView.removeButton.setImageResource(R.drawable.dismiss)
                } else {
                    reorderItemView.removeButton.setImageResource(R.drawable.reorder_add)
                }
                reorderItemView.titleTextView.text = section.title
                // Falls back to the configured default magazine image when the section has no
                // header item or that item has no available image.
                val item = section.headerItem
                val image = item?.availableImage
                if (item != null && image != null) {
                    ImageManager.createRequestBuilder(activity)
                            .load(image)
                            .intoImageView(reorderItemView.itemImageView)
                } else {
                    ImageManager.createRequestBuilder(activity)
                            .withUrl(ConfigSettingsLoader.getConfig().defaultMagazineImageURLString)
                            .intoImageView(reorderItemView.itemImageView)
                }

                val personalizeButton = reorderItemView.personalizeButton
                personalizeButton.setOnClickListener {
                    // Closes the sheet before opening the customize screen.
                    dialog.dismiss()
                    BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.personalize, "edit_home")
                }

                val removeButton = reorderItemView.removeButton
                // The tap counts as an edit whatever follows. Favorites branch by type: dynamic,
                // deletable non-default, or otherwise. Hidden rows act only when dynamic.
                removeButton.setOnClickListener {
                    reordered = true
                    if (isFavorite) {
                        // Dynamic favorites are hidden permanently through an overflow menu
                        // instead of being removed.
                        if (section.feedInfo.dynamicFeed) {
                            val event = UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter, section)
                            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_alert)
                            event.submit()

                            OverflowMenu(activity, it).apply {
                                addItem(R.string.hide_permanently) {
                                    activity.createProgressBuilder().show()
                                    // The opt-out subscription is bound to the sheet's view, while
                                    // the progress dialog belongs to the activity and closes in
                                    // doFinally.
                                    Favorites.optOutCarousel(section).observeOnComputation()
                                            .bindView(this@FavoritesReorderSheet.view)
                                            .doFinally { activity.dismissProgressDialog() }
                                            .subscribe(LoggingDisposableObserver())

                                    val confirmEvent = UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section)
                                    confirmEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_confirm)
                                    confirmEvent.submit()
                                }
                            }.show()
                        } else if (section.canDelete && !section.isDefaultSection) {
                            // Show overflow menu
                            OverflowMenu(activity, it).apply {
                                // Removing from home goes through the same confirmation sheet used
                                // for non-deletable favorites.
                                addTitledItem(activity.getString(R.string.action_sheet_remove_from_home)) {
                                    showActionSheet(section)
                                }
                                // After a confirmed delete, the callback rebinds with the lists it
                                // is given and, in dismiss-listener mode, notifies and closes.
                                addTitledItem(activity.getString(R.string.action_sheet_delete_section)) {
                                    BoardActions.confirmDeleteSection(section, activity, section.boardId, navMethod, "edit_home") { favs, optouts ->
                                        bindSections(favs, optouts)
                                        if (hasDismissListener) {
                                            dismissListener?.invoke()
                                            this@FavoritesReorderSheet.dialog.dismiss()
                                        }
                                    }
                                }
                            }.show()
                        } else {
                            // Favorites that are not dynamic and can't be deleted, or that are
                            // default sections, go straight to the remove confirmation.
                            showActionSheet(section)
                        }
                    } else {
                        // Hidden non-dynamic rows do nothing here beyond setting `reordered`.
                        if (section.feedInfo.dynamicFeed) {
                            val event = UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section)
                            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_unhide)
                            event.submit()

                            activity.createProgressBuilder().show()
                            // Unhides the dynamic section; the resulting update event is expected
                            // to move it back among the favorites.
                            Favorites.removeOptOutCarouselFavorite(section).observeOnComputation()
                                    .bindView(view)
                                    .doFinally { activity.dismissProgressDialog() }
                                    .subscribe(LoggingDisposableObserver())
                        }
                    }
                }

                val reorderHandleView = reorderItemView.reorderHandleView
                // Starts the drag on finger-down on the handle, so no long press is needed.
                reorderHandleView.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(this)
                    }
                    // Returning false leaves the touch event unconsumed.
                    false
                }
            }

            /**
             * Asks for confirmation before removing; the work runs in
             * RemoveConfirmListener.onConfirm.
             */
            fun showActionSheet(section: Section) {
                val removeDialog = ActionSheetDialog().apply {
                    title = itemView.activity().resources.getString(R.string.action_sheet_remove_from_home)
                    primaryButton = R.string.remove_button
                    cancelButton = R.string.cancel_button
                    listener = RemoveConfirmListener(section)
                }
                removeDialog.show(itemView.activity(), "remove_from_home")
            }

            internal inner class RemoveConfirmListener(val section: Section) : DialogListener() {
                /**
                 * Records the edit with 1 after a successful removal or 0 on error, and rebinds
                 * from the lists returned by the removal.
                 */
                override fun onConfirm(dialog: DialogFragment) {
                    Favorites.removeFavorite(section, "carousel")
                            .subscribeOnIo()
                            .observeOnComputation()
                            .bindUntilDestroy(itemView.activity())
                            .doOnNext { (favorites, optOuts) ->
                                recordMagazineEdit(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 1)
                                bindSections(favorites, optOuts)
                                // In dismiss-listener mode a single removal ends the session: the
                                // listener runs and then the sheet closes.
                                if (hasDismissListener) {
                                    dismissListener?.invoke()
                                    this@FavoritesReorderSheet.dialog.dismiss()
                                }
                            }
                            .doOnError {
                                recordMagazineEdit(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 0)
                            }
                            .subscribe(LoggingDisposableObserver())
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Same mapping as onCreateViewHolder expects: 1 means header, any other value means a
         * section row.
         */
        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            return when (item) {
                is MenuItem2.TitleItem -> 1
                is MenuItem2.FavoriteSectionItem -> if (item.isFavorite) 2 else 3
            }
        }

        /**
         * Handles a failed reorder save by printing the error and showing a retry-later sheet; the
         * local order in `items` stays as it was dragged.
         */
        private inner class ReorderErrorSubscriber : LoggingDisposableObserver<FavoritesAndOptOuts>() {
            override fun onError(e: Throwable) {
                e.printStackTrace()
                val actionSheetDialog = ActionSheetDialog()
                actionSheetDialog.titleRes = R.string.compose_upload_failed_title
                actionSheetDialog.message = R.string.please_try_again_later
                actionSheetDialog.show(activity, "error")
            }
        }
    }
}
