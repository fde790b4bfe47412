/*
 * Lists the current user's muted source domains and authors, taken from the local user state, and
 * lets each entry be toggled between muted and unmuted. onCreate reads UserState.State once.
 * MuteAdapter's init copies the domains and authors into its own two lists and submits them as one
 * list, domains first. Button taps flip the muted flag on those shared item objects.
 * saveMuteChanges runs from onPause only when the activity is finishing. It reads mutedAuthors and
 * mutedDomains, makes at most one unmute call for each kind, then sets RESULT_OK.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.service.FlipboardManager
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.model.UserState
import ads.replaceCharWithDrawable
import messages.AppLogger
import app.util2.getDrawableCompat
import app.util2.resolveAttrData

/**
 * The activity shows a user a list of muted authors and source domains. It allows you to toggle between
 * muted and unmuted state for each. When it finishes, the entries that were unmuted are removed
 * from the user's mute lists.
 */
class MuteActivity : FlipboardActivity() {

    private lateinit var state: UserState.State
    private lateinit var muteAdapter: MuteAdapter

    override fun getScreenName(): String = "mute"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the activity is already finishing after super.onCreate, the rest of setup is skipped.
        if (isFinishing) {
            return
        }

        // This must be assigned before MuteAdapter is constructed, because the adapter's init
        // reads state.data.
        state = FlipboardManager.instance.currentUser.userState.state

        setContentView(R.layout.activity_mute)
        (getToolbar() as flipboard.gui.actionbar.FLToolbar).title = getText(R.string.settings_muted_authors_title)

        val emptyLabel = setupEmptyView()
        emptyLabel.visibility = View.GONE

