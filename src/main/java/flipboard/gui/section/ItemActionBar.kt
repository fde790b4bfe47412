/*
 * Binds a feed item to a vertical bar with an attribution header, an optional linkified caption, a
 * Compose core-actions row and a more button. bind(section, item, itemView) sets section and item
 * first. It then fills the action visibility and counts, picks a header, and routes clicks through
 * SocialActionRouter. When the item qualifies, itemObserver is added to it while the bar is
 * attached and removed on detach or rebind. onMeasure can hide the caption again when the
 * available height is short.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import ads.setStyle
import ads.findActivity
import ads.linkifySectionLinks
import app.util2.getColorCompat
import app.util2.resolveAttrData
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.gui.findView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.socialServiceLabel

/**
 * Action bar for a feed item: attribution, caption and core actions.
 */
class ItemActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    var item: FeedItem? = null
    var section: Section? = null
    /**
     * Assigned in bind from the item's social service name, with "flipboard" as the default.
     */
    private var configService: ConfigService? = null
    /**
     * These child views come from R.layout.item_action_bar, which is inflated into this layout in
     * init.
     */
    private val coreActionsBar: CoreActionsBar by findView(this, R.id.item_action_bar_core_actions_bar)
    private val moreButton: FLChameleonImageView by findView(this, R.id.item_action_bar_more_button)
    val attribution: ItemActionBarAttribution by findView(this, R.id.item_action_bar_attribution)
    private val captionView: FLTextView by findView(this, R.id.item_action_bar_caption)
    val commentBoxDecorationView: CommentBoxDecorationView by findView(this, R.id.item_action_bar_comment_box)
    /**
     * True only when the item has a socialActivityId or its service is "flipboard". It gates every
     * addObserver, removeObserver and count refresh, so attach, detach and rebind stay paired.
     */
    private var observing: Boolean = false
    /**
     * One instance is kept so that removeObserver gets the same object that addObserver
     * registered.
     */
    private val itemObserver = ItemActionBarCommentaryListener(this)

    private companion object {
        // Opens the item's commentary with the keyboard shown, using "layout_item" as the source,
        // for the section captured when the caption was set.
        private fun onCaptionClick(bar: ItemActionBar, section: Section, item: FeedItem, view: View) {
            val activity = bar.findActivity()
            val args = CommentaryEvent.CommentaryClickedEvent(item, showKeyboard = true)
            SocialActionRouter.handleComment(SectionNavArgs(activity, section, "layout_item"), args)
        }

        private fun onMoreClick(bar: ItemActionBar, section: Section, item: FeedItem, view: View) {
            val navArgs = SectionNavArgs(bar.findActivity(), section, "layout")
            // isExternalService is true when the style that bind set from the item's service label
            // is EXTERNAL or MASTODON.
            val itemActionArgs = ItemActionEvent.ItemActionArgs(
                item,
                view,
                isExternalService = bar.coreActionsBar.coreActionStates.coreActionsConfiguration == CoreActionsStyle.EXTERNAL
                    || bar.coreActionsBar.coreActionStates.coreActionsConfiguration == CoreActionsStyle.MASTODON
            )
            SocialActionRouter.handleSectionInfo(navArgs, itemActionArgs)
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_action_bar, this)
        orientation = VERTICAL
        setBackgroundResource(R.drawable.rich_item_grey_selector)
    }

    /**
     * GONE instead of INVISIBLE, so a hidden decoration takes no space. Both setCaption and
     * onMeasure write it, and the value set in onMeasure is the one in force during layout.
     */
    var showCommentBoxDecoration: Boolean = false
        set(show) {
            field = show
            commentBoxDecorationView.visibility = if (show) View.VISIBLE else View.GONE
        }

    /**
     * If inverted, text and icons use colors meant for a dark background.
     */
    var inverted: Boolean = false
        set(inverted) {
            // Returns early when the value is unchanged, so repeated assignments don't restyle the
            // children. Because the default is false, assigning false first does nothing here.
            if (inverted == field) return
            field = inverted
            updateInvertedState()

            val context = context
            // White for a dark background; otherwise the theme's textPrimary attribute.
            val textColor = if (inverted) context.getColorCompat(R.color.white) else context.resolveAttrData(R.attr.textPrimary)
            attribution.setInverted(this.inverted)
            captionView.setTextColor(textColor)
            captionView.applyLinkColor(inverted)
            commentBoxDecorationView.inverted = inverted
        }

    /**
     * Copies the counts from the item's commentary into the shared states. In a personal section
     * the like and share counts are forced to 0, so an item with 12 likes shows 0, while the
     * comment count is always taken as is.
     */
    private fun updateActionStates(item: FeedItem) {
        val states = coreActionsBar.coreActionStates
        val commentary = item.commentary
        val isSectionPersonal = section?.isPersonal() ?: false

        states.like.count = if (isSectionPersonal) 0 else commentary.likeCount()
        states.like.isSelected = item.isLiked
        states.comment.count = commentary.commentCount()
        states.share.count = if (isSectionPersonal) 0 else commentary.shareCount()
    }

    /**
     * Called by the inverted setter and again by bind, so a rebound bar reapplies the dark
     * background and more-button style.
     */
    private fun updateInvertedState() {
        coreActionsBar.backgroundAlwaysDark  = inverted
        moreButton.setStyle(inverted, darker = false)
    }

    fun setCaption(item: FeedItem?, caption: CharSequence?) {
        // Retweet text blanks the caption text, but the decoration below still follows caption !=
        // null.
        captionView.text = if (item != null && item.isRetweetText) null else caption
        showCommentBoxDecoration = caption != null
        // A local copy, so the null check smart-casts it and the click lambda keeps this section
        // even if the property changes later.
        val section = section
        // The click listener is set only when item, section and caption are all present; otherwise
        // any earlier listener is cleared.
        if (item == null || section == null || caption == null) {
            captionView.setOnClickListener(null)
        } else {
            captionView.setOnClickListener {
                onCaptionClick(this@ItemActionBar, section, item, it)
            }
        }
    }

    /**
     * Sets up the whole bar for one item. The observer is first removed from the previous item,
     * based on the previous bind's observing flag, so a reused bar stops tracking the old item.
     */
    fun bind(section: Section, item: FeedItem, itemView: View) {
        if (observing && isAttachedToWindow) this.item?.removeObserver(itemObserver)
        this.item = item
        this.section = section
        val service = item.socialServiceName() ?: "flipboard"
        configService = FlipboardManager.instance.getConfigServiceOrDefault(service)

        coreActionsBar.coreActionStates.let {
            it.coreActionsConfiguration = CoreActionsStyle.fromDomainName(item.socialServiceLabel ?: "flipboard")
        }
        coreActionsBar.coreActionStates.let {
            // Like is hidden for items that can't be liked or for anonymous users. In personal
            // sections, like and share stay visible but are disabled.
            it.like.isVisible = item.isLikeable && !FlipboardManager.instance.currentUser.isAnonymous
            it.like.isEnabled = !section.isPersonal()
            it.comment.isVisible = true
            it.share.isVisible = item.canShareLink
            it.share.isEnabled = !section.isPersonal()
            it.link.isVisible = item.canShareUrl
        }
        updateInvertedState()

        // Recomputed for the new item before the observer is added. When the bar is not yet
        // attached, onAttachedToWindow adds it instead.
        observing = item.socialActivityId != null || item.service == "flipboard"
        if (observing && isAttachedToWindow) item.addObserver(itemObserver)
        if (observing) updateActionStates(item)
        // Commentary is fetched only when the item reports that it is due at the current time.
        if (observing && item.shouldFetchActivity(System.currentTimeMillis())) FlipboardManager.instance.fetchCommentary(item)

        // The header item also supplies the caption. It comes from the attribution when the item
        // has one, from the status attribution for status items, and is null otherwise.
        val headerValue: FeedItem?
        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = View.VISIBLE
            val attributionItem = attribution.attributionFor(section, item)
            // Image items don't repeat their title as the caption.
            headerValue = if (item.isImage && item.title == attributionItem?.text) null else attributionItem
        } else if (item.isStatus) {
            attribution.visibility = View.VISIBLE
            val socialAttribution = attribution.statusAttribution(section, item)
            // Don't show the caption if it's the same as the social attribution.
            headerValue = if (item === socialAttribution) null else socialAttribution
        } else {
            // INVISIBLE keeps the attribution's space in the layout, unlike GONE.
            attribution.visibility = View.INVISIBLE
            headerValue = null
        }
        val context = context
        val headerText = headerValue?.text
        // A null header or null header text leaves the caption null. setCaption then clears the
        // click listener and hides the decoration.
        val captionText = if (headerValue == null || headerText == null) {
            null
        } else {
            // Section links that fail toValidSectionLink are dropped and don't become links.
            val sectionLinks = headerValue.sectionLinks?.mapNotNull { it.toValidSectionLink() }
            headerText.linkifySectionLinks(
                    sectionLinks,
                    context.getColorCompat(R.color.link_blue),
                    textColor = section.textColorOverride()) {
                // Tapping a linkified section name opens that section link with "layout" as the
                // source.
                SocialActionRouter.openSectionLink(context, it, "layout")
            }
        }
        setCaption(headerValue, captionText)

        // Each provider captures this bind's section, item and itemView. The comment info shows
        // the keyboard only for status items.
        coreActionsBar.onCoreActionClick = SocialActionRouter.createActionHandler(
                provideContext = {
                    SectionNavArgs(this@ItemActionBar.findActivity(), section, "layout")
                },
                provideLikeInfo = {
                    LikeActionInfo.ItemLikeInfo(item, itemView)
                },
                provideCommentInfo = {
                    CommentaryEvent.CommentaryClickedEvent(item, showKeyboard = item.isStatus)
                },
                provideFlipInfo = {
                    TopicActionInfo.ItemActionInfo(item = item, topicName = item.topicName)
                },
                provideShareInfo = {
                    AdOverrideSettings.ItemShareInfo(item)
                },
                provideExternalRepostInfo = {
                    TopicActionInfo.ItemActionInfo(item, item.service, item.topicName)
                },
                provideMastodonBoostInfo = {
                    FeedItemHolder(item)
                }
        )
        moreButton.setOnClickListener {
            onMoreClick(this@ItemActionBar, section, item, it)
        }
    }

    /** Shows the counts of [item] anew (its commentary changed). */
    fun bind(item: FeedItem) = updateActionStates(item)

    /**
     * Re-adds the observer and refreshes the counts, because commentary may have changed while the
     * bar was detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (observing) {
            item?.let {
                it.addObserver(itemObserver)
                updateActionStates(it)
            }
        }
    }

    /**
     * Pairs with onAttachedToWindow, so a detached bar holds no observer on its item.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (observing) {
            item?.removeObserver(itemObserver)
        }
    }

    /**
     * The caption is shown only when the available height is above 300dp and the caption is not
     * empty. At a density of 2 the threshold is 600px, so a height of 500px hides it. Visibility
     * is set before super.onMeasure so that this pass already uses it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
        val threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics)
        val showDescription = maxHeight > threshold && captionView.text.isNotEmpty()
        captionView.visibility = if (showDescription) View.VISIBLE else View.GONE
        showCommentBoxDecoration = showDescription
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
