/*
 * Binds a post card item (title with an optional kicker, excerpt, images, paywall badge, publisher
 * avatar and byline) into one of three layouts. The Factory picks the layout from the view type
 * and derives the overlay and small-size flags. The constructor passes those flags to the action
 * bar, footer and paywall helpers. Views that only some layouts contain are looked up as nullable
 * and skipped when absent. bind must run before any click, because both click listeners read the
 * lateinit genericItem that bind sets.
 */
package app.feed

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util2.getColorCompat
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.getHolderColor
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import items.AudioItem
import items.ItemAdContent
import ads.SectionActionHandler
import ads.SectionTextFormatter

/**
 * Card view for common post types that include title, excerpt and image.
 * View types:
 *  [CardType.Type.ItemViewType.ITEM_POST_SMALL]
 *  [CardType.Type.ItemViewType.ITEM_POST_MEDIUM]
 *  [CardType.Type.ItemViewType.ITEM_POST_LARGE]
 *  [CardType.Type.ItemViewType.ITEM_POST_FULL_PAGE]
 */
class GenericItemViewHolder
/**
 * isOverlay is true only for the full-page layout, as create passes it. It switches the helpers,
 * the paywall badge and the byline colour to overlay styling.
 */
private constructor(section: Section,
                    itemView: View,
                    private val isOverlay: Boolean,
                    private val isSmallSize: Boolean,
                    private val actionHandler: SectionActionHandler) : FeedItemViewHolder(itemView) {

    // These five views exist only in some layouts, so every use below goes through a safe call and
    // does nothing when the view is absent.
    private val aspectFrame: FixedAspectRatioFrameLayout? = itemView.findViewById(R.id.package_item_generic_image_aspect_ratio_frame_layout)
    private val smallImageContainer: View? = itemView.findViewById(R.id.package_item_generic_small_image_container)
    private val imageGroup: FLMediaViewGroup? = itemView.findViewById(R.id.package_item_generic_image_group)
    private val backgroundImage: FLMediaView? = itemView.findViewById(R.id.package_item_generic_image_background)
    // The views asserted with !! are expected in all three layouts; if one is missing,
    // construction throws.
    private val paywallIndicator: PaywallIndicatorView = itemView.findViewById(R.id.package_item_generic_paywall_indicator)!!
    private val titleView: TextView = itemView.findViewById(R.id.package_item_generic_title)!!
    private val excerptView: TextView? = itemView.findViewById(R.id.package_item_generic_excerpt)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_item_generic_publisher_avatar)!!
    private val publisherView: TextView = itemView.findViewById(R.id.package_item_generic_publisher_name)!!
    // Used only to colour the kicker prefix of the title.
    private val brandColor: Int by getHolderColor(R.color.brand_red)
    // The byline text colour when isOverlay is set; otherwise the theme's textPrimary attribute is
    // used.
    private val whiteColor = itemView.context.getColorCompat(R.color.white)
    private val layoutHelper: ActionBarBinder =
            ActionBarBinder(itemView, actionHandler, true, isOverlay)
    private val footerHelper: ItemFooterHelper =
            ItemFooterHelper(section, itemView, actionHandler, isOverlay)
    private val menuHelper: PlaybackItemViewHolder = PlaybackItemViewHolder(itemView, actionHandler)
    // Set on each bind. A click before the first bind throws UninitializedPropertyAccessException.
    private lateinit var genericItem: GenericItem

    init {
        itemView.setOnClickListener { actionHandler.openArticle(genericItem.item, itemView, "layout") }
        avatarView.setOnClickListener {
            // If the item has no section link, tapping the avatar does nothing.
            genericItem.sectionLink?.let { actionHandler.openSubsection(it) }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException if a package item other than GenericItem is passed.
        genericItem = packageItem as GenericItem

        layoutHelper.bind(actionBarItem = genericItem)

        val feedItem = genericItem.item.feedItem
        footerHelper.bind(feedItem, genericItem.hasFooter)
        menuHelper.bind(genericItem.item)

        // Audio items get a square frame; everything else gets 1.7778, which is about 16:9.
        aspectFrame?.setAspectRatio(if (genericItem.item is AudioItem) 1f else 1.7778f)

        val context = itemView.context
        // Layouts with a background image show only the first image. With a null or empty list,
        // null is handed to withValidImage.
        if (backgroundImage != null) {
            ImageManager.createRequestBuilder(context)
                    .withValidImage(genericItem.images?.firstOrNull())
                    .into(backgroundImage)
        } else {
            val mediaItems = genericItem.images?.map { FLMediaViewGroup.MediaItem.ImageItem(it) }
            // Both branches set every value, because a recycled holder may still carry the state
            // from a previous item. With images the excerpt is cut to 2 lines; without images it
            // may use 4.
            if (mediaItems != null && mediaItems.isNotEmpty()) {
                excerptView?.maxLines = 2
                aspectFrame?.visibility = View.VISIBLE
                smallImageContainer?.visibility = View.VISIBLE
                imageGroup?.setItems(mediaItems, null, null)
            } else {
                excerptView?.maxLines = 4
                aspectFrame?.visibility = View.GONE
                smallImageContainer?.visibility = View.GONE
            }
        }

        paywallIndicator.visibility = if (genericItem.item.isPaywalled) View.VISIBLE else View.GONE
        paywallIndicator.isOverlay = isOverlay
        paywallIndicator.useSmallVariant = isSmallSize

        // Example: kicker "Update" and title "Storm nears" give "Update. Storm nears", with only
        // "Update. " in brand colour.
        titleView.text = if (genericItem.kicker == null)
            genericItem.title
        else
            SpannableStringBuilder().run {
                val kickerSpan = ForegroundColorSpan(brandColor)
                val start = length
                append("${genericItem.kicker}. ")
                // INCLUSIVE_EXCLUSIVE keeps the title appended next from taking on the kicker
                // colour.
                setSpan(kickerSpan, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                append(genericItem.title)
                // Copies the builder into an immutable spanned text.
                SpannedString(this)
            }

        // MEDIUM shares LARGE's layout, so it must hide the excerpt explicitly.
        if (genericItem.viewType == CardType.Type.ItemViewType.ITEM_POST_LARGE) {
            // Large layout includes excerpt
            excerptView?.setTextOrHide(genericItem.excerpt)
        } else {
            excerptView?.visibility = View.GONE
        }

        val publisherImage = genericItem.sectionLink?.image
        // The footer helper's state is read here, after footerHelper.bind above. The avatar is
        // hidden whenever the footer is hidden, even if an image exists.
        if (publisherImage != null && !footerHelper.isHidden()) {
            avatarView.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context)
                    .withValidImage(publisherImage)
                    .placeholderResource(R.drawable.avatar_default)
                    .removeBorder()
                    .into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }

        // For ad content, the ad label replaces the publisher name, falling back to the name when
        // the label is null. Tapping the section link in the byline opens that subsection.
        publisherView.text = SectionTextFormatter.formatByline(context,
                genericItem.sectionLink, (genericItem.item as? ItemAdContent)?.adLabel ?: genericItem.publisherName,
                genericItem.item.feedItem.itemPrice,
                if (isOverlay) whiteColor else resolveAttrData(context, R.attr.textPrimary),
                FlipboardManager.instance.fontRegular,
                hasService = false, service = null) { actionHandler.openSubsection(it) }

        // Puts a red bolt at the start for breaking items; 0 clears any icon left from a previous
        // bind.
        publisherView.setCompoundDrawablesWithIntrinsicBounds(if (genericItem.isBreaking) R.drawable.ic_redbolt else 0, 0, 0, 0)
    }

    // Can be called apart from bind, for example after the holder is already shown.
    fun refreshPaywall() {
        paywallIndicator.showHintIfNeeded()
    }

    companion object Factory {

        fun create(section: Section,
                   viewType: CardType.Type.ItemViewType,
                   parent: ViewGroup,
                   actionHandler: SectionActionHandler): GenericItemViewHolder {
            // LARGE and MEDIUM share one layout and differ only in whether bind shows the excerpt.
            // Any other view type throws.
            val layout: Int = when (viewType) {
                CardType.Type.ItemViewType.ITEM_POST_LARGE,
                CardType.Type.ItemViewType.ITEM_POST_MEDIUM -> R.layout.package_item_generic_medium_or_large
                CardType.Type.ItemViewType.ITEM_POST_SMALL -> R.layout.package_item_generic_small
                CardType.Type.ItemViewType.ITEM_POST_FULL_PAGE -> R.layout.package_item_generic_full_page
                else -> throw IllegalArgumentException(
                        "View type (" + viewType + ") is not supported by " + GenericItemViewHolder::class.java.simpleName + "!")
            }

            val itemView = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            // Only FULL_PAGE gets overlay styling and only SMALL gets the small paywall badge;
            // MEDIUM and LARGE get neither.
            val isFullPageImage = viewType == CardType.Type.ItemViewType.ITEM_POST_FULL_PAGE
            val isSmallSize = viewType == CardType.Type.ItemViewType.ITEM_POST_SMALL
            return GenericItemViewHolder(section, itemView, isFullPageImage, isSmallSize, actionHandler)
        }
    }
}
