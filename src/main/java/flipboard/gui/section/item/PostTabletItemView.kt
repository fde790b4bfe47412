/*
 * Renders one feed item as a large tablet card with a title, an excerpt, an image with its
 * attribution, an attribution row, and flip and overflow buttons. bind fills the inflated children
 * from a FeedItem and wires their click handlers. onMeasure then picks one of six ImageLayout
 * arrangements from the content size, the image's original dimensions and the mustFullBleed and
 * oneUp flags. It styles and measures the children for that arrangement and stores it in
 * imageLayout, which onLayout reads to place each child. A successful bind must come before
 * measuring, and measuring before layout.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.applyMargins
import flipboard.gui.findView
import flipboard.gui.getViewColor
import flipboard.gui.getViewDimen
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.AvatarDrawableFactory
import flipboard.gui.section.ItemActionEvent
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.gui.section.TopicActionInfo
import flipboard.model.FeedItem
import flipboard.service.Section
import ads.findActivity
import ads.getLayoutDirection
import ads.setStyle
import kotlin.math.max

/**
 * A default, multi column, large card, item
 */
@SuppressLint("ViewConstructor")
class PostTabletItemView(context: Context) : MarginViewGroup(context), FeedItemView {
    /**
     * Assigned only by bind when both section and item are non-null; getItem and onMeasure read
     * it, so measuring an unbound view throws UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Children come from the item_post_tablet layout that init inflates into this view, looked up
     * by id.
     */
    private val excerptTextView: FLStaticTextView by findView(this, R.id.item_post_tablet_excerpt)
    private val imageView: FLMediaViewGroup by findView(this, R.id.item_post_tablet_image)
    private val imageAttributionTextView: TextView by findView(this, R.id.item_post_tablet_image_attribution)
    private val titleTextView: TextView by findView(this, R.id.item_post_tablet_title)
    private val buttonsContainerView: ViewGroup by findView(this, R.id.item_post_tablet_buttons_container)
    private val flipButton: FLChameleonImageView by findView(this, R.id.item_post_tablet_flip_button)
    private val overflowButton: FLChameleonImageView by findView(this, R.id.item_post_tablet_overflow_button)
    private val attributionView: AttributionTablet by findView(this, R.id.item_post_tablet_attribution)

    /**
     * Spacing used between the title, excerpt and buttons, and between the text column and the
     * image in the side-by-side arrangements.
     */
    private val gap: Int by getViewDimen(this, R.dimen.item_space_mini)
    /**
     * Title color for every arrangement except FULL_BLEED, which uses colorTitleInverted over the
     * darkened image.
     */
    private val primaryTextColor = getContext().resolveAttrData(R.attr.textPrimary)
    private val colorTitleInverted: Int by getViewColor(this, R.color.white)

    /**
     * Given to the image group in bind so that tapping or long-pressing an image behaves like the
     * same gesture on the card itself.
     */
    private val clickListener = View.OnClickListener { performClick() }
    private val longClickListener = View.OnLongClickListener { performLongClick() }

    companion object

    /**
     * Throws ClassCastException unless the child's layout params are MarginLayoutParams; onMeasure
     * edits margins through this on the title, excerpt and buttons container.
     */
    private fun marginLayoutParams(view: View): ViewGroup.MarginLayoutParams =
            view.layoutParams as ViewGroup.MarginLayoutParams

