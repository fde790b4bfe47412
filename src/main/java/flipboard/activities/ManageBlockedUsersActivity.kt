/*
 * Shows the user's blocked accounts, fetched from the API, as a list of toggleable rows, and
 * unblocks the ones the user switched off when the screen finishes. onCreate shows a progress
 * dialog, requests the block list and hands the items to BlockedUsersAdapter as BlockedUserItem
 * rows that start checked. The adapter reports whether its list is empty so the empty-state view
 * can be shown. Tapping a row's button flips that item's checked flag in place. onPause, only
 * while finishing, collects the unchecked rows' user IDs and sends them in one unblock request.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import app.rx.LoggingDisposableObserver
import app.rx.bindUntilDestroy
import ads.replaceCharWithDrawable
import messages.AppLogger
import app.util2.getDrawableCompat
import app.util2.observeOnComputation
import app.util2.resolveAttrData
import app.util2.subscribeOnIo

/**
 * The activity allows the user to manage their list of blocked users.
 * When it finishes, the users that were unchecked are unblocked.
 */
class ManageBlockedUsersActivity : FlipboardActivity() {

    /**
     * Assigned in onCreate. unblockUnchecked reads its currentList, which holds the same item
     * objects whose flags the rows toggle.
     */
    private lateinit var blockAdapter: BlockedUsersAdapter

    override fun getScreenName(): String = "manage_blocked_users"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_blocked_users)
        (getToolbar() as flipboard.gui.actionbar.FLToolbar).title = getText(R.string.blocked_people)

        // Hidden until the adapter reports a list, so it does not flash while the request is still
        // loading.
        val emptyLabel = setupEmptyView()
        emptyLabel.visibility = View.GONE
        createProgressBuilder().show()
        // The callback receives currentList.isEmpty() after each submitted list. A loaded block
        // list with zero items makes the empty view visible.
        blockAdapter = BlockedUsersAdapter { isEmpty -> emptyLabel.visibility = if (isEmpty) View.VISIBLE else View.GONE }
        requireViewById<RecyclerView>(R.id.blocked_list).adapter = blockAdapter

        // Rows are only updated from doOnNext, after the block list has loaded; the progress dialog
        // is dismissed there or when the load fails.
        FlipboardManager.instance.apiClient.api
            .blocks("flipboard")
            .bindUntilDestroy(this)
            .subscribeOnIo()
            .observeOnComputation()
            .doOnNext {
                // Every link starts checked, so a user stays blocked unless their row is toggled.
                blockAdapter.submitList(it.items.map { link -> BlockedUserItem(link) })
                dismissProgressDialog()
            }
            .doOnError { dismissProgressDialog() }
            .subscribe(LoggingDisposableObserver())
    }

    override fun onPause() {
        super.onPause()
        // A pause that does not end the activity, such as switching apps, sends nothing.
        if (isFinishing) {
            unblockUnchecked()
        }
    }

    /**
     * A row toggled once is unchecked and its user ID is included. A row toggled twice is checked
     * again and is left out.
     */
    private fun unblockUnchecked() {
        val userIds = blockAdapter.currentList
            .filter { !it.checked }
            .map { it.link.userID }

        // No request is sent when every row is still checked or the list is empty. The request is
        // not bound to the screen, which is destroyed right after, so the unblock still completes.
        if (userIds.isNotEmpty()) {
            FlipboardManager.instance.apiClient.api
                .unblock(userIds, "flipboard")
                .subscribeOnIo()
                .observeOnComputation()
                .doOnError {
                    // Only failures show a message, using the upload-failed title string. Success
                    // needs no UI.
                    AppLogger.showError(this, R.string.compose_upload_failed_title)
                }
                .subscribe(LoggingDisposableObserver())
        }
    }

    private fun setupEmptyView(): View {
        requireViewById<TextView>(R.id.mute_list_empty_title).setText(R.string.block_list_empty_title)
        val message = requireViewById<TextView>(R.id.mute_list_empty_message)
        message.replaceCharWithDrawable(
            getString(R.string.block_list_empty_message),
            AppLogger.tintDrawable(getDrawableCompat(R.drawable.ic_more_vert), this@ManageBlockedUsersActivity.resolveAttrData(R.attr.textPrimary)),
            '\u22ee'
        )

        requireViewById<View>(R.id.mute_list_empty_info).setOnClickListener {
            showEmptyTooltip(it)
        }
        return requireViewById(R.id.mute_list_empty_root)
    }

    /**
     * The popover is anchored to the tapped info view and closes on an outside touch.
     */
    private fun showEmptyTooltip(view: View) {
        PopoverWindow(
            this,
            view,
            PopoverWindow.Orientation.VERTICAL,
            hintText = R.string.block_list_empty_tooltip,
            useHintStyle = false
        ).apply {
            isOutsideTouchable = true
            show()
        }
    }

    /**
     * The selected state is the inverse of checked. A still-blocked row is unselected and offers
     * unblock; an unchecked row is selected and offers to block again.
     */
    private fun BlockedUserViewHolder.updateButton(checked: Boolean) {
        toggleButton.isSelected = !checked
        if (checked) {
            toggleButton.setText(R.string.block_list_unblock_button)
        } else {
            toggleButton.setText(R.string.block_user_confirm_button)
        }
    }

    /**
     * The checked flag lives on the item itself, so a toggle survives rebinding and is still there
     * when the screen finishes.
     */
    private inner class BlockedUserItem(
        val link: FeedSectionLink,
        var checked: Boolean = true
    )

    private inner class BlockedUserViewHolder internal constructor(root: View) : RecyclerView.ViewHolder(root) {
        internal val nameView: TextView = root.requireViewById(R.id.mute_list_item_name)
        internal val toggleButton: Button = root.requireViewById(R.id.mute_list_item_mute)
    }

    private inner class BlockedUsersAdapter internal constructor(
        private val onListUpdated: (Boolean) -> Unit
    ) : ListAdapter<BlockedUserItem, BlockedUserViewHolder>(object : DiffUtil.ItemCallback<BlockedUserItem>() {
        /**
         * Rows are matched by link equality, and only the checked flag counts as changed content.
         */
        override fun areItemsTheSame(oldItem: BlockedUserItem, newItem: BlockedUserItem): Boolean = oldItem.link == newItem.link
        override fun areContentsTheSame(oldItem: BlockedUserItem, newItem: BlockedUserItem): Boolean = oldItem.checked == newItem.checked
    }) {

        // Updates the bound holder directly; the adapter is not notified of the change.
        private fun toggleBlocked(item: BlockedUserItem, holder: BlockedUserViewHolder, v: View) {
            item.checked = !item.checked
            holder.updateButton(item.checked)
        }

        override fun onCurrentListChanged(previousList: MutableList<BlockedUserItem>, currentList: MutableList<BlockedUserItem>) {
            super.onCurrentListChanged(previousList, currentList)

            // Runs after each list is applied, including the first list that arrives from the
            // load.
            onListUpdated(currentList.isEmpty())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockedUserViewHolder =
            BlockedUserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.mute_list_row, parent, false))

        override fun onBindViewHolder(holder: BlockedUserViewHolder, position: Int) {
            val item = getItem(position)
            holder.nameView.text = item.link.title
            holder.updateButton(item.checked)

            // The listener is replaced on every bind, so a recycled holder toggles the item it
            // currently shows.
            holder.toggleButton.setOnClickListener {
                toggleBlocked(item, holder, it)
            }
        }
    }
}
