/*
 * Fills a comment row with the author name, an avatar with a generated placeholder, the formatted
 * body, a compact relative time, an icon for non-"flipboard" services, and an actions line holding
 * Reply and More spans plus a vote label. The click listeners are set once in init but read the
 * mutable comment, replyComment, indentationLevel and replyItem fields when clicked. bind must
 * therefore run before any click, and a recycled holder acts on whichever comment was bound last.
 * The vote toggles update the UI at once and then report the new vote through OnVoteListener.
 * Reply routes through the CommentaryHandler's mention editor and startReply.
 */
package commentary

import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads.TextAutoSizer
import messages.AppLogger
import app.util.getRelativeTimeCompact
import app.util2.ColorUtils
import app.util2.DisplayUtils
import app.util2.resolveAttrData
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.getHolderDimen
import flipboard.gui.getHolderString
import flipboard.gui.bindView
import flipboard.gui.section.AvatarDrawableFactory
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import flipboard.util.SocialHelper

/**
 * ViewHolder for comments
 */
internal class CommentViewHolder(commentaryHandler: CommentaryHandler, private val onVoteListener: OnVoteListener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    var commentaryHandler = commentaryHandler
        private set
    private val context = itemView.context
    private val avatarImageView: ImageView by bindView(R.id.comment_avatar)
    private val usernameTextView: TextView by bindView(R.id.comment_name)
    private val commentBodyTextView: TextView by bindView(R.id.comment_body)
    private val commentActionsTextView: TextView by bindView(R.id.comment_stats)
    private val timestampTextView: TextView by bindView(R.id.comment_timestamp)
    private val commentResponseHeader: FLTextView by bindView(R.id.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton by bindView(R.id.comment_upvote)
    private val downvoteToggle: FLChameleonToggleButton by bindView(R.id.comment_downvote)
    private val serviceIconView: FLMediaView by bindView(R.id.comment_service_icon)
    private val commentActionsView: View by bindView(R.id.comment_actions_layout)
    private val commentRemovingStatusView: View by bindView(R.id.comment_removing_status_layout)
    private val commentRemovingProgressView: FLBusyView by bindView(R.id.comment_removing_progress)
    private val replyLabel: String by getHolderString(flipboard.core.R.string.reply_button)
    private val tagsSeparator: String by getHolderString(flipboard.core.R.string.list_tags_separator)
    private val moreLabel: String by getHolderString(flipboard.core.R.string.more_button)
    private val upvotedLabel: String by getHolderString(flipboard.core.R.string.upvoted_label)
    private val downvotedLabel: String by getHolderString(flipboard.core.R.string.downvoted_label)
    private val avatarSize: Int by getHolderDimen(flipboard.core.R.dimen.content_drawer_notification_avatar)
    private val marginLarge: Int by getHolderDimen(flipboard.core.R.dimen.comments_view_margin_large)
    private val marginIndent: Int by getHolderDimen(flipboard.core.R.dimen.comments_view_margin_indent)

    /**
     * Set by bind. The listeners and buildActionsText read it, so touching it before the first
     * bind throws UninitializedPropertyAccessException.
     */
    lateinit var comment: Commentary

    /**
     * Null for top-level rows. The Reply span reads it only when indentationLevel is 1.
     */
    private var replyComment: Commentary? = null
    private lateinit var replyItem: FeedItem
    /**
     * Drives both the row's start padding and which comment the Reply span targets.
     */
    var indentationLevel = 0
        private set

    init {
        // Tints the removal busy indicator brand red, once per holder rather than per bind.
        val drawable = commentRemovingProgressView.indeterminateDrawable
        drawable.colorFilter = ColorUtils.colorFilterForResource(context, flipboard.core.R.color.brand_red)

        // Looks up the author link at click time, so it follows the currently bound comment.
        // Nothing happens when the comment has no author section link.
        val onClickViewAuthorProfile = {
            val sectionLink = comment.findAuthorSectionLink()
            if (sectionLink != null) {
                SectionLinkHandler.fromSectionLink(sectionLink)
                        .open(context, "social_card")
            }
        }
        usernameTextView.setOnClickListener { onClickViewAuthorProfile() }
        avatarImageView.setOnClickListener { onClickViewAuthorProfile() }

        // Handle votes.
        upvoteToggle.setOnClickListener {
            // When the context does not unwrap to a FlipboardActivity, the click does nothing, not
            // even the login prompt.
            val activity = DisplayUtils.unwrapContext(context) as? FlipboardActivity
            if (activity != null) {
                if (SocialHelper.isLoggedInFlipboardComment(comment)) {
                    // The opposite toggle is cleared first, so at most one of the two stays
                    // checked.
                    downvoteToggle.isChecked = false
                    // An unchecked toggle gives UP and a checked one gives NONE. The result is
                    // written back, so the toggle ends up checked exactly when the vote is UP, and
                    // the listener gets "upvote" or "cancel_upvote".
                    val vote = if (!upvoteToggle.isChecked) Commentary.CommentVote.UP else Commentary.CommentVote.NONE
                    upvoteToggle.isChecked = vote == Commentary.CommentVote.UP
                    commentActionsTextView.text = buildVoteText(vote)
                    onVoteListener.onVote(activity, comment, vote, if (vote == Commentary.CommentVote.UP) "upvote" else "cancel_upvote")
                } else {
                    SocialHelper.showVoteLoginPrompt(activity)
                }
            }
        }
        downvoteToggle.setOnClickListener {
            val activity = DisplayUtils.unwrapContext(context) as? FlipboardActivity
            if (activity != null) {
                if (SocialHelper.isLoggedInFlipboardComment(comment)) {
                    upvoteToggle.isChecked = false
                    // Mirrors the upvote logic: the result is DOWN or NONE, reported as "downvote"
                    // or "cancel_downvote".
                    val vote = if (!downvoteToggle.isChecked) Commentary.CommentVote.DOWN else Commentary.CommentVote.NONE
                    downvoteToggle.isChecked = vote == Commentary.CommentVote.DOWN
                    commentActionsTextView.text = buildVoteText(vote)
                    onVoteListener.onVote(activity, comment, vote, if (vote == Commentary.CommentVote.DOWN) "downvote" else "cancel_downvote")
                } else {
                    SocialHelper.showVoteLoginPrompt(activity)
                }
            }
        }
    }

    /**
     * Rebuilds the whole actions line, because the vote label is appended after the spans. For UP
     * on a normal comment the result is replyLabel, tagsSeparator, moreLabel, tagsSeparator, then
     * upvotedLabel in bold. For NONE it is just the actions text.
     */
    private fun buildVoteText(vote: Commentary.CommentVote): SpannableStringBuilder {
        var voteStringBuilder = buildActionsText()
        if (vote != Commentary.CommentVote.NONE) {
            voteStringBuilder.append(tagsSeparator)
            voteStringBuilder = TextAutoSizer.appendTypefaceSpan(voteStringBuilder, if (vote == Commentary.CommentVote.UP) upvotedLabel else downvotedLabel, FlipboardManager.instance.fontBold)
        }
        return voteStringBuilder
    }

    /**
     * Fades the comment content when the comment has been hidden.
     *
     * @param hidden True if the comment has been hidden, false if not.
     */
    private fun setContentAlpha(hidden: Boolean) {
        // Hidden comments drop to 0.4 opacity and others return to 1.0. Only the avatar,
        // timestamp, name and body are dimmed; the vote and action controls keep full opacity.
        val alpha: Float
        if (hidden) {
            alpha = HIDDEN_ALPHA
        } else {
            alpha = VISIBLE_ALPHA
        }
        avatarImageView.alpha = alpha
        timestampTextView.alpha = alpha
        usernameTextView.alpha = alpha
        commentBodyTextView.alpha = alpha
    }

    /**
     * Syncs both toggles and the label from a stored vote. With NONE both toggles end up
     * unchecked.
     */
    private fun updateVoteState(vote: Commentary.CommentVote) {
        upvoteToggle.isChecked = vote == Commentary.CommentVote.UP
        downvoteToggle.isChecked = vote == Commentary.CommentVote.DOWN
        commentActionsTextView.text = buildVoteText(vote)
    }

    private fun buildActionsText(): SpannableStringBuilder {
        var actionBuilder = SpannableStringBuilder()
        // Responses and read-only users get no Reply span or separator. The More span that follows
        // is appended in every case.
        if (!comment.isResponse && !FlipboardManager.instance.currentUser.isReadOnly()) {
            val replyClickSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    // The mention editor is reset before every reply, so a mention added here
                    // starts from a reset editor.
                    commentaryHandler.mentionEditText.reset()
                    val commentToReplyTo = replyComment
                    // A reply to a level-1 comment goes to its parent (replyComment) and mentions
                    // the level-1 author. Every other case, including level 1 with no parent,
                    // replies directly to this comment.
                    if (indentationLevel == 1 && commentToReplyTo != null) {
                        commentaryHandler.mentionEditText.addMention(comment.findAuthorSectionLink()?.userID, comment.authorDisplayName)
                        commentaryHandler.startReply(replyItem, commentToReplyTo)
                    } else {
                        commentaryHandler.startReply(replyItem, comment)
                    }
                    AppLogger.showSoftInput(commentaryHandler.mentionEditText)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Removes the link underline and applies the tertiary text color attribute, so
                    // the span reads as action text rather than as a link.
                    ds.isUnderlineText = false
                    ds.color = resolveAttrData(context, flipboard.core.R.attr.textTertiary)
                }
            }
            actionBuilder = TextAutoSizer.appendClickableSpan(actionBuilder, replyLabel, replyClickSpan)
            actionBuilder.append(tagsSeparator)
        }

        val moreClickSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // More only forwards to onReplyClick, and it is a no-op while that is null.
                onReplyClick?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = resolveAttrData(context, flipboard.core.R.attr.textTertiary)
            }
        }
        actionBuilder = TextAutoSizer.appendClickableSpan(actionBuilder, moreLabel, moreClickSpan)
        return actionBuilder
    }

    fun setRemovingState(removing: Boolean) {
        // While a removal is in progress, profile clicks on the avatar and name are disabled. The
        // progress layout replaces the actions layout.
        avatarImageView.isClickable = !removing
        usernameTextView.isClickable = !removing
        commentRemovingStatusView.visibility = if (removing) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (removing) View.GONE else View.VISIBLE
    }

    private fun calculateIndentPx(indentationLevel: Int): Int {
        // Level 0 gives marginLarge. Level 2 gives marginLarge + 2 × marginIndent.
        return marginLarge + indentationLevel * marginIndent
    }

    /**
     * Binds this view to data.
     *
     * @param commentToDisplay Commentary object for the comment we're displaying.
     * @param replyItem          The FeedItem to which the comment is attached.
     * @param commentToReplyTo  A comment to which this comment is replying, if applicable.
     */
    fun bind(commentToDisplay: Commentary, replyItem: FeedItem, indentationLevel: Int, commentToReplyTo: Commentary? = null) {
        // The fields are stored before anything else, because buildActionsText and the listeners
        // read them.
        comment = commentToDisplay
        replyComment = commentToReplyTo
        this.indentationLevel = indentationLevel
        this.replyItem = replyItem

        // Ensure the removing status is off.
        setRemovingState(false)

        usernameTextView.text = commentToDisplay.authorDisplayName
        // Only the start padding changes; the top, end and bottom padding are kept as they were.
        itemView.setPaddingRelative(calculateIndentPx(indentationLevel), itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)

        // Set the user icon.
        val placeHolderDrawable = AvatarDrawableFactory.createAvatarDrawable(context, commentToDisplay.authorDisplayName, avatarSize)
        // Clears the previous avatar so a recycled row does not show another author's image while
        // the new one loads.
        avatarImageView.setImageDrawable(null)
        val avatarUrl = commentToDisplay.authorImage?.smallestAvailableUrl
        // A null or blank URL skips the network load and shows the generated placeholder directly.
        if (avatarUrl != null && !avatarUrl.isBlank()) {
            ImageManager.createRequestBuilder(context)
                    .removeBorder()
                    .withUrl(avatarUrl)
                    .placeholder(placeHolderDrawable!!)
                    .intoImageView(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeHolderDrawable)
        }

        // Renders section links in the comment body using the primary text color attribute.
        val commentText = TextAutoSizer.formatSectionLinks(commentToDisplay.text, commentToDisplay.sectionLinks, null, null, "sectionLink", resolveAttrData(context, flipboard.core.R.attr.textPrimary), null)
        commentBodyTextView.text = commentText

        // Long click is only enabled for comments that can be deleted or are eligible for it.
        itemView.isLongClickable = commentToDisplay.canDelete || SocialHelper.isEligibleComment(commentToDisplay)
        val then = commentToDisplay.dateCreated
        timestampTextView.text = getRelativeTimeCompact(then, context)

        // Only show the service icon for comments from a service other than Flipboard.
        val isOtherService = commentToDisplay.service != null && "flipboard" != commentToDisplay.service
        // The icon is loaded only for other services, and only when that service's config supplies
        // an icon URL.
        if (isOtherService) {
            val serviceConfig = FlipboardManager.instance.getConfigServiceOrDefault(commentToDisplay.service)
            val serviceIconUrl = serviceConfig.icon
            if (serviceIconUrl != null) {
                ImageManager.createRequestBuilder(context)
                        .withUrl(serviceIconUrl)
                        .intoMediaView(serviceIconView)
            }
        }
        serviceIconView.visibility = if (isOtherService) View.VISIBLE else View.GONE
        commentActionsTextView.text = buildActionsText()
        TextAutoSizer.makeLinksClickable(commentActionsTextView)
        setContentAlpha(commentToDisplay.hidden)
        // Applies the comment's stored userVoteState, so the toggles and label reflect it on every
        // bind, not just after a click.
        updateVoteState(commentToDisplay.userVoteState)
        commentResponseHeader.visibility = if (commentToDisplay.isResponse) View.VISIBLE else View.GONE
        // Same gate as the Reply span: responses and read-only users see no vote toggles.
        val canVote = !commentToDisplay.isResponse && !FlipboardManager.instance.currentUser.isReadOnly()
        upvoteToggle.visibility = if (canVote) View.VISIBLE else View.GONE
        downvoteToggle.visibility = if (canVote) View.VISIBLE else View.GONE
    }

    /**
     * Invoked by the More span.
     */
    var onReplyClick: (() -> Unit)? = null

    interface OnVoteListener {
        /**
         * action is one of "upvote", "cancel_upvote", "downvote" or "cancel_downvote", and vote is
         * the state the toggles now show.
         */
        fun onVote(activity: FlipboardActivity, comment: Commentary, vote: Commentary.CommentVote, action: String)
    }

    companion object {
        private const val HIDDEN_ALPHA = 0.4f
        private const val VISIBLE_ALPHA = 1.0f
    }
}