    /**
     * Arrangement chosen in onMeasure. NO_IMAGE is used when there is no usable image or no
     * content space. FULL_BLEED and FULL_BLEED_ONE_UP are only reachable through mustFullBleed.
     * The other three are picked from the image's shape.
     */
    private enum class ImageLayout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT
    }

    /**
     * Written by every onMeasure and read by onLayout, so layout always reflects the latest
     * measure pass.
     */
    private var imageLayout: ImageLayout = ImageLayout.NO_IMAGE

    /** Whether to view full-screen image mode. */
    var mustFullBleed = false

    /**
     * Only consulted when mustFullBleed is true, where it picks FULL_BLEED_ONE_UP over FULL_BLEED;
     * it takes effect on the next measure, since setOneUp does not request one.
     */
    private var oneUp = false

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.item_post_tablet, this)
        // Equal padding on all four sides defines the content box (x0..x1, paddingTop..y1) used by
        // both measure and layout.
        resources.getDimensionPixelSize(R.dimen.item_space).let { padding -> setPadding(padding, padding, padding, padding) }
        // The full-bleed arrangements place the image at (0,0) across the whole width, over the
        // padding, so children must not be clipped to it.
        clipToPadding = false
    }

    /**
     * Cards of this type never allow swiping, whatever the offset.
     */
    override fun canSwipe(offset: Int) = false

    override fun getItem() = feedItem

    /**
     * A null section or item returns at once and leaves the previous content and listeners in
     * place. The item's language sets the layout direction of the card and of both text views, so
     * right-to-left text is laid out mirrored.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) return

        feedItem = item

        val direction = item.language.getLayoutDirection()
        layoutDirection = direction

        titleTextView.layoutDirection = direction
        excerptTextView.layoutDirection = direction

        titleTextView.setTextOrHide(item.strippedTitle)

        excerptTextView.apply {
            // Falls back to the primary item's plain text when there is no stripped excerpt. A
            // non-blank attribution is prefixed with a bullet separator, e.g. "Source • excerpt
            // text".
            val excerpt = item.strippedExcerptText ?: item.primaryItem.plainText
            if (excerpt.isNullOrBlank()) {
                visibility = View.GONE
            } else {
                val attributionText = AvatarDrawableFactory.getAttributionText(section, item)
                setTextWithLanguage(
                        if (!attributionText.isNullOrBlank()) "$attributionText \u2022 $excerpt" else excerpt,
                        item.language)
                visibility = View.VISIBLE
            }
        }

        val image = item.availableImage
        if (image != null) {
            // Up to four croppable images are shown. When the item has none, its single available
            // image is used instead. The image attribution is shown upper-cased.
            val croppableImages = item.getCroppableImages(4)
            imageView.setImages(if (croppableImages.isEmpty()) listOf(image) else croppableImages,
                    clickListener, longClickListener)
            imageView.visibility = View.VISIBLE
            imageAttributionTextView.setTextOrHide(item.imageAttribution?.uppercase())
        } else {
            // onMeasure will also pick NO_IMAGE here, because availableImage is null.
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.apply {
            // The attribution row is bound to the same section and item; onMeasure later sets
            // whether it draws inverted.
            this.bind(section, item)
        }

        flipButton.apply {
            // Hidden for items whose link cannot be shared.
            visibility = if (!item.canShareLink) View.GONE else View.VISIBLE
            setOnClickListener {
                // The listener captures this bind's section and item; a later bind replaces it.
                // Navigation args use the activity hosting this view and the source string
                // "layout".
                SocialActionRouter.dispatchInfo(
                        SectionNavArgs(this@PostTabletItemView.findActivity(), section, "layout"),
                        TopicActionInfo.ItemActionInfo(item, topicName = item.topicName)
                )
            }
        }

        overflowButton.apply {
            setOnClickListener {
                // Passes the overflow button itself along with the item and the tablet flag, with
                // the same navigation args as the flip button.
                SocialActionRouter.handleSectionInfo(
                        SectionNavArgs(this@PostTabletItemView.findActivity(), section, "layout"),
                        ItemActionEvent.ItemActionArgs(item, overflowButton, isTablet = true)
                )
            }
        }
    }

    override fun getView(): PostTabletItemView = this

    /**
     * Reports the flag, not the chosen arrangement: with mustFullBleed set but no usable image
     * this still returns true while imageLayout is NO_IMAGE.
     */
    override fun isFullBleed() = mustFullBleed

    /**
     * x0..x1 and paddingTop..y1 are the content box in local coordinates. Each layoutChild result
     * is added to y to stack the next child below it; where two children share a row, the taller
     * height advances y.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val x0 = paddingLeft
        var y = paddingTop
        val x1 = right - left - paddingRight
        val y1 = bottom - top - paddingBottom

        when (imageLayout) {
            // The image fills the top edge-to-edge. The attribution row and buttons share the row
            // just above the image's bottom edge, and the title sits above that row, over the
            // image. The image attribution and excerpt go below the image.
            ImageLayout.FULL_BLEED -> {
                val imageBottom = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageBottom)

                // Layout text views from the bottom up
                var textY = imageBottom
                textY -= max(layoutChildFromBottom(attributionView, textY, x0, x1, Gravity.START),
                        layoutChildFromBottom(buttonsContainerView, textY, x0, x1, Gravity.END))
                layoutChildFromBottom(titleTextView, textY, x0, x1, Gravity.START)

                layoutChild(imageAttributionTextView, imageBottom, x0, x1, Gravity.END).let { height -> textY = imageBottom + height }
                layoutChild(excerptTextView, textY, x0, x1, Gravity.CENTER_HORIZONTAL)
            }
            // The buttons are pinned to the image's bottom edge at the end side. Below the image
            // the title and attribution stack at the start side while the image attribution and
            // excerpt stack at the end side; y restarts at imageBottom for that second column.
            ImageLayout.FULL_BLEED_ONE_UP -> {
                val imageBottom = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageBottom)

                // Layout text views from the top down
                layoutChildFromBottom(buttonsContainerView, imageBottom, x0, x1, Gravity.END)
                y = imageBottom + layoutChild(titleTextView, imageBottom, x0, x1, Gravity.START)
                y += layoutChild(attributionView, y, x0, x1, Gravity.START)

                y = imageBottom + layoutChild(imageAttributionTextView, imageBottom, x0, x1, Gravity.END)
                layoutChild(excerptTextView, y, x0, x1, Gravity.END)
            }
            ImageLayout.NO_IMAGE -> {
                // Layout title/buttons from the top
                y += max(layoutChild(titleTextView, y, x0, x1, Gravity.START),
                        layoutChild(buttonsContainerView, y, x0, x1, Gravity.END))
                y += layoutChild(attributionView, y, x0, x1, Gravity.CENTER_HORIZONTAL)
                y += layoutChild(excerptTextView, y, x0, x1, Gravity.CENTER_HORIZONTAL)
            }
            ImageLayout.IMAGE_TOP -> {
                // The image sits at the top of the content box, and every following child stacks
                // beneath it.
                layoutChild(imageView, y, x0, x1, Gravity.CENTER_HORIZONTAL).let { height -> y += height }
                y += layoutChild(imageAttributionTextView, y, x0, x1, Gravity.END)
                y += max(layoutChild(titleTextView, y, x0, x1, Gravity.START),
                        layoutChild(buttonsContainerView, y, x0, x1, Gravity.END))
                y += layoutChild(attributionView, y, x0, x1, Gravity.CENTER_HORIZONTAL)
                layoutChild(excerptTextView, y, x0, x1, Gravity.CENTER_HORIZONTAL)
            }
            ImageLayout.IMAGE_RIGHT -> {
                // Text rows come first. The excerpt and image then start at the same y, with the
                // image at the end side and its attribution directly under it. The excerpt was
                // given an anchored area in onMeasure so it flows beside the image.
                y += max(layoutChild(titleTextView, y, x0, x1, Gravity.START),
                        layoutChild(buttonsContainerView, y, x0, x1, Gravity.END))
                y += layoutChild(attributionView, y, x0, x1, Gravity.CENTER_HORIZONTAL)
                layoutChild(excerptTextView, y, x0, x1, Gravity.CENTER_HORIZONTAL)
                layoutChild(imageView, y, x0, x1, Gravity.END).let { height -> y += height }
                layoutChild(imageAttributionTextView, y, x0, x1, Gravity.END)
            }

            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                // Text stacks down the start side. The image starts at paddingTop on the end side,
                // its attribution is pinned to the bottom edge y1, and the buttons sit at the top
                // end over the image.
                with(MarginViewGroup) {
                    y += layoutChild(titleTextView, y, x0, x1, Gravity.START)
                    y += layoutChild(attributionView, y, x0, x1, Gravity.START)
                    layoutChild(excerptTextView, y, x0, x1, Gravity.START)
                    layoutChild(imageView, paddingTop, x0, x1, Gravity.END)
                    layoutChildFromBottom(imageAttributionTextView, y1, x0, x1, Gravity.END)
                    layoutChild(buttonsContainerView, paddingTop, x0, x1, Gravity.END)
                }
            }
        }
    }

    /**
     * Measures are based on the spec sizes alone; the card always reports exactly those sizes at
     * the end, whatever its children need.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width: Int = MeasureSpec.getSize(widthMeasureSpec)
        val height: Int = MeasureSpec.getSize(heightMeasureSpec)
        val adjustedWidth = width - paddingLeft - paddingRight
        val adjustedHeight = height - paddingTop - paddingBottom
        val density = resources.displayMetrics.density
        val dpWidth = adjustedWidth / density
        val dpHeight = adjustedHeight / density
        val titleLength = titleTextView.text.length
        // Title size comes from the content size in dp and the title length. E.g. at density 2
        // with a 1100x700 px content box (550x350 dp) and a 40-character title, the large size is
        // used. Any title over 100 characters, or a box narrower than 300 dp or shorter than 271
        // dp, gets the small size.
        val titleStyle = when {
            dpWidth < 300f || dpHeight < 271f || titleLength > 100 -> R.dimen.section_post_title_small_tablet
            dpWidth > 500f && dpHeight > 271f && titleLength < 60 -> R.dimen.section_post_title_large
            else -> R.dimen.section_post_title_normal_tablet
        }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleStyle).toFloat())

        val image = getItem().availableImage
        // Worked case at density 2 with a 1000x800 px content box and a 1600x900 image. isWide is
        // (1000/800)/(1600/900) ≈ 0.70, not above 2. The spare height is (800 − 900·1000/1600)/2 ≈
        // 119 dp, not above 240, so the result is IMAGE_RIGHT. With an 1400 px height the spare is
        // ≈ 419 dp and the image is landscape and wider than a third of the box, so the result is
        // IMAGE_TOP. A 1000x300 box with a square image gives isWide 3.3, so the result is
        // IMAGE_RIGHT_FULL_HEIGHT.
        val imageLayout: ImageLayout =
                if (adjustedWidth <= 0 || adjustedHeight <= 0 || image == null || image.original_width <= 0 || image.original_height <= 0)
                    ImageLayout.NO_IMAGE
                else if (mustFullBleed) {
                    if (oneUp) ImageLayout.FULL_BLEED_ONE_UP else ImageLayout.FULL_BLEED
                } else {
                    val imageW = image.original_width
                    val imageH = image.original_height
                    val isWide = adjustedWidth / adjustedHeight.toFloat() / (imageW / imageH.toFloat()) > 2f
                    val hasAlternateLayoutSpace = (adjustedHeight - imageH * adjustedWidth / imageW.toFloat()) / density > 240f
                    if (hasAlternateLayoutSpace && imageW > imageH && imageW > adjustedWidth / 3f) ImageLayout.IMAGE_TOP else if (isWide) ImageLayout.IMAGE_RIGHT_FULL_HEIGHT else ImageLayout.IMAGE_RIGHT
                }
        this.imageLayout = imageLayout

        // Margins are cleared every pass so that ones set for a previous arrangement do not carry
        // over; each branch below sets only what it needs.
        marginLayoutParams(titleTextView).setMargins(0, 0, 0, 0)
        marginLayoutParams(excerptTextView).setMargins(0, 0, 0, 0)
        marginLayoutParams(buttonsContainerView).setMargins(0, 0, 0, 0)

        // Used only as the excerpt's height limit in FULL_BLEED.
        val verticalSpace = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)

        when (imageLayout) {
            ImageLayout.FULL_BLEED -> {
                // The darkening foreground, inverted attribution and buttons, and white title keep
                // text readable on top of the image.
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))

                attributionView.setInverted(true)

                flipButton.setStyle(inverted = true, darker = false)
                overflowButton.setStyle(inverted = true, darker = false)

                titleTextView.setTextColor(colorTitleInverted)

                marginLayoutParams(excerptTextView).apply {
                    topMargin = gap
                }

                marginLayoutParams(buttonsContainerView).applyMargins(gap, 0, 0, gap)

                // The image spans the full width including padding and may take at most four
                // fifths of the height, e.g. 800 px of a 1000 px card.
                measureView(imageView,
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height * 4 / 5, MeasureSpec.AT_MOST))

                measureChildWithZeroMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                val imageHeight = getHeightWithMargins(imageView) + getHeightWithMargins(imageAttributionTextView)
                // The excerpt gets exactly the content width. The image, its attribution and the
                // bottom padding are counted as used height, so it only fills what is left below
                // them.
                measureViewWithMargins(excerptTextView,
                        MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY),
                        0,
                        verticalSpace,
                        imageHeight + paddingBottom)

                measureChildWithZeroMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // The attribution row's width leaves room for the buttons, which share its row in
                // onLayout.
                measureChildWithMargins(attributionView, widthMeasureSpec, getWidthWithMargins(buttonsContainerView), heightMeasureSpec, 0)

                measureChildWithZeroMargins(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))

                attributionView.setInverted(false)

                flipButton.setStyle(inverted = true, darker = false)
                overflowButton.setStyle(inverted = true, darker = false)

                titleTextView.setTextColor(primaryTextColor)

                marginLayoutParams(titleTextView).topMargin = gap
                marginLayoutParams(excerptTextView).topMargin = gap
                marginLayoutParams(buttonsContainerView).bottomMargin = gap

                measureChildWithZeroMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // Both text columns get half the content width less the gap, e.g. (1000 − 8) / 2 =
                // 496 px.
                val halfWidth = MeasureSpec.makeMeasureSpec((adjustedWidth - gap) / 2, MeasureSpec.EXACTLY)

                var y: Int
                measureView(attributionView, halfWidth, heightMeasureSpec)
                // y accumulates the height used by the attribution and title, so the full-width
                // image is measured into what remains.
                y = getHeightWithMargins(attributionView)
                measureViewWithMargins(titleTextView, halfWidth, 0, heightMeasureSpec, y)
                y += getHeightWithMargins(titleTextView)
                measureViewWithMargins(imageView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, heightMeasureSpec, y)
                // The image attribution and excerpt share the height left under the image, minus
                // the bottom padding; the excerpt also loses the attribution's height.
                MeasureSpec.makeMeasureSpec(height - getHeightWithMargins(imageView) - paddingBottom, MeasureSpec.AT_MOST).let { size ->
                    measureView(imageAttributionTextView, halfWidth, size)
                    measureViewWithMargins(excerptTextView, halfWidth, 0, size, getHeightWithMargins(imageAttributionTextView))
                }
            }
            ImageLayout.NO_IMAGE -> {
                attributionView.setInverted(false)

                flipButton.setStyle(inverted = false, darker = false)
                overflowButton.setStyle(inverted = false, darker = false)

                titleTextView.setTextColor(primaryTextColor)

                marginLayoutParams(buttonsContainerView).applyMargins(gap, 0, 0, 0)

                measureChildWithZeroMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // The title's width leaves room for the buttons, which share its row.
                measureChildWithMargins(titleTextView, widthMeasureSpec, getWidthWithMargins(buttonsContainerView), heightMeasureSpec, 0)

                measureChildWithZeroMargins(attributionView, widthMeasureSpec, heightMeasureSpec)

                // The excerpt gets what remains after the taller of title and buttons plus the
                // attribution row.
                val titleHeight = max(getHeightWithMargins(buttonsContainerView), getHeightWithMargins(titleTextView)) + getHeightWithMargins(attributionView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, titleHeight)
            }
            ImageLayout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)

                attributionView.setInverted(false)

                flipButton.setStyle(inverted = false, darker = false)
                overflowButton.setStyle(inverted = false, darker = false)

                titleTextView.setTextColor(primaryTextColor)

                marginLayoutParams(titleTextView).topMargin = gap

                marginLayoutParams(buttonsContainerView).applyMargins(gap, gap, 0, 0)

                var y: Int
                // The image takes the content width and at most three fifths of the content
                // height. y then accumulates each measured height so later children only get what
                // is left.
                measureView(imageView,
                        MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(adjustedHeight * 3 / 5, MeasureSpec.AT_MOST))
                y = getHeightWithMargins(imageView)

                measureChildWithZeroMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                y += getHeightWithMargins(imageAttributionTextView)
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, y).let { y += getHeightWithMargins(attributionView) }

                measureChildWithZeroMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, getWidthWithMargins(buttonsContainerView), heightMeasureSpec, y)
                y += max(getHeightWithMargins(buttonsContainerView), getHeightWithMargins(titleTextView))

                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, y)
            }
            ImageLayout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)

                attributionView.setInverted(false)

                flipButton.setStyle(inverted = false, darker = false)
                overflowButton.setStyle(inverted = false, darker = false)

                titleTextView.setTextColor(primaryTextColor)

                marginLayoutParams(buttonsContainerView).applyMargins(gap, 0, 0, 0)

                measureChildWithZeroMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                measureChildWithZeroMargins(attributionView, widthMeasureSpec, heightMeasureSpec)

                var y: Int
                getHeightWithMargins(attributionView).let { height -> y = height }
                measureChildWithMargins(titleTextView, widthMeasureSpec, getWidthWithMargins(buttonsContainerView), heightMeasureSpec, y)
                y += max(getHeightWithMargins(buttonsContainerView), getHeightWithMargins(titleTextView))

                // The image must fit a box half the content width by the height left below the
                // text rows, keeping its aspect ratio. E.g. a 1000x800 box, gap 8 and y 200 give a
                // 496x600 box with ratio ≈ 0.83. An image of ratio 1.5 is at least that, so its
                // height becomes 496 / 1.5 ≈ 330.
                var imageW: Int = (adjustedWidth - gap) / 2
                var imageH: Int = adjustedHeight - y
                val boundsAspectRatio = imageW / imageH.toFloat()
                // image is non-null here because a null image selects NO_IMAGE above.
                val imageAspectRatio = image!!.aspectRatio()
                if (imageAspectRatio >= boundsAspectRatio) {
                    imageH = (imageW / imageAspectRatio).toInt()
                } else {
                    imageW = (imageH * imageAspectRatio).toInt()
                    // A tall, narrow image is hidden along with its attribution when fitting the
                    // height makes it narrower than 120 px, e.g. a ratio of 0.15 over 600 px gives
                    // 90. bind makes both visible again on the next item with an image.
                    if (imageW < 120) {
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }

                measureView(imageView,
                        MeasureSpec.makeMeasureSpec(imageW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(imageH, MeasureSpec.EXACTLY))

                val measuredImageHeight = getHeightWithMargins(imageView)
                val measuredImageWidth = getWidthWithMargins(imageView)
                // The image attribution is limited to the image's width and placed under it.
                measureViewWithMargins(imageAttributionTextView, MeasureSpec.makeMeasureSpec(measuredImageWidth, MeasureSpec.AT_MOST), 0,
                        MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.AT_MOST),
                        y + measuredImageHeight)

                // The excerpt must be positioned to the left of the image
                excerptTextView.setAnchoredPosition(FLStaticTextView.Anchor.TOP_RIGHT,
                        adjustedWidth - (gap + measuredImageWidth),
                        measuredImageHeight + getHeightWithMargins(imageAttributionTextView))
                // Measured with the full width and the heights above counted as used; the anchored
                // area set just before carries the image's measured width and height plus its
                // attribution.
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, y)
            }
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))

                attributionView.setInverted(false)

                flipButton.setStyle(inverted = true, darker = false)
                overflowButton.setStyle(inverted = true, darker = false)

                titleTextView.setTextColor(primaryTextColor)

                // Half of the content width less the gap caps the image and its attribution; the
                // text column takes the rest.
                val halfWidth = (adjustedWidth - gap) / 2

                marginLayoutParams(buttonsContainerView).applyMargins(0, gap, gap, 0)

                measureChildWithZeroMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                val atMost = MeasureSpec.makeMeasureSpec(halfWidth, MeasureSpec.AT_MOST)
                val sizeSpec = MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.AT_MOST)
                // The image attribution is measured first, so its height can be taken from the
                // image's height limit. It is then measured again at the image's actual width so
                // it never extends past the image.
                measureView(imageAttributionTextView, atMost, sizeSpec)
                measureViewWithMargins(imageView, atMost, 0, sizeSpec, getHeightWithMargins(imageAttributionTextView))
                val imageItemsWidth = getWidthWithMargins(imageView)
                measureView(imageAttributionTextView, MeasureSpec.makeMeasureSpec(imageItemsWidth, MeasureSpec.AT_MOST), sizeSpec)

                // Every text child loses the image's width plus the gap. Heights stack as
                // attribution, then title, then excerpt.
                imageItemsWidth.plus(gap).let { textWidthOffset ->
                    measureChildWithMargins(attributionView, widthMeasureSpec, textWidthOffset, heightMeasureSpec, 0)
                    measureChildWithMargins(titleTextView, widthMeasureSpec, textWidthOffset, heightMeasureSpec, getHeightWithMargins(attributionView))
                    measureChildWithMargins(excerptTextView, widthMeasureSpec, textWidthOffset, heightMeasureSpec, getHeightWithMargins(attributionView) + getHeightWithMargins(titleTextView))
                }
            }
        }

        // The card always takes exactly the size its specs give.
        setMeasuredDimension(width, height)
    }

    /**
     * Takes effect only on the next measure; nothing here requests one.
     */
    fun setOneUp(oneUp: Boolean) {
        this.oneUp = oneUp
    }
}
