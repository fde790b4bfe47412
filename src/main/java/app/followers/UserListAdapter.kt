/*
 * Shows a list of users in a RecyclerView, optionally headed by a follower-count row and ended by
 * a loading spinner. Each row is a FeedSectionLink whose subhead picks its row kind, so the
 * spinner and the count row sit in the same list as users. Callers add pages through
 * appendSections, and binding the spinner row calls onLoadMore to ask for the next page. Clicks on
 * user rows go to onItemClick.
 */
package app.followers

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.util2.StringFormatter
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.UsernameTextView
import flipboard.gui.bindView
import flipboard.gui.getViewString
import flipboard.model.FeedSectionLink
import flipboard.util.ImageManager

internal class UserListAdapter : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Shown by the follower-count row and read only at bind time, so a new value appears once that
     * row is rebound.
     */
    var followerCount = 0
    var onItemClick: ((FeedSectionLink) -> Unit)? = null
    var onLoadMore: (() -> Unit)? = null
    var myFollowers = true
    var userName: String? = "user"

    /**
     * A single shared sentinel row; the subhead set in init is what makes getItemViewType treat it
     * as the spinner.
     */
    private val loadingRow = FeedSectionLink()
    private val sectionLinks = ArrayList<FeedSectionLink>()

    init {
        loadingRow.subhead = "loadingRow"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = when (viewType) {
        TYPE_LOADING -> LoadingViewHolder(parent)
        TYPE_FOLLOWER_COUNT -> FollowerCountViewHolder(parent)
        else -> UserViewHolder(parent)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, index: Int) {
        when (viewHolder.itemViewType) {
            // The spinner is bound when it is laid out at the end of the list, so reaching the end
            // requests the next page.
            TYPE_LOADING -> (viewHolder as LoadingViewHolder).triggerLoadMore()
            TYPE_FOLLOWER_COUNT -> (viewHolder as FollowerCountViewHolder).bindFollowerCount(userName, myFollowers, followerCount)
            TYPE_USER -> (viewHolder as UserViewHolder).bind(sectionLinks[index])
        }
    }

    /**
     * The row kind comes from the link's subhead, not its position: "loadingRow" gives the
     * spinner, "magazineFollowerCount" gives the count header, and anything else gives a user row.
     */
    override fun getItemViewType(index: Int): Int = when (getSectionLinkType(sectionLinks[index])) {
        LOADING_ROW -> TYPE_LOADING
        FOLLOWER_COUNT -> TYPE_FOLLOWER_COUNT
        else -> TYPE_USER
    }

    override fun getItemCount(): Int = sectionLinks.size

    fun appendSections(sectionLinksToAppend: List<FeedSectionLink>, shouldLoadMore: Boolean) {
        // remove existing spinner
        val sectionLinks = sectionLinks
        // Dropping the trailing spinner first keeps it after the newly appended rows.
        if (sectionLinks.isNotEmpty() && sectionLinks.last() == loadingRow) {
            val index = sectionLinks.size - 1
            sectionLinks.removeAt(index)
            notifyItemRemoved(index)
        }

        // add new items
        if (sectionLinksToAppend.isNotEmpty()) {
            // Example: with 5 rows plus the spinner and 10 new links, the spinner at 5 is removed,
            // rows 5 to 14 are inserted, and the spinner returns at 15.
            val insertIndex = sectionLinks.size
            sectionLinks.addAll(sectionLinksToAppend)
            notifyItemRangeInserted(insertIndex, sectionLinksToAppend.size)
        }

        // add new spinner
        if (shouldLoadMore) {
            sectionLinks += loadingRow
            notifyItemInserted(sectionLinks.size - 1)
        }
    }

    val isEmptyState: Boolean
        get() {
            val itemCount = itemCount
            // A list holding only the spinner also counts as empty, since nothing has loaded yet;
            // a lone follower-count row does not.
            return itemCount == 0 || itemCount == 1 && sectionLinks[0] === loadingRow
        }

    private inner class LoadingViewHolder(parent: ViewGroup) : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false)) {

        fun triggerLoadMore() = onLoadMore?.invoke()

    }

    private inner class FollowerCountViewHolder(parent: ViewGroup) : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_follower_count, parent, false)) {

        private val followersCountTextView: TextView by bindView(R.id.user_list_follower_count)
        private val myFollowersSingularText by itemView.getViewString(R.string.follower_list_magazine_my_followers_singular)
        private val myFollowersPluralText by itemView.getViewString(R.string.follower_list_magazine_my_followers_plural_format)
        private val otherFollowersSingularText by itemView.getViewString(R.string.follower_list_magazine_other_followers_singular_format)
        private val otherFollowersPluralText by itemView.getViewString(R.string.follower_list_magazine_other_followers_plural_format)

        fun bindFollowerCount(userName: String?, isMyFollowers: Boolean, count: Int) {
            val text = if (isMyFollowers) {
                // Only a count of exactly 1 takes the singular string; 0 and 2 or more use the
                // plural format with the count.
                if (count == 1) myFollowersSingularText else StringFormatter.format(myFollowersPluralText, count)
            } else {
                // For another user's followers the name is put into the text, and "user" is used
                // when it is null.
                val sanitizedUserName = userName ?: "user"
                if (count == 1) StringFormatter.format(otherFollowersSingularText, sanitizedUserName) else StringFormatter.format(otherFollowersPluralText, count, sanitizedUserName)
            }
            followersCountTextView.text = text
        }
    }

    private inner class UserViewHolder(v: ViewGroup) : ViewHolder(LayoutInflater.from(v.context).inflate(R.layout.user_list_row, v, false)) {

        private val titleTextView: UsernameTextView by bindView(R.id.user_list_row_title)
        private val descriptionTextView: TextView by bindView(R.id.user_list_row_description)
        private val avatarImageView: ImageView by bindView(R.id.user_list_row_avatar)

        private var sectionLink: FeedSectionLink? = null

        init {
            // Installed once per holder, it reads the link stored by the latest bind, so a
            // recycled holder reports its current row; a click before any bind does nothing.
            itemView.setOnClickListener {
                sectionLink?.let { sectionLink ->
                    onItemClick?.invoke(sectionLink)
                }
            }
        }

        fun bind(sectionLink: FeedSectionLink) {
            this.sectionLink = sectionLink
            titleTextView.text = sectionLink.title
            titleTextView.setVerifiedType(sectionLink.verifiedType)
            descriptionTextView.setTextOrHide(sectionLink.description)
            // The avatar loads as a circle, with the default avatar drawable as placeholder.
            ImageManager.createRequestBuilder(avatarImageView.context)
                    .circleCrop()
                    .placeholderResource(R.drawable.avatar_default)
                    .load(sectionLink.image)
                    .intoImageView(avatarImageView)
        }

    }

    companion object {

        /**
         * View types and link kinds share values but are mapped explicitly in getItemViewType.
         */
        private const val TYPE_LOADING = 0
        private const val TYPE_FOLLOWER_COUNT = 1
        private const val TYPE_USER = 2

        private const val LOADING_ROW = 0
        private const val FOLLOWER_COUNT = 1
        private const val USER = 2

        private fun getSectionLinkType(sectionLink: FeedSectionLink): Int = when (sectionLink.subhead) {
            "loadingRow" -> LOADING_ROW
            "magazineFollowerCount" -> FOLLOWER_COUNT
            else -> USER
        }
    }

}
