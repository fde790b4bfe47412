/*
 * Turns a list of notification entries into RecyclerView rows. Each entry's list type and, for
 * real notifications, its notificationType become an ItemType ordinal, and that ordinal picks the
 * view holder. Header, loading and network-error rows are simple holders. Every notification row
 * extends BaseViewHolder, whose bind calls a fixed series of hooks that subclasses override to
 * change badges, captions, images and the reply or follow button. Read state is one timestamp:
 * rows created after it show an unread indicator, and tapping a row raises the timestamp and
 * rebinds that row.
 */
package notification

import android.content.Context
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.getRelativeTimeCompact
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.SectionItemArgs
import flipboard.gui.section.SectionLinkHandler
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.FollowManager
import flipboard.service.PreferencesStore
import flipboard.service.Section
import flipboard.util.ImageManager
import java.util.ArrayList
import ads.CrashReporter
import prefs.PreferenceKey

/**
 * The activity given here is passed to every holder as its Context. BaseViewHolder.bindClick casts
 * it back to FlipboardActivity before it navigates.
 */
class NotificationAdapter(flActivity: FlipboardActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list for every position lookup. getItems returns this same list typed as read-only,
     * not a copy, so a later updateItems changes what earlier callers see.
     */
    private val items = ArrayList<NotificationListItem>()
    /**
     * Passed to every bind and click. It stays null until updateItems supplies one, and
     * AddViewHolder hides its reply button while it is null.
     */
    private var section: Section? = null

    /**
     * The timestamp of the newest notification that we have marked read through [markNotificationRead].
     */
    private var newestReadNotificationTimestamp by PreferenceKey.longPreference(PreferencesStore.settingsPreferences, "newestReadNotificationTimestamp", -1L)

    private val flActivity: FlipboardActivity = flActivity

    /**
     * Entries whose item is null return early and bind nothing, so a recycled holder keeps its
     * previous content. Binder and ClickBinder are checked separately: the header implements only
     * Binder, and the loading and error rows implement neither.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position].item ?: return
        if (holder is Binder) {
            holder.bind(flActivity, item, section, newestReadNotificationTimestamp)
        }
        if (holder is ClickBinder) {
            // The lambda runs inside the row's click listener, before any navigation. It marks the
            // item read and rebinds only this position. For example, if the stored timestamp is
            // 100 and the tapped row is dated 150, the stored value becomes 150. Other rows dated
            // 150 or less keep their indicator until they are rebound.
            holder.bindClick(flActivity, section, item) {
                if (holder is BaseViewHolder) {
                    markNotificationRead(item.dateCreated)
                    notifyItemChanged(position)
                }
            }
        }
    }


    /**
     * Turns the int from getItemViewType back into an ItemType. Any value fromValue doesn't
     * recognise gets a DefaultViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (ItemType.fromValue(viewType)) {
            ItemType.HEADER -> HeaderViewHolder(flActivity, parent)
            ItemType.LOAD_MORE -> LoadingViewHolder(flActivity, parent)
            ItemType.NETWORK_ERROR -> NetworkErrorViewHolder(flActivity, parent)
            ItemType.ITEM_COMMENT -> ReplyViewHolder(flActivity, parent)
            ItemType.ITEM_RETWEET -> RetweetViewHolder(flActivity, parent)
            ItemType.ITEM_LIKE -> LikeViewHolder(flActivity, parent)
            ItemType.ITEM_ADD -> AddViewHolder(flActivity, parent)
            ItemType.ITEM_ACCEPT_INVITE -> AcceptInviteViewHolder(flActivity, parent)
            ItemType.ITEM_DEFAULT -> DefaultViewHolder(flActivity, parent)
        }
    }

    fun getItems(): List<NotificationListItem> = items

    /**
     * addAll copies the elements into the adapter's own list, so the caller's list object is not
     * kept. notifyDataSetChanged rebinds every row with the new section.
     */
    fun updateItems(section: Section?, items: List<NotificationListItem>) {
        this.section = section

        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * The timestamp only moves forward. Marking an older or equal timestamp does nothing: with 150
     * stored, calls with 120 or 150 leave 150 in place.
     */
    fun markNotificationRead(timestamp: Long) {
        if (timestamp > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = timestamp
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Header, load-more and network-error entries win first. Only other entries look at the
     * notification type, and a null item or any unlisted type becomes ITEM_DEFAULT.
     * TYPE_FOLLOW_YOU and TYPE_INVITE_ACCEPT share the accept-invite holder.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val type = when (item.type) {
            NotificationListItem.ViewType.HEADER -> ItemType.HEADER
            NotificationListItem.ViewType.LOAD_MORE -> ItemType.LOAD_MORE
            NotificationListItem.ViewType.NETWORK_ERROR -> ItemType.NETWORK_ERROR
            else -> {
                when (item.item?.notificationType) {
                    NotificationType.TYPE_COMMENT -> ItemType.ITEM_COMMENT
                    NotificationType.TYPE_RETWEET -> ItemType.ITEM_RETWEET
                    NotificationType.TYPE_LIKE -> ItemType.ITEM_LIKE
                    NotificationType.TYPE_ADD -> ItemType.ITEM_ADD
                    NotificationType.TYPE_FOLLOW_YOU,
                    NotificationType.TYPE_INVITE_ACCEPT -> ItemType.ITEM_ACCEPT_INVITE
                    else -> ItemType.ITEM_DEFAULT
                }
            }
        }
        // The view type is the enum ordinal, and onCreateViewHolder decodes it with the same enum.
        // Reordering the constants therefore changes the numbers but keeps both sides consistent.
        return type.ordinal
    }

    enum class ItemType {
        HEADER,
        LOAD_MORE,
        NETWORK_ERROR,
        ITEM_COMMENT,
        ITEM_ACCEPT_INVITE,
        ITEM_RETWEET,
        ITEM_LIKE,
        ITEM_ADD,
        ITEM_DEFAULT;

        companion object {
            /**
             * Linear search over the constants: 3 gives ITEM_COMMENT, and any out-of-range value
             * such as -1 or 42 gives ITEM_DEFAULT.
             */
            fun fromValue(value: Int) = values().firstOrNull { it.ordinal == value } ?: ITEM_DEFAULT
        }
    }

    /**
     * Receives the read timestamp as an argument, so holders never read the preference themselves.
     */
    private interface Binder {
        fun bind(context: Context, feedItem: FeedItem, section: Section?, newestReadTimestamp: Long)
    }

    /**
     * onClick is the adapter's mark-read callback. Implementations run it before their own
     * navigation.
     */
    private interface ClickBinder {
        fun bindClick(context: Context, section: Section?, feedItem: FeedItem, onClick: () -> Unit)
    }

    /**
     * Only the item's title is shown; the section and the timestamp are ignored.
     */
    private class HeaderViewHolder(context: Context, parent: ViewGroup, view: View =
            LayoutInflater.from(context).inflate(R.layout.content_drawer_row_header, parent, false)) :
            RecyclerView.ViewHolder(view), Binder {

        private val titleView = view.findViewById<TextView>(R.id.title)!!

        override fun bind(context: Context, feedItem: FeedItem, section: Section?, newestReadTimestamp: Long) {
            titleView.text = feedItem.title
        }
    }

    /**
     * Implements neither Binder nor ClickBinder, so binding leaves the inflated layout as it is.
     */
    private class LoadingViewHolder(context: Context, parent: ViewGroup, view: View =
            LayoutInflater.from(context).inflate(R.layout.content_drawer_row_loading, parent, false)) :
            RecyclerView.ViewHolder(view)

    private class NetworkErrorViewHolder(context: Context, parent: ViewGroup, view: View =
            LayoutInflater.from(context).inflate(R.layout.notifications_network_error, parent, false)) :
            RecyclerView.ViewHolder(view)

    /**
     * All notification rows share one layout. Each findViewById result is asserted non-null, so
     * construction throws if the layout lacks one of these ids. The activity is kept for
     * openItem's navigation arguments.
     */
    private abstract class BaseViewHolder(private val activity: FlipboardActivity, parent: ViewGroup, view: View =
            LayoutInflater.from(activity).inflate(R.layout.content_drawer_row_notification, parent, false)) :
            RecyclerView.ViewHolder(view), Binder, ClickBinder {

        private val avatarView = view.findViewById<ImageView>(R.id.row_notification_author_avatar)!!
        private val indicatorView = view.findViewById<View>(R.id.row_notification_indicator_view)!!
        private val attributionBadge = view.findViewById<AttributionBadgeView>(R.id.row_notification_attribution_badge)!!
        private val titleView = view.findViewById<TextView>(R.id.row_notification_title_text)!!
        private val textView = view.findViewById<TextView>(R.id.row_notification_text)!!
        val captionView = view.findViewById<TextView>(R.id.row_notification_caption)!!
        private val mediaView = view.findViewById<FLMediaView>(R.id.row_notification_item_image)!!
        val replyButton = view.findViewById<View>(R.id.row_notification_reply_button)!!
        val followButton = view.findViewById<FollowButton>(R.id.row_notification_follow_button)!!

        init {
            followButton.from = "notification_list"
        }

        /**
         * reset runs first so a recycled holder drops its old image before loading. bindContent
         * comes last because subclasses set the reply and follow visibility there.
         */
        override fun bind(context: Context, feedItem: FeedItem, section: Section?, newestReadTimestamp: Long) {
            mediaView.reset()

            bindTimestamp(feedItem, newestReadTimestamp)
            bindAvatar(context, feedItem)
            bindTitleRow(feedItem)
            bindText(context, feedItem)
            bindCaption(context, feedItem)
            bindImage(context, feedItem)
            bindAttribution()
            bindContent(context, feedItem, section)
        }

        /**
         * If the context is not a FlipboardActivity, no listener is set here.
         */
        override fun bindClick(
            context: Context,
            section: Section?,
            feedItem: FeedItem,
            onClick: () -> Unit
        ) {
            val activity = context as? FlipboardActivity ?: return
            itemView.setOnClickListener {
                onClick()
                val notificationType = feedItem.notificationType

                // Follow notifications, and any notification without referred items, open the
                // first section link. If there is none, they open the action URL instead. In both
                // cases nothing further runs.
                if (notificationType == NotificationType.TYPE_FOLLOW || !feedItem.hasReferredByItems()) {
                    if (!feedItem.sectionLinks.isNullOrEmpty()) {
                        feedItem.sectionLinks?.firstOrNull()?.let {
                            SectionLinkHandler.fromSectionLink(it)
                                .open(activity, "notification_list")
                        }
                    } else {
                        feedItem.actionURL?.let {
                            // Without section links, fall back to the action URL.
                            try {
                                FlipboardUrlHandler.handle(activity, Uri.parse(it), "notification_list", null)
                            } catch (ex: Exception) {
                                // A failure to parse or handle the URL is reported as non-fatal
                                // instead of being thrown from the click.
                                CrashReporter.reportNonFatal(ex, it)
                            }
                        }
                    }
                    return@setOnClickListener
                }
                // The branches below only run while the activity's fragments are resumed.
                // Otherwise the click only marks the row read.
                if (!activity.isFragmentsResumed) return@setOnClickListener

                // A magazine link takes precedence over a community link.
                val socialGroupSectionLink = (feedItem.magazineSectionLink ?: feedItem.communitySectionLink)
                if (notificationType == NotificationType.TYPE_ADD && socialGroupSectionLink != null) {
                    // Grouped add notifications don't single out an item. FollowManager is then
                    // not told, and the section opens without the extra_item_id_to_open extra.
                    val referredFeedItem = if (feedItem.grouped) null else feedItem.referredByItems?.firstOrNull()
                    val validItem = referredFeedItem?.toValidItem()

                    validItem?.let {
                        FollowManager.onItemAdded(socialGroupSectionLink.remoteid, validItem.item)
                    }
                    SectionLinkHandler.fromSectionLink(socialGroupSectionLink)
                        .open(activity, "notification_list") { validItem?.id?.let { putExtra("extra_item_id_to_open", it) } }
                } else if (notificationType == NotificationType.TYPE_ACCEPTED_YOUR_INVITE && socialGroupSectionLink != null) {
                    SectionLinkHandler.fromSectionLink(socialGroupSectionLink)
                        .open(activity, "notification_list")
                } else if (feedItem.actionURL != null && (notificationType == NotificationType.MILESTONE || notificationType == NotificationType.STATS)) {
                    FlipboardUrlHandler.handle(activity, Uri.parse(feedItem.actionURL), "notification_list", null)
                } else {
                    // All other cases open the first referred item with comments not shown. No
                    // referred item means no navigation.
                    feedItem.referredByItems?.getOrNull(0)?.let { referredFeedItem ->
                        openItem(referredFeedItem, section, false)
                    }
                }
            }
        }

        /**
         * By default both buttons are hidden. Subclasses that override this must set each button's
         * visibility themselves.
         */
        protected open fun bindContent(context: Context, feedItem: FeedItem, section: Section?) {
            hideReplyAndFollow()
        }

        /**
         * Navigates with the holder's stored activity, not the click's context.
         */
        fun openItem(referredFeedItem: FeedItem, section: Section?, showComments: Boolean) {
            SocialActionRouter.route(
                SectionNavArgs(activity, section, "notification_list"),
                SectionItemArgs.Item(referredFeedItem, showComments)
            )
        }

        protected open fun bindAttribution() {
            hideAttribution()
        }

        protected open fun bindAvatar(context: Context, feedItem: FeedItem) {
            ImageManager.createRequestBuilder(context)
                    .placeholderResource(R.drawable.avatar_default)
                    .withImage(feedItem.authorImage)
                    .intoImageView(avatarView)

            // The listener is set again on every bind, so it always captures the current item. An
            // item without a userid makes the tap do nothing.
            avatarView.setOnClickListener { openAuthorProfile(context, feedItem.userid ?: return@setOnClickListener) }
        }

        protected open fun bindCaption(context: Context, feedItem: FeedItem) {
            hideCaption()
        }

        protected open fun bindImage(context: Context, feedItem: FeedItem) {
            loadImage(context, feedItem)
        }

        protected open fun bindText(context: Context, feedItem: FeedItem) {
            showText(context, feedItem)
        }

        protected open fun bindTitleRow(feedItem: FeedItem) {
            titleView.setTextOrHide(feedItem.contentTitle)
        }

        protected open fun bindTimestamp(feedItem: FeedItem, newestReadTimestamp: Long) {
            // Strict comparison: with 150 stored, a row dated 150 hides its indicator and one
            // dated 151 shows it. INVISIBLE keeps the indicator's space, so row layout doesn't
            // shift.
            indicatorView.visibility = if (feedItem.dateCreated > newestReadTimestamp) View.VISIBLE else View.INVISIBLE
        }

        protected fun showAttribution(type: AttributionBadgeView.BadgeType) {
            attributionBadge.visibility = View.VISIBLE
            attributionBadge.setAttribution(type)
        }

        protected fun loadImage(context: Context, feedItem: FeedItem) {
            // The first referred item's image is preferred. Otherwise the content image is sized
            // for a square icon of the row icon dimension.
            val activityImageUrl = feedItem.referredByItems?.takeIf { it.isNotEmpty() }?.get(0)?.imageUrl
            val iconSize = context.resources.getDimensionPixelSize(R.dimen.row_icon_size_notification)
            val imageUrl = activityImageUrl ?: feedItem.contentImage?.getBestFitUrl(iconSize, iconSize)
            // Loading happens only when a URL exists, and the media view is shown for it.
            // Otherwise the view is cleared and collapsed.
            if (imageUrl != null) {
                mediaView.visibility = View.VISIBLE
                ImageManager.createRequestBuilder(context)
                        .withUrl(imageUrl)
                        .intoMediaView(mediaView)
            } else {
                hideMedia()
            }
        }

        private fun hideMedia() {
            mediaView.reset()
            mediaView.visibility = View.GONE
        }

        private fun hideAttribution() {
            attributionBadge.visibility = View.GONE
        }

        private fun hideReplyAndFollow() {
            replyButton.visibility = View.GONE
            followButton.visibility = View.GONE
        }

        private fun hideCaption() {
            captionView.visibility = View.GONE
        }

        private fun openAuthorProfile(context: Context, userid: String) {
            val sectionId = Section.profileSectionId(userid)
            SectionLinkHandler.fromSectionId(sectionId)
                .open(context, "notification_list")
        }

        /**
         * When buildSpannedText returns null, the safe call makes the whole result null. The date
         * is then not shown either, and the text view is emptied.
         */
        protected fun showText(context: Context, feedItem: FeedItem, appendTime: Boolean = true) {
            val text = buildSpannedText(context, feedItem.text, feedItem)
            textView.text = if (appendTime) {
                text?.append(buildDateText(context, feedItem))
            } else {
                text
            }
        }

        /**
         * Returns null not only for null text but also when the item has no author display name,
         * since the only non-null return sits inside that check. Only the first match of the name
         * gets spans: for "Ann liked your post" with author "Ann", the bold and clickable spans
         * cover 0 to 3.
         */
        protected fun buildSpannedText(context: Context, text: String?, feedItem: FeedItem): SpannableStringBuilder? {
            if (text != null) {
                val spannableStringBuilder = SpannableStringBuilder(text)
                val authorDisplayName = feedItem.authorDisplayName
                if (authorDisplayName != null) {
                    val start = spannableStringBuilder.indexOf(authorDisplayName)
                    if (start != -1) {
                        val end = start + authorDisplayName.length

                        spannableStringBuilder.setSpan(
                            ads.TypefaceSpan(FlipboardManager.instance.getFontByName("bold")),
                            start,
                            end,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        spannableStringBuilder.setSpan(
                            AuthorClickableSpan(
                                feedItem,
                                context
                            ), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                    return spannableStringBuilder
                }
            }
            return null
        }

        /**
         * The leading space separates the date from the sentence it is appended to. The colour
         * span covers the whole string, space included.
         */
        protected fun buildDateText(context: Context, feedItem: FeedItem): Spannable {
            val dateSpannableStringBuilder = SpannableStringBuilder()
            val date = feedItem.dateCreated
            dateSpannableStringBuilder.append(" ${getRelativeTimeCompact(date, context)}")
            val len = dateSpannableStringBuilder.length
            dateSpannableStringBuilder.setSpan(
                ForegroundColorSpan(resolveAttrData(context, R.attr.textTertiary)),
                0,
                len,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            return dateSpannableStringBuilder
        }

        /**
         * Makes the author's name open their profile. The name is drawn in the primary text colour
         * without an underline, so it looks like bold text rather than a link.
         */
        private class AuthorClickableSpan(
            private val feedItem: FeedItem,
            private val context: Context
        ) :
            ClickableSpan() {

            override fun onClick(widget: View) {
                val userid = feedItem.userid
                if (userid != null) {
                    SectionLinkHandler.fromSectionId(Section.profileSectionId(userid))
                        .open(context, "notification_list")
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = resolveAttrData(context, R.attr.textPrimary)
            }
        }
    }

    /**
     * Shows the comment badge. The reply button opens the first referred item with comments
     * showing, and the follow button is always hidden.
     */
    private class ReplyViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
            BaseViewHolder(activity, parent) {

        override fun bindAttribution() {
            showAttribution(AttributionBadgeView.BadgeType.COMMENT)
        }

        override fun bindContent(context: Context, feedItem: FeedItem, section: Section?) {
            followButton.visibility = View.GONE

            val referredByFeedItems = feedItem.referredByItems
            if (referredByFeedItems.isNullOrEmpty()) {
                replyButton.visibility = View.GONE
            } else {
                replyButton.visibility = View.VISIBLE
                replyButton.setOnClickListener {
                    referredByFeedItems.getOrNull(0)?.let {
                        openItem(it, section, true)
                    }
                }
            }
        }
    }

    /**
     * Uses the ADD badge. The bindImage override calls the same loadImage the base class uses.
     */
    private class RetweetViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
            BaseViewHolder(activity, parent) {

        override fun bindImage(context: Context, feedItem: FeedItem) {
            loadImage(context, feedItem)
        }

        override fun bindAttribution() {
            showAttribution(AttributionBadgeView.BadgeType.ADD)
        }
    }

    /**
     * Uses the LIKE badge; the image is loaded the same way as in the base class.
     */
    private class LikeViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
            BaseViewHolder(activity, parent) {

        override fun bindAttribution() {
            showAttribution(AttributionBadgeView.BadgeType.LIKE)
        }

        override fun bindImage(context: Context, feedItem: FeedItem) {
            loadImage(context, feedItem)
        }
    }

    /**
     * No badge is shown, because the base bindAttribution hides it. The follow button targets the
     * section for the first section link, or is hidden when there is none.
     */
    private class AcceptInviteViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
            BaseViewHolder(activity, parent) {

        override fun bindContent(context: Context, feedItem: FeedItem, section: Section?) {
            replyButton.visibility = View.GONE
            val sectionLinks: List<FeedSectionLink> = feedItem.sectionLinks ?: emptyList()
            if (sectionLinks.isNotEmpty()) {
                followButton.visibility = View.VISIBLE
                followButton.setSection(
                    FlipboardManager.instance.currentUser.getOrCreateSectionFromFeedLink(
                        sectionLinks.get(0)
                    )
                )
            } else {
                followButton.visibility = View.GONE
            }
        }
    }

    private class AddViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
            BaseViewHolder(activity, parent) {

        override fun bindAttribution() {
            showAttribution(AttributionBadgeView.BadgeType.ADD)
        }

        /**
         * The time is appended to the main text only when the first referred item has no text.
         * Otherwise the caption carries that text with the time, so the time appears once.
         */
        override fun bindText(context: Context, feedItem: FeedItem) {
            val referredFeedItem = feedItem.referredByItems?.firstOrNull()?.text
            showText(context, feedItem, referredFeedItem.isNullOrEmpty())
        }

        override fun bindImage(context: Context, feedItem: FeedItem) {
            loadImage(context, feedItem)
        }

        /**
         * The referred item's text gets the same author spans plus the date. If buildSpannedText
         * returns null, the append is skipped and null is passed on.
         */
        override fun bindCaption(context: Context, feedItem: FeedItem) {
            val spannedText = buildSpannedText(context, feedItem.referredByItems?.firstOrNull()?.text, feedItem)

            spannedText?.append(buildDateText(context, feedItem))
            captionView.setTextOrHide(spannedText)
        }

        /**
         * Reply appears only when the first referred item has non-empty text and a section is set.
         * It then opens that item with comments showing.
         */
        override fun bindContent(context: Context, feedItem: FeedItem, section: Section?) {
            followButton.visibility = View.GONE
            val referredText = feedItem.referredByItems?.firstOrNull()?.text
            val referredByFeedItem = feedItem.referredByItems?.firstOrNull()
            if (referredText.isNullOrEmpty() || referredByFeedItem == null || section == null) {
                replyButton.visibility = View.GONE
            } else {
                replyButton.visibility = View.VISIBLE
                replyButton.setOnClickListener {
                    openItem(referredByFeedItem, section, true)
                }
            }
        }
    }

    /**
     * Behaves like the base class: no badge, no buttons, and the standard image and text.
     */
    private class DefaultViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
            BaseViewHolder(activity, parent) {

        override fun bindImage(context: Context, feedItem: FeedItem) {
            loadImage(context, feedItem)
        }
    }
}