        // The adapter's init submits its list right away, so the callback can reveal the empty
        // view during construction.
        muteAdapter = MuteAdapter(onListUpdated = { isEmpty -> emptyLabel.visibility = if (isEmpty) View.VISIBLE else View.GONE })
        requireViewById<RecyclerView>(R.id.mute_list).adapter = muteAdapter
    }

    override fun onPause() {
        super.onPause()
        // Only a finishing activity writes changes; an ordinary pause leaves the mute lists
        // untouched.
        if (isFinishing) {
            saveMuteChanges()
        }
    }

    /**
     * Each kind is sent only when non-empty. For example, if no authors were toggled and one
     * domain was, only unmuteSourceDomains is called, with that single name.
     */
    private fun saveMuteChanges() {
        muteAdapter.mutedAuthors
            .filter { !it.muted }
            .map { it.author }
            .takeIf { it.isNotEmpty() }
            ?.let { FlipboardManager.instance.currentUser.unmuteAuthors(it) }

        muteAdapter.mutedDomains
            .filter { !it.muted }
            .map { it.name }
            .takeIf { it.isNotEmpty() }
            ?.let { FlipboardManager.instance.currentUser.unmuteSourceDomains(it) }

        // RESULT_OK is set even when nothing was unmuted.
        setResult(Activity.RESULT_OK)
    }

    private fun setupEmptyView(): View {
        requireViewById<TextView>(R.id.mute_list_empty_title).setText(R.string.mute_list_empty_title)
        val message = requireViewById<TextView>(R.id.mute_list_empty_message)
        message.replaceCharWithDrawable(
            getString(R.string.mute_list_empty_message),
            AppLogger.tintDrawable(getDrawableCompat(R.drawable.ic_more_vert), this@MuteActivity.resolveAttrData(R.attr.textPrimary)),
            '\u22ee'
        )

        requireViewById<View>(R.id.mute_list_empty_info).setOnClickListener {
            showEmptyTooltip(it)
        }
        return requireViewById(R.id.mute_list_empty_root)
    }

    private fun showEmptyTooltip(view: View) {
        PopoverWindow(
            this,
            view,
            PopoverWindow.Orientation.VERTICAL,
            hintText = R.string.mute_list_empty_tooltip,
            useHintStyle = false
        ).apply {
            isOutsideTouchable = true
            show()
        }
    }

    /**
     * The selected state is the inverse of muted. A muted row offers unmute; an unmuted row is
     * selected and offers to hide again.
     */
    private fun MuteViewHolder.updateButton(muted: Boolean) {
        toggleButton.isSelected = !muted
        if (muted) {
            toggleButton.setText(R.string.unmute)
        } else {
            toggleButton.setText(R.string.hide_confirm_button)
        }
    }

    private inner class MuteAdapter internal constructor(
        private val onListUpdated: (Boolean) -> Unit
    ) : ListAdapter<MuteItem, MuteViewHolder>(object : DiffUtil.ItemCallback<MuteItem>() {
        /**
         * Rows are matched by display name, so an author and a domain with the same text count as
         * the same item when diffing.
         */
        override fun areItemsTheSame(oldItem: MuteItem, newItem: MuteItem): Boolean = oldItem.name == newItem.name
        override fun areContentsTheSame(oldItem: MuteItem, newItem: MuteItem): Boolean = oldItem.muted == newItem.muted
    }) {

        // These hold the same objects that were submitted, so toggles made in the rows are visible
        // here at save time.
        internal val mutedAuthors = ArrayList<MutedAuthorItem>()
        internal val mutedDomains = ArrayList<MutedDomainItem>()

        private fun toggleAuthor(item: MuteItem, holder: MuteViewHolder, v: View) {
            item.muted = !item.muted
            holder.updateButton(item.muted)
        }

        private fun toggleDomain(item: MuteItem, holder: MuteViewHolder, v: View) {
            item.muted = !item.muted
            holder.updateButton(item.muted)
        }

        init {
            // Null data or null lists add nothing. Domains are added first, so they appear above
            // the authors.
            state.data?.mutedSourceDomains?.let { mutedDomains.addAll(it.map { url -> MutedDomainItem(url) }) }
            state.data?.mutedAuthors?.let { mutedAuthors.addAll(it.map { author -> MutedAuthorItem(author) }) }
            val newList = mutedDomains + mutedAuthors
            submitList(newList)
        }

        override fun onCurrentListChanged(previousList: MutableList<MuteItem>, currentList: MutableList<MuteItem>) {
            super.onCurrentListChanged(previousList, currentList)

            onListUpdated(currentList.isEmpty())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MuteViewHolder =
            MuteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.mute_list_row, parent, false))

        override fun onBindViewHolder(holder: MuteViewHolder, position: Int) {
            val item = getItem(position)

            // Both branches bind the same way; only the toggle function differs. An item of any
            // other subtype is left unbound.
            if (item is MutedAuthorItem) {
                holder.nameView.text = item.name
                holder.updateButton(item.muted)

                holder.toggleButton.setOnClickListener {
                    toggleAuthor(item, holder, it)
                }
            } else if (item is MutedDomainItem) {
                holder.nameView.text = item.name
                holder.updateButton(item.muted)

                holder.toggleButton.setOnClickListener {
                    toggleDomain(item, holder, it)
                }
            }
        }
    }

    private inner class MuteViewHolder internal constructor(root: View) : RecyclerView.ViewHolder(root) {
        internal val nameView: TextView = root.requireViewById(R.id.mute_list_item_name)
        internal val toggleButton: Button = root.requireViewById(R.id.mute_list_item_mute)
    }

    /**
     * Every entry starts muted, since it comes from the user's current mute lists.
     */
    private abstract inner class MuteItem(val name: String, var muted: Boolean = true)

    /**
     * The name falls back from the display name to the username, then to an empty string when both
     * are null.
     */
    private inner class MutedAuthorItem internal constructor(val author: UserState.MutedAuthor) :
        MuteItem(author.authorDisplayName ?: author.authorUsername ?: "")

    private inner class MutedDomainItem internal constructor(name: String) :
        MuteItem(name)
}
