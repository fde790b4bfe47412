/*
 * Turns one feed item's commentary threads into a flat list of typed rows and shows them in a
 * RecyclerView, with each row type bound to its own view holder. buildRows rebuilds that list from
 * the current item, the threads and the expansion sets, and onCreateViewHolder and
 * onBindViewHolder map row types to holders. Clicks on overflow rows, votes and the comment action
 * menu come back through the listener interfaces. Each of these either edits rows in place with a
 * matching notify call, or changes shared state and then calls buildRows again. Network calls for
 * loading, removing and blocking run through RxJava, and their success handlers rebuild or reload
 * the list.
 */
package commentary

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import dialogs.AlertDialogFragment
import dialogs.DialogCallback
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import app.util2.DisplayUtils
import app.util2.StringFormatter
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import commentary3.CommentOverflowViewHolder
import commentary3.HiddenCommentOverflowViewHolder
import commentary3.RelatedMagazinesViewHolder
import commentary3.ReplyToThreadViewHolder
import commentary3.ThreadOverflowViewHolder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.CommentsView
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.ItemFromServer
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.SocialHelper
import messages.AppLogger
import usage.UsageEventFactory
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Adapter whose positions index straight into rows, so any change to rows must go through
 * buildRows or a notify call that matches the edit.
 */
