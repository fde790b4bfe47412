/*
 * Shows the attribution header of a feed item on tablets: the author's avatar and name, a "flipped
 * by" line or a reshare byline, a service icon with a subtitle of date, service and reason, and
 * topic and pinned tags. bind() fills every child from a Section and FeedItem, and onMeasure and
 * onLayout then place them by hand. The flipped line runs across the top, the avatar sits at the
 * start, the tags sit at the end, and the title, byline and subtitle stack beside the avatar.
 * Attaching to a window adds an observer to the item's original and follows its pinned state, and
 * detaching removes the observer. bind() must run before a click or an attach, because section and
 * item are lateinit.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import app.util.getRelativeTime
import app.util2.StringFormatter
import app.util2.getColorCompat
import app.util2.getDrawableCompat
import app.util2.nullIfBlank
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import ads.TextAutoSizer
import ads.findActivity
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.gui.findView
import flipboard.gui.getServiceDisplayName
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

class AttributionTablet(context: Context, attrs: AttributeSet?) : MarginViewGroup(context, attrs), Attributable {

    private val titleTextView: FLTextView by findView(R.id.attribution_title)
    private val avatarImageView: ImageView by findView(R.id.attribution_avatar)
    private val serviceIconView: FLMediaView by findView(R.id.attribution_service_icon)
    private val subtitleTextView: FLTextView by findView(R.id.attribution_subtitle)
    private val flippedTitleTextView: FLTextView by findView(R.id.flipped_attribution_title)
    private val pinnedTagView: PinnedItemTag by findView(R.id.attribution_pinned_tag)
    private val relatedTopicTagView: TopicTagView by findView(R.id.attribution_topic_tag)
    private val retweetIconView: ImageView by findView(R.id.retweet_icon)
    private val retweetAuthorTextView: FLStaticTextView by findView(R.id.attribution_retweet_author)
    private var retweetViews: List<View> = emptyList()

    /**
     * Reading section, item or serviceItem before bind() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem
    /**
     * Starts as item.primaryItem, and bind() replaces it with that item's original when the two
     * differ, so the avatar, title and service icon describe the original.
     */
    private lateinit var serviceItem: FeedItem

    /**
     * Changed only through setInverted; when true, text is drawn in white instead of theme
     * colours.
     */
    private var inverted: Boolean = false

    private val observer = ItemObserver(this)

    init {
        // The listener reads section and item at click time, so a click before bind() throws.
        setOnClickListener {
            val activity = findActivity()
            SocialActionRouter.route(SectionNavArgs(activity, section, "layout_button"), CommentaryEvent.CommentaryClickedEvent(item))
        }
    }

    /**
     * Builds the subtitle from up to three parts: relative date, service display name and a reason
     * line. Null parts are dropped and the rest are joined with the dot_separator string, so a
     * date and a service with no reason give two parts and one separator.
     */
    private fun updateSubtitle() {
        val dateString = if (!item.hideTimelineDate()) getRelativeTime(item.dateCreated, context, false) else null
        val serviceName: String? = nullIfBlank(getServiceDisplayName(context, serviceItem))
        var reasonText: String? = null

        val note = item.reason
        val sectionLink = note?.sectionLinks?.getOrNull(0)

        // A reason shows only when the note's first section link points to a section other than
        // the one on screen. The note's own text is preferred over the link's referringText.
        if (note != null && sectionLink != null) {
            if (!section.isSameSection(sectionLink)) {
                reasonText = note.text ?: sectionLink.referringText
            }
        }

        val separator = resources.getString(R.string.dot_separator)
        subtitleTextView.setTextOrHide(listOfNotNull(dateString, serviceName, reasonText).joinToString(separator))

        // Runs on every bind, so the title colours always match the current inverted state.
        updateTitleColor()
    }

    /**
     * White when inverted, otherwise the theme's textPrimary; both title views get the same
     * colour.
     */
    private fun updateTitleColor() {
        val defaultTextColor: Int
        if (inverted) {
            defaultTextColor = getColorCompat(context, R.color.white)
        } else {
            defaultTextColor = resolveAttrData(context, R.attr.textPrimary)
        }
        titleTextView.setTextColor(defaultTextColor)
        flippedTitleTextView.setTextColor(defaultTextColor)
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        // Resets the optional byline views first, so a reused view does not keep the previous
        // item's flip or reshare line; only the branches below show them again.
        flippedTitleTextView.visibility = View.GONE
        retweetIconView.visibility = View.GONE
        retweetAuthorTextView.visibility = View.GONE
        serviceItem = item.primaryItem
        val original = serviceItem.findOriginal()
        val sectionLink = item.authorSectionLink
        // A user item is its own primary item and carries an author section link, so its title and
        // avatar come from that link and no service icon is shown.
        if (item === serviceItem && sectionLink != null) {

            // this is a user item
            titleTextView.text = sectionLink.title

            if (sectionLink.image != null) {
                avatarImageView.visibility = View.VISIBLE
                ImageManager.createRequestBuilder(context).circleCrop().load(sectionLink.image).placeholderResource(R.drawable.avatar_default).intoImageView(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }
            serviceIconView.visibility = View.GONE

        } else {
            // Used as the link colour for magazine links in the flip lines; textSecondary when not
            // inverted.
            val defaultTextColor: Int
            if (inverted) {
                defaultTextColor = getColorCompat(context, R.color.white)
            } else {
                defaultTextColor = resolveAttrData(context, R.attr.textSecondary)
            }
            // When the primary item has a distinct original, the item was passed on. A primary
            // from the "flipboard" service yields a "flipped by" line, and any other service
            // yields a reshare icon plus author byline.
            if (original !== serviceItem) {
                val oldServiceItem = serviceItem
                serviceItem = original
                if (oldServiceItem.service == "flipboard") {
                    flippedTitleTextView.setVisibility(View.VISIBLE)
                    val authorDisplayName = oldServiceItem.authorDisplayName
                    val magazine = oldServiceItem.magazineSectionLink
                    // The magazine is named only when it is not the section being viewed;
                    // otherwise only the flipper's name is shown.
                    if (magazine != null && !section.isSameSection(magazine)) {
                        val flippedTitle = StringFormatter.format(resources.getString(R.string.flipped_by_user_in_magazine_tablet_format), authorDisplayName, magazine.title)
                        flippedTitleTextView.text = TextAutoSizer.buildLinkedText(flippedTitle, listOf(magazine), section, item.flintAd, "sectionLink", defaultTextColor, false, null)
                    } else {
                        flippedTitleTextView.text = StringFormatter.format(resources.getString(R.string.flipped_by_user_format), authorDisplayName)
                    }
                } else {
                    retweetAuthorTextView.visibility = View.VISIBLE
                    // For status items the byline shows the outer item's author; otherwise it
                    // shows the original's author.
                    if (item.isStatus) {
                        retweetAuthorTextView.text = item.authorDisplayName
                    } else {
                        retweetAuthorTextView.text = original.authorDisplayName
                    }
                    retweetIconView.visibility = View.VISIBLE
                    retweetViews = listOf(retweetIconView, retweetAuthorTextView)
                }
            }
            val image = serviceItem.authorImage
            val avatarURL = if (image != null) image.smallestAvailableUrl else null
            if (avatarURL != null) {
                avatarImageView.visibility = View.VISIBLE
                ImageManager.createRequestBuilder(context).circleCrop().withUrl(avatarURL).placeholderResource(R.drawable.avatar_default).intoImageView(avatarImageView)
            } else {
                avatarImageView.visibility = View.GONE
            }

            val magazineLink = if (serviceItem.service == "flipboard") serviceItem.magazineSectionLink else null
            // The title becomes "flipped by user in magazine" only for a flipboard item with a
            // non-blank magazine title from another section. Otherwise it is the author name
            // linked to the author's section links, always coloured textSecondary, even when
            // inverted.
            if (magazineLink != null && !magazineLink.title.isNullOrBlank() && !section.isSameSection(magazineLink)) {
                val flippedTitle = StringFormatter.format(resources.getString(R.string.flipped_by_user_in_magazine_format), serviceItem.authorDisplayName, magazineLink.title)
                titleTextView.text = TextAutoSizer.buildLinkedText(flippedTitle, listOf(magazineLink), section, item.flintAd, "sectionLink", defaultTextColor, false, null)
            } else {
                titleTextView.text = TextAutoSizer.buildLinkedText(serviceItem.authorDisplayName, serviceItem.sectionLinks, section, null, "layout", resolveAttrData(context, R.attr.textSecondary), false, null)
            }

            // The config entry is looked up first, but the icon shows only when the service is
            // non-null, is not "googlereader" and has an icon URL.
            val service = FlipboardManager.getInstance().getConfigServiceOrDefault(serviceItem.service)
            if (serviceItem.service != null) {
                if (serviceItem.service != "googlereader" && service.icon != null) {
                    serviceIconView.visibility = View.VISIBLE
                    ImageManager.createRequestBuilder(context).withUrl(service.icon).intoMediaView(serviceIconView)
                } else {

                    serviceIconView.visibility = View.GONE
                }
            } else {
                serviceIconView.visibility = View.GONE
            }

        }

        updateSubtitle()

        val topicSectionLink = item.topicSectionLink
        if (topicSectionLink != null && !topicSectionLink.title.isNullOrBlank()) {
            relatedTopicTagView.bindTopic(section, item, topicSectionLink)
            relatedTopicTagView.visibility = View.VISIBLE
        } else {
            relatedTopicTagView.visibility = View.GONE
        }

        pinnedTagView.setTabletColorScheme(true)
        pinnedTagView.visibility = if (item.pinned) View.VISIBLE else View.GONE

        // Checked after both branches so that hideAvatar overrides any visibility chosen above.
        if (item.hideAvatar) {
            avatarImageView.visibility = View.GONE
        }
        val compoundDrawable: Drawable?
        if (item.contentQuality == "high") {
            compoundDrawable = getDrawableCompat(context, R.drawable.ic_redbolt)
        } else {
            compoundDrawable = null
        }
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(compoundDrawable, null, null, null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Uses the same expression as onDetachedFromWindow, so the observer is removed from the
        // object it was added to.
        item.primaryItem.findOriginal().addObserver(observer)
        // Live pinned updates override the visibility that bind() set from item.pinned.
        section.observeItemPinned(this, item.id).subscribe { hasPinnedItem ->
            pinnedTagView.visibility = if (hasPinnedItem) View.VISIBLE else View.GONE
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        item.primaryItem.findOriginal().removeObserver(observer)
    }

    /**
     * Lays children out in the order used by onMeasure: the flipped line, then the avatar and tag
     * row, then the title, byline and subtitle beside the avatar.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        var layoutX = paddingLeft
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        var layoutY = paddingTop

        val helper = MarginViewGroup

        // The flipped title spans the full content width, and everything below starts after its
        // height.
        layoutY += helper.layoutAtTop(flippedTitleTextView, layoutY, layoutX, right, Gravity.START)

        // Vertically center the avatar, the topic tag and the pinned tag on the taller of the avatar and the topic tag.
        val avatarHeight = helper.getHeightWithMargins(avatarImageView)
        val relatedTopicHeight = helper.getHeightWithMargins(relatedTopicTagView)
        val pinnedTagHeight = helper.getHeightWithMargins(pinnedTagView)
        // Example: with an avatar of 40 and a topic tag of 24, staticHeight is 40, so the avatar
        // sits at layoutY and the tag at layoutY + 8. layoutY is not advanced here, so the title
        // starts level with the avatar's top.
        val staticHeight = Math.max(avatarHeight, relatedTopicHeight)
        var centeredLayoutY = (staticHeight - avatarHeight) / 2 + layoutY
        helper.layoutAtTop(avatarImageView, centeredLayoutY, layoutX, right, Gravity.START)

        centeredLayoutY = (staticHeight - relatedTopicHeight) / 2 + layoutY
        helper.layoutAtTop(relatedTopicTagView, centeredLayoutY, layoutX, right, Gravity.END)
        val relatedTopicWidth = if (relatedTopicTagView.visibility == View.VISIBLE) relatedTopicTagView.measuredWidth else 0

        centeredLayoutY = (staticHeight - pinnedTagHeight) / 2 + layoutY
        // The pinned tag is right-aligned against the topic tag's left edge when the tag is
        // visible, and against the content edge when it is not.
        helper.layoutAtTop(pinnedTagView, centeredLayoutY, layoutX, right - relatedTopicWidth, Gravity.END)

        // Title
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val avatarWidth = helper.getWidthWithMargins(avatarImageView)
        // In RTL the text column's start edge is the right edge minus the avatar width; in LTR it
        // is the left padding plus the avatar width.
        layoutX = if (rtl) right - avatarWidth else paddingLeft + avatarWidth
        helper.layoutAtStart(titleTextView, layoutX, layoutY, bottom, Gravity.TOP, rtl)
        layoutY += helper.getHeightWithMargins(titleTextView)

        // Byline
        val retweetIconHeight = helper.getHeightWithMargins(retweetIconView)
        val retweetAuthorHeight = helper.getHeightWithMargins(retweetAuthorTextView)
        // Centres the icon and the author in one row. With an icon of 16 and an author of 20, the
        // icon is offset by 2 and the author by 0, and the row advances 20.
        centeredLayoutY = (Math.max(retweetIconHeight, retweetAuthorHeight) - retweetIconHeight) / 2 + layoutY
        val retweetIconWidth = helper.layoutAtStart(retweetIconView, layoutX, centeredLayoutY, bottom, Gravity.TOP, rtl)
        centeredLayoutY = (Math.max(retweetIconHeight, retweetAuthorHeight) - retweetAuthorHeight) / 2 + layoutY
        helper.layoutAtStart(retweetAuthorTextView, layoutX + retweetIconWidth, centeredLayoutY, bottom, Gravity.TOP, rtl)
        layoutY += Math.max(helper.getHeightWithMargins(retweetIconView), helper.getHeightWithMargins(retweetAuthorTextView))

        // Subtitle
        val serviceIconHeight = helper.getHeightWithMargins(serviceIconView)
        val subtitleHeight = helper.getHeightWithMargins(subtitleTextView)

        // Center the service icon against a single subtitle line.
        val maxLineCount = subtitleTextView.lineCount.coerceAtLeast(1)
        val averageSubtitleRowHeight = subtitleHeight / maxLineCount
        val layoutHeight = Math.max(serviceIconHeight, averageSubtitleRowHeight)
        serviceIconHeight.let { centeredLayoutY = layoutY + (layoutHeight - serviceIconHeight) / 2 }
        val serviceIconWidth = helper.layoutAtStart(serviceIconView, layoutX, centeredLayoutY, bottom, Gravity.TOP, rtl)
        // The subtitle itself is not centred; it starts at the row top, right after the icon.
        helper.layoutAtStart(subtitleTextView, layoutX + serviceIconWidth, layoutY, bottom, Gravity.TOP, rtl)

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is taken from the spec size whatever its mode; the height is computed from the
        // content.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Used to calculate measured height, will start at the vertical padding and grow with the content.
        var internalHeight = paddingTop + paddingBottom

        measureChildWithZeroMargins(flippedTitleTextView, widthMeasureSpec, heightMeasureSpec)
        val helper = MarginViewGroup
        internalHeight += helper.getHeightWithMargins(flippedTitleTextView)


        measureChildWithZeroMargins(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        val avatarWidth = helper.getWidthWithMargins(avatarImageView)

        // Half of the content width left after the avatar is deducted when measuring the tags,
        // which caps the tags at about half of that space. Example: width 800, no padding and an
        // avatar of 48 give sidePadding 376, so the topic tag is measured with 424 already used.
        val sidePadding = (width - paddingLeft - paddingRight - avatarWidth) / 2
        var widthUsed = avatarWidth
        measureChildWithMargins(relatedTopicTagView, widthMeasureSpec, widthUsed + sidePadding, heightMeasureSpec, 0)
        widthUsed += helper.getWidthWithMargins(relatedTopicTagView)
        measureChildWithMargins(pinnedTagView, widthMeasureSpec, widthUsed + sidePadding, heightMeasureSpec, 0)
        widthUsed += helper.getWidthWithMargins(pinnedTagView)
        // The title, byline and subtitle are measured with the avatar and both tags deducted, so
        // text stops short of the tags. The byline and subtitle also deduct their icon's width.
        measureChildWithMargins(titleTextView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
        val titleHeight = helper.getHeightWithMargins(titleTextView)

        measureChildWithMargins(retweetIconView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
        measureChildWithMargins(retweetAuthorTextView, widthMeasureSpec, widthUsed + helper.getWidthWithMargins(retweetIconView), heightMeasureSpec, 0)
        val firstLineHeight = Math.max(helper.getHeightWithMargins(retweetIconView),
                helper.getHeightWithMargins(retweetAuthorTextView))

        measureChildWithMargins(serviceIconView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, widthUsed + helper.getWidthWithMargins(serviceIconView), heightMeasureSpec, 0)
        val secondLineHeight = Math.max(helper.getHeightWithMargins(serviceIconView),
                helper.getHeightWithMargins(subtitleTextView))

        // The height is the greater of the text column and the avatar/topic row. Example: title
        // 30, byline 0 and subtitle 20 give 50, which beats an avatar of 40. The pinned tag is not
        // counted.
        val textContainerHeight = titleHeight + firstLineHeight + secondLineHeight
        val staticHeight = Math.max(helper.getHeightWithMargins(avatarImageView),
                helper.getHeightWithMargins(relatedTopicTagView))
        internalHeight += Math.max(textContainerHeight, staticHeight)

        setMeasuredDimension(width, internalHeight)
    }

    override fun setInverted(inverted: Boolean) {
        // Colours change only when the state flips.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateTitleColor()
            flippedTitleTextView.applyLinkColor(inverted)
            titleTextView.applyLinkColor(inverted)
            subtitleTextView.applyLinkColor(inverted)
            // The subtitle text uses white_70 when inverted and the theme's textTertiary
            // otherwise.
            subtitleTextView.setTextColor(if (inverted) getColorCompat(context, R.color.white_70) else resolveAttrData(context, R.attr.textTertiary))
        }
        // The background is set on every call, so even a first call with the current value applies
        // the matching selector.
        setBackgroundResource(if (inverted) R.drawable.rich_item_white_selector else R.drawable.rich_item_grey_selector)
    }
}