class CommentaryAdapter(private val commentsView: CommentsView,
                        context: Context,
                        private val section: Section,
                        private var item: FeedItem,
                        private var items: List<CommentaryResult.Item<FeedItem>>,
                        private var commentaryHandler: CommentaryHandler,
                        private var fromUser: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        CommentaryHeaderViewHolder.OnExpandListener,
        ThreadOverflowViewHolder.OnThreadOverflowClickListener, CommentViewHolder.OnVoteListener,
        CommentOverflowViewHolder.OnCommentOverflowClickListener, HiddenCommentOverflowViewHolder.OnHiddenCommentOverflowClickListener {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Flat display list; row 0 is always the HeaderRow because buildRows adds it first after
     * clearing.
     */
    private val rows = ArrayList<RowItem>()
    /**
     * Starts true and is only ever set to false, so once threads are expanded they stay expanded
     * through later rebuilds, including refreshRows.
     */
    private var onlyShares = true
    /**
     * Menu labels are read once from the constructor's context and reused each time the comment
     * action menu is built.
     */
    private val flagInappropriateText = context.resources.getString(R.string.flag_inappropriate)
    private val removeCommentText = context.resources.getString(R.string.action_sheet_remove_comment)
    private val blockUserText = context.resources.getString(R.string.block_user_with_name)
    /**
     * Threads whose full comment list has been requested; for these, addCommentRows drops the
     * comment overflow row and starts offering hidden comments.
     */
    private val expandedItems = LinkedHashSet<CommentaryResult.Item<FeedItem>>()
    /**
     * Threads whose hidden comments the user has revealed, so rebuilds show them as rows instead
     * of a HiddenCommentOverflow row.
     */
    private val hiddenExpandedItems = LinkedHashSet<CommentaryResult.Item<FeedItem>>()
    /**
     * Maps every comment, replies included, to the thread that holds it, so removeCommentRequest
     * can find the thread to delete from.
     */
    private val commentItemMap = LinkedHashMap<Commentary, CommentaryResult.Item<FeedItem>>()
    /**
     * Set and cleared from attach and detach of position 0, and used only by refreshHeader.
     */
    private var commentaryHeaderHolder: CommentaryHeaderViewHolder? = null

    /**
     * Rows are built at construction so getItemCount is correct before the first layout.
     */
    init {
        buildRows()
    }

    /**
     * Row order per rebuild: header, first thread's rows, then either a header and rows for each
     * other thread or one ThreadOverflowRow, then an optional magazines row. For example, with
     * three threads where the first has comments, the list is the header, the first thread's rows
     * and ThreadOverflowRow(2); after expandThread the last row becomes a ThreadHeaderRow and rows
     * for each of the other two threads.
     */
    private fun buildRows() {
        rows.clear()

        // Add a row for the item at the top
        rows.add(HeaderRow(section, item))
        // With no threads the list is just the header, with no overflow or magazines row.
        if (items.isEmpty()) {
            return
        }

        // Populate map to lookup Items for Commentaries later
        items.forEach {

            // Ensure every thread has an item attached to it
            if (it.item == null) {
                // Giving such threads the adapter's item lets the later threadItem.item lets
                // produce comment, hidden and reply rows for them.
                it.item = item
            }

            for (comment in it.commentary) {
                commentItemMap[comment] = it
            }
        }

        // If the first of our items doesn't have any comments (only shares,
        // likes, etc), then show all threads expanded
        if (items[0].commentary.none { it.isComment() }) {
            onlyShares = false
        }

        // The first thread never gets a ThreadHeaderRow, because the HeaderRow above already
        // stands for it.
        for ((i, threadItem) in items.withIndex()) {
            if (i == 0) {
                // The first thread also shows the original item of a retweet
                addCommentRows(threadItem, true)
                continue
            }

            // While collapsed, the other threads are hidden behind the overflow row
            if (onlyShares) {
                continue
            }

            // Otherwise show every thread with its header and comments
            rows.add(ThreadHeaderRow(threadItem))
            addCommentRows(threadItem, false)
        }

        // If we've got other threads, hide them to reduce clutter. Give
        // the user a button they can use to expand them.
        if (onlyShares && items.size > 1) {
            // The count is every thread except the first, as shown on the overflow button.
            rows.add(ThreadOverflowRow(items.size - 1))
            UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                    .set(UsageEvent.CommonEventData.method, "display_comment_thread_overflow")
                    .submit()
        }

        // If the item has any magazines that it is directly shared into, show them
        val relatedMags = getShareMagazines()
        if (relatedMags.isNotEmpty()) {
            rows.add(RelatedMagazinesRow(relatedMags))
        }
    }

    /**
     * Only shares in the first thread that carry a magazine section link produce entries; an empty
     * result means no magazines row is added.
     */
    private fun getShareMagazines(): List<Magazine> {
        var relatedMagazines: MutableList<Magazine> = mutableListOf()
        if (items.isEmpty()) {
            return emptyList()
        }

        for (comment in items[0].commentary) {
            if (!comment.isShare()) {
                continue
            }

            val magazine = comment.findMagazineSectionLink()?.let { Magazine(it) }
            magazine?.let { relatedMagazines.add(it) }
        }

        return relatedMagazines.toList()
    }

    /**
     * Rows per thread, in order: an optional original-item row, comments and their replies, a
     * comment overflow row, hidden comments or their overflow, and a reply button.
     */
    private fun addCommentRows(threadItem: CommentaryResult.Item<FeedItem>, displayOriginalForRetweets: Boolean) {
        // Display the "original item" as a comment
        val originalItem = item.findOriginal()
        // The retweeted original is shown as a built comment row only for the first thread, only
        // for attribution tweets whose original is a different item and whose primary item is not
        // retweet text.
        if (displayOriginalForRetweets &&
            item.isAttributionTweet &&
            originalItem != item &&
            !item.primaryItem.isRetweetText) {
            val originalComment = Commentary()
            originalComment.authorDisplayName = originalItem.authorDisplayName
            originalComment.text = originalItem.plainText
            originalComment.userid = originalItem.userid
            originalComment.dateCreated = originalItem.dateCreated
            originalComment.isResponse = true
            originalComment.service = originalItem.service
            rows.add(CommentRow(originalComment, item))
        }

        // Add the comments in the thread

        val comments = threadItem.commentary.filter { it.isComment() &&
                !it.hidden &&
                !FlipboardManager.instance.currentUser.isBlocked(it.userid) }
        // Only visible comments from unblocked authors start a reply tree here; comments.size is
        // also the count passed to the reply button row.
        for (comment in comments) {
            addReferredComments(comment, threadItem, 0, comment)
        }

        // Example: if commentCount() reports 10 and the visible comments plus all their nested
        // comment replies add up to 4, the overflow row offers 6 more.
        val repliesDisplayed = countAllReplies(threadItem)
        val overflowCount = threadItem.commentCount() - repliesDisplayed
        // The overflow row needs the item's service to match that fixed string, the thread not to
        // be expanded yet and a positive remainder.
        if ("flipboard" == item.service && !expandedItems.contains(threadItem) && overflowCount > 0) {
            rows.add(CommentOverflowRow(threadItem, overflowCount))
        }

        val hiddenComments = threadItem.commentary.filter { it.isComment() && it.hidden }
        // Hidden comments are offered only after the thread is expanded; the first rebuild shows
        // one HiddenCommentOverflow row, and later rebuilds list the comments once the user has
        // revealed them.
        if (expandedItems.contains(threadItem) && hiddenComments.isNotEmpty()) {
            if (!hiddenExpandedItems.contains(threadItem)) {
                rows.add(HiddenCommentOverflow(threadItem, hiddenComments))
            } else {
                // Revealed hidden comments are top-level rows at depth 0, each its own root.
                threadItem.item?.let { feedItem ->
                    for (comment in hiddenComments) {
                        rows.add(CommentListItem(comment, feedItem, 0, comment))
                    }
                }
            }
        }

        val feedItem = threadItem.item
        // The reply button needs an item that allows replies and a signed-in, non-anonymous user.
        if (feedItem != null && feedItem.canReply && !FlipboardManager.instance.currentUser.isAnonymous) {
            rows.add(ReplyToThreadRow(feedItem, comments.size, displayOriginalForRetweets))
        }
    }

    /**
     * Run through and add all of the item's responses. For each one,
     * calculate whether they should be indented to show a reply.
     */
    private fun addReferredComments(comment: Commentary, threadItem: CommentaryResult.Item<FeedItem>, depth: Int, topLevelComment: Commentary) {
        // Without a thread item no row is added, though the comment is still mapped below.
        threadItem.item?.let {
            rows.add(CommentListItem(comment, it, depth, topLevelComment))
        }

        // Registering here also covers nested replies, which the loop in buildRows never saw.
        commentItemMap[comment] = threadItem

        // Depth is capped at 2: rows at depth 2 are added, but their replies are not visited.
        if (depth > 1) {
            return
        }

        comment.referredByItems?.let {
            for (onlyUnderlying in it) {
                // Direct replies keep the top level comment as their root
                var limit = depth + 1
                // Replies at depth 2 use themselves as root. Example: A at depth 0 with root A,
                // its reply B at depth 1 with root A, and B's reply C at depth 2 with root C.
                addReferredComments(onlyUnderlying, threadItem, limit,
                        if (limit == 1) topLevelComment else onlyUnderlying)
            }
        }
    }

    /**
     * Counts each comment entry in the thread plus all its comment replies at any depth, with no
     * depth cap and no hidden or blocked filter.
     */
    private fun countAllReplies(threadItem: CommentaryResult.Item<FeedItem>): Int {
        val comments = threadItem.commentary.filter { it.isComment() }
        var sum = 0
        for (comment in comments) {
            sum += countReplies(comment)
        }
        return sum
    }

    /**
     * Recursive: returns 1 for the comment itself plus the counts of each comment reply, so a
     * comment with two leaf replies gives 3.
     */
    private fun countReplies(comment: Commentary): Int {
        // Count yourself
        var sum = 1

        comment.referredByItems?.let {
            val replyComments = it.filter { reply -> reply.isComment() }
            for (reply in replyComments) {
                sum += countReplies(reply)
            }
        }

        return sum
    }

    /**
     * Clearing the flag makes buildRows emit every thread, and notifyDataSetChanged is needed
     * because the whole list changed.
     */
    override fun expandThread() {
        onlyShares = false
        buildRows()
        notifyDataSetChanged()
        UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.method, "tap_comment_thread_overflow")
                .submit()
    }

    /**
     * Shares the adapter's main item no matter which thread's header was used.
     */
    override fun shareItem(flipboardActivity: FlipboardActivity, isShare: Boolean) {
        SocialHelper.share(item, flipboardActivity, section, "social_card")
    }

    /**
     * Swaps the overflow row in place for one row per hidden comment, and records the thread so
     * later rebuilds keep them revealed.
     */
    override fun onHiddenOverflowClick(hiddenCommentOverflow: HiddenCommentOverflow) {
        val resultItem = hiddenCommentOverflow.resultItem

        hiddenExpandedItems.add(resultItem)

        // The index is read before removal, so the new rows are inserted where the overflow row
        // was.
        val hiddenPosition = rows.indexOf(hiddenCommentOverflow)
        rows.remove(hiddenCommentOverflow)
        notifyItemRemoved(hiddenPosition)

        val hiddenComments = hiddenCommentOverflow.comments
        resultItem.item?.let { feedItem ->
            val expandedRows: List<RowItem> = hiddenComments.map { CommentListItem(it, feedItem, 0, it) }
            rows.addAll(hiddenPosition, expandedRows)
        }

        val n = hiddenComments.size
        // The insert count is the number of hidden comments, matching the rows added at
        // hiddenPosition.
        notifyItemRangeInserted(hiddenPosition, n)

        UsageEventFactory.create(UsageEvent.EventCategory.social, UsageEvent.EventAction.show_hidden_comment, section, item, null)
                .set(UsageEvent.CommonEventData.number_items, n)
                .submit()
    }

    /**
     * The first callback logs a warning when the main logger is enabled; the second records a
     * usage event and stores the vote on the comment.
     */
    override fun onVote(flipboardActivity: FlipboardActivity, comment: Commentary, vote: Commentary.CommentVote, voteAction: String) {
        SocialHelper.voteOnComment(comment, flipboardActivity, vote,
                {
                    val logger = Logger.main
                    if (logger.isEnabled) {
                        Log.w(Logger.tag, "failed to vote on comment " + comment.id)
                    }
                },
                {
                    UsageEventFactory.create(UsageEvent.EventCategory.social, UsageEvent.EventAction.vote_comment, section, item, null)
                            .set(UsageEvent.CommonEventData.method, voteAction)
                            .submit()
                    comment.userVoteState = vote
                })
    }

    /**
     * Returns 0 when the caption is hidden in attribution or the item has no plain text, otherwise
     * the item's creation date.
     */
    fun getAttributionDate(): Long {
        return if (item.hideCaptionInAttribution || item.plainText.isNullOrEmpty())
            0
        else
            item.dateCreated
    }

    /**
     * Fetches the thread's full comments; a null thread or thread item ends the call before the
     * spinner is shown.
     */
    override fun onOverflowClick(commentOverflowHolder: CommentOverflowViewHolder) {
        var resultItem = commentOverflowHolder.resultItem ?: return
        val itemFromServer: ItemFromServer = resultItem.item ?: return
        expandedItems.add(resultItem)
        commentOverflowHolder.progressBar.visibility = View.VISIBLE
        // The first result's commentary replaces the thread's comments through
        // setFilteredComments, and doFinally hides the spinner on success and on error.
        FlipboardManager.instance.apiClient.api.getComments(itemFromServer.id)
                .observeOnComputation()
                .subscribeOnIo()
                .doOnNext {
                    val commentary = it.items.firstOrNull()?.commentary

                    commentary?.let { setFilteredComments(resultItem, commentary) }
                }
                .doFinally {
                    hideOverflowSpinner(commentOverflowHolder)
                }
                .subscribe(LoggingDisposableObserver())
    }

    /**
     * Filter out blocked users, replace the thread's comments with the filtered ones,
     * then refresh the rows.
     */
    fun setFilteredComments(resultItem: CommentaryResult.Item<FeedItem>, comments: List<Commentary>) {
        // Remove comments of users that the user has blocked
        val filteredComments = mutableListOf<Commentary>()
        for (comment in comments) {
            if (!FlipboardManager.instance.currentUser.isBlocked(comment.userid)) {
                filteredComments.add(comment)
            }
        }

        // The thread's comment list is changed in place, so this thread object now holds only the
        // filtered comments.
        resultItem.commentary.clear()
        resultItem.commentary.addAll(filteredComments)
        // Marking the thread expanded means the rebuild below leaves out its comment overflow row.
        expandedItems.add(resultItem)
        buildRows()
        notifyDataSetChanged()
    }

    private fun hideOverflowSpinner(commentOverflowHolder: CommentOverflowViewHolder) {
        commentOverflowHolder.progressBar.visibility = View.GONE
    }

    /**
     * Finds the last comment row whose author display name matches the current user's account name
     * for that service; returns -1 when there is no account or no match.
     */
    fun findOwnCommentIndex(): Int {
        val account = FlipboardManager.instance.currentUser.getAccount("flipboard") ?: return -1
        var result = -1
        // The iterator starts past the end and walks backward, so the match found is the one
        // nearest the bottom.
        var li = rows.listIterator(rows.size)
        while (li.hasPrevious()) {
            val row = li.previous()
            if (row is CommentListItem && row.displayComment.authorDisplayName == account.name) {
                // After previous() returns the element at index i, nextIndex() is i. For example,
                // a match at index 3 of 5 rows returns 3.
                result = li.nextIndex()
                break
            }
        }
        return result
    }

    /**
     * Returns null when the header holder is not attached.
     */
    fun refreshHeader() = commentaryHeaderHolder?.refresh()

    /**
     * Same backward search as findOwnCommentIndex, matching the comment row's reply item against
     * feedItem; -1 when none matches.
     */
    fun indexOfItem(feedItem: FeedItem): Int {
        var result = -1
        var li = rows.listIterator(rows.size)
        while (li.hasPrevious()) {
            val row = li.previous()
            if (row is CommentListItem && row.replyItem == feedItem) {
                result = li.nextIndex()
                break
            }
        }
        return result
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    /**
     * Ids equal positions, so a row's id changes whenever rows before it are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Replaces the item, threads and user, then rebuilds; the expansion sets and onlyShares carry
     * over, and this method does not notify the RecyclerView.
     */
    fun refreshRows(feedItem: FeedItem,
                    items: List<CommentaryResult.Item<FeedItem>>,
                    fromUser: String?) {
        this.item = feedItem
        this.items = items
        this.fromUser = fromUser
        buildRows()
    }


    /**
     * The view type is the enum ordinal, which onCreateViewHolder turns back into the constant
     * with values().
     */
    override fun getItemViewType(position: Int): Int {
        return rows[position].type().ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // viewHolder must be assigned before the return, so the branches cover every constant, and
        // types that share a branch share a holder class.
        when (CommentaryItemType.values()[viewType]) {
            CommentaryItemType.COMMENT_OVERFLOW -> {
                viewHolder = CommentOverflowViewHolder(this, inflater.inflate(R.layout.commentary_viewholder_comment_overflow, parent, false))
            }
            CommentaryItemType.COMMENT, CommentaryItemType.QUOTE -> {
                viewHolder = CommentViewHolder(commentaryHandler, this, inflater.inflate(R.layout.commentary_viewholder_comment, parent, false))
            }
            CommentaryItemType.REPLY_TO_THREAD_BUTTON -> {
                viewHolder = ReplyToThreadViewHolder(parent.context, inflater.inflate(R.layout.commentary_viewholder_reply_to_thread_button, parent, false))
            }
            CommentaryItemType.LOCAL_COMMENTARY_HEADER, CommentaryItemType.GLOBAL_COMMENTARY_HEADER -> {
                viewHolder = CommentaryHeaderViewHolder(this, inflater.inflate(R.layout.commentary_viewholder_header, parent, false))
            }
            CommentaryItemType.THREAD_OVERFLOW -> {
                viewHolder = ThreadOverflowViewHolder(this, inflater.inflate(R.layout.commentary_viewholder_thread_overflow, parent, false))
            }
            CommentaryItemType.HIDDEN_COMMENT_OVERFLOW -> {
                viewHolder = HiddenCommentOverflowViewHolder(this, inflater.inflate(HiddenCommentOverflowViewHolder.layoutRes, parent, false))
            }
            CommentaryItemType.RELATED_MAGAZINES -> {
                viewHolder = RelatedMagazinesViewHolder(inflater.inflate(R.layout.commentary_viewholder_related_magazines, parent, false))
            }
        }

        return viewHolder
    }

    /**
     * Each row type is cast to the holder that onCreateViewHolder made for its view type; a
     * mismatch between the two mappings would throw a ClassCastException here.
     */
    override fun onBindViewHolder(rvHolder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row) {
            is HeaderRow -> {
                val holder = rvHolder as CommentaryHeaderViewHolder
                holder.bind(row.section(), row.item())
            }
            is ThreadHeaderRow -> {
                val holder = rvHolder as CommentaryHeaderViewHolder
                holder.bindThread(row.item())
            }
            is CommentRow -> {
                val holder = rvHolder as CommentViewHolder
                holder.bind(row.comment(), row.item(), row.depth())
                // The holder's reply callback opens the comment action menu for that holder's
                // comment.
                holder.onReplyClick = { buildActionsText(holder) }
            }
            is ReplyToThreadRow -> {
                val holder = rvHolder as ReplyToThreadViewHolder
                holder.bind(row.feedItem(), commentaryHandler, row.count(), row.addAttribution())
            }
            is ThreadOverflowRow -> {
                val threadOverflowHolder = rvHolder as ThreadOverflowViewHolder
                threadOverflowHolder.bind(row.count())
            }
            is CommentListItem -> {
                val holder = rvHolder as CommentViewHolder
                holder.bind(row.displayComment, row.replyItem, row.indentationLevel, row.replyComment)
                holder.onReplyClick = { buildActionsText(holder) }
            }
            is CommentOverflowRow -> {
                val holder = rvHolder as CommentOverflowViewHolder
                holder.bind(row.resultItem(),
                        row.count())
            }
            is HiddenCommentOverflow -> {
                val hiddenCommentOverflowHolder = rvHolder as HiddenCommentOverflowViewHolder
                hiddenCommentOverflowHolder.bind(row)
            }
            is RelatedMagazinesRow -> {
                val relatedMagazinesHolder = rvHolder as RelatedMagazinesViewHolder
                relatedMagazinesHolder.bind(row.magazines(), section, item)
            }
        }
    }

    /**
     * Builds the action menu in a fixed order, remove, then block and flag, then copy; entries
     * that do not apply take index -1. Example: a deletable, eligible comment gives 4 entries,
     * remove 0, block 1, flag 2 and copy 3, while a comment that is neither gives just copy at 0.
     */
    private fun buildActionsText(holder: CommentViewHolder): Boolean {
        var itemCount = 1 // Copy to clipboard is always allowed

        val deleteCommentIndex: Int
        val flagCommentIndex: Int
        val blockUserIndex: Int

        if (holder.comment.canDelete) {
            itemCount++
        }

        if (SocialHelper.isEligibleComment(holder.comment)) {
            itemCount += 2
        }

        // The array is sized from the same two checks used below, so every slot is filled.
        val menuItems = arrayOfNulls<CharSequence>(itemCount)

        var index = 0
        if (holder.comment.canDelete) {
            deleteCommentIndex = index++
            menuItems[deleteCommentIndex] = removeCommentText
        } else {
            deleteCommentIndex = -1
        }

        if (SocialHelper.isEligibleComment(holder.comment)) {
            blockUserIndex = index++
            menuItems[blockUserIndex] = StringFormatter.format(blockUserText, holder.comment.authorDisplayName)
            flagCommentIndex = index++
            menuItems[flagCommentIndex] = flagInappropriateText
        } else {
            flagCommentIndex = -1
            blockUserIndex = -1
        }

        // Copy always comes last, after however many entries came before it.
        val copyIndex = index
        menuItems[copyIndex] = commentsView.resources.getString(R.string.copy_button)

        val flipboardActivity = DisplayUtils.findActivity(holder.itemView.context) as FlipboardActivity
        val menu = AlertDialogFragment()
        // The labels are passed with no item preselected, and `which` is the chosen position.
        menu.setSingleChoiceItems(Array(menuItems.size) { menuItems[it].toString() }, -1)
        menu.setListener(object : DialogCallback() {
            override fun onItemSelected(dialog: DialogFragment, which: Int) {
                dialog.dismiss()
                // Unused actions hold -1, so they can never match a selected position; a
                // successful flag also blocks the author.
                if (which == flagCommentIndex) {
                    SocialHelper.flagComment(holder.comment, section, item, flipboardActivity.supportFragmentManager,
                            object : SocialHelper.OnCommentFlaggedListener {
                                override fun onCommentFlagged() {
                                    blockAuthor(holder.comment)
                                }
                            },
                            commentsView)
                } else if (which == deleteCommentIndex) {
                    // Confirm deletion
                    val confirm = AlertDialogFragment()
                    confirm.setTitle(R.string.are_you_sure)
                    confirm.setMessage(R.string.remove_comment_alert_message)
                    confirm.setPositiveButton(R.string.remove_button)
                    confirm.setNegativeButton(R.string.cancel_button)
                    confirm.setListener(object : DialogCallback() {
                        override fun onPositive(dialog: DialogFragment) {
                            removeCommentRequest(flipboardActivity, holder)
                        }
                    })
                    confirm.show(flipboardActivity.supportFragmentManager, "remove_comment")
                } else if (which == blockUserIndex) {
                    blockAuthor(holder.comment)
                } else if (which == copyIndex) {
                    AppLogger.copyToClipboard(commentsView.context, holder.comment.text, R.string.copied_to_clipboard)
                }
            }
        })
        menu.show(flipboardActivity, "comment_options")
        return itemCount != 0
    }

    /**
     * Removes the holder's comment from the server, using the social activity id of the adapter's
     * main item.
     */
    private fun removeCommentRequest(flipboardActivity: FlipboardActivity, commentHolder: CommentViewHolder) {
        // Mark the comment as being removed while the request is in progress
        val itemFromServer: ItemFromServer = item
        // The holder shows its removing state until the request fails, which resets it, or
        // succeeds and the list is rebuilt.
        commentHolder.setRemovingState(true)
        FlipboardManager.instance.apiClient.api.removeComment(itemFromServer.getSocialActivityId(), commentHolder.comment.id)
                .observeOnComputation()
                .subscribeOnIo()
                .bindView(commentsView)
                .doOnError {
                    // The toast title is built by putting the remove button's label into the error
                    // format string.
                    commentHolder.setRemovingState(false)

                    // Show a generic error
                    val context: Context = flipboardActivity
                    val title = context.getString(R.string.social_error_short_title_format, context.getString(R.string.remove_button))
                    AppLogger.showToast(context, title)
                }
                .doOnNext {
                    // Remove the comment
                    commentItemMap[commentHolder.comment]?.removeComment(commentHolder.comment)
                    // The comment has just been removed from its thread through commentItemMap, so
                    // this rebuild leaves it out before the comments view loads its comments
                    // again.
                    buildRows()
                    commentsView.loadComments(fromUser)
                }
                .subscribe(LoggingDisposableObserver())
    }

    /**
     * Blocks only the single author of the comment, and reloads the comments view once the call
     * completes.
     */
    private fun blockAuthor(comment: Commentary) {
        FlipboardManager.instance.apiClient.api.block(listOf(comment.userid), "flipboard")
                .observeOnComputation()
                .subscribeOnIo()
                .bindView(commentsView)
                .doOnComplete {
                    // The user's blocked list is fetched again, so isBlocked hides the author's comments.
                    FlipboardManager.instance.currentUser.refreshBlockedUsers()
                    commentsView.loadComments(null)
                }
                .subscribe(LoggingDisposableObserver())
    }

    /**
     * Position 0 is always the HeaderRow, so the cast to CommentaryHeaderViewHolder holds for that
     * position.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder.bindingAdapterPosition == 0) {
            commentaryHeaderHolder = (holder as CommentaryHeaderViewHolder)
        }
    }

    /**
     * Clearing the reference on detach stops refreshHeader from reaching a header that is off
     * screen.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.bindingAdapterPosition == 0) {
            commentaryHeaderHolder = null
        }
    }

    companion object
}
