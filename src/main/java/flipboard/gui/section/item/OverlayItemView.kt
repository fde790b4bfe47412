/*
 * Renders a feed item as a full-bleed image plus overlay images and text positioned over it.
 * Before bind, callers set the content bounds and the page index. bind adds the background image
 * for single-page image items, then creates one child view per overlay that targets this page
 * index. Each overlay is placed with gravity and margins, and its vertical insets are scaled by
 * the available content height. Image overlays are remembered so setCarouselPageActive can pass
 * the page's active state to them. Taps on overlays with a click-out URL go through the ad runtime
 * when the item carries a flint ad; otherwise they go through the app's URL handler, falling back
 * to an ACTION_VIEW intent.
 */
package flipboard.gui.section.item

import ads.activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.util2.DisplayUtils
import app.util2.getColorCompat
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.CarouselItemBindable
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.AdRuntime
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.util.ImageManager
import imaging.ImageSizeCheck

class OverlayItemView(context: Context) : FrameLayout(context), FeedItemView, CarouselItemBindable {
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    /**
     * Pixels reserved above the content area. availableHeight starts at the screen height until
     * setContentBounds replaces it.
     */
    private var topOffset = 0
    /**
     * While this is -1, only overlays whose targetMultipageIndex is -1 are shown.
     */
    private var pageIndex = -1
    private var availableHeight = DisplayUtils.getScreenHeight()
    /**
     * Added to each inset before dp-to-px conversion, so it acts as 12 dp of padding.
     */
    private val paddingPx = 12
    /**
     * Overlay font sizes are multiplied by this, so 20 becomes 18.
     */
    private val fontScale = 0.9
    /**
     * Holds the image overlays created by the latest bind.
     */
    private var mediaViews: List<FLMediaView> = emptyList()

    init {
        background = ColorDrawable(Color.TRANSPARENT)
    }

    /**
     * For a flint ad, the URL is opened through AdRuntime and the item's click-tracking URLs are
     * reported. Otherwise the app's URL handler gets the first chance, and if it declines, a
     * generic view intent is started.
     */
    private fun onClickOutClicked(url: String, view: View) {
        val ad = getItem().flintAd
        if (ad != null) {
            AdRuntime.openUrl(
                context = activity(),
                section = section,
                flintAd = ad,
                url = url
            )
            AdRuntime.trackClick(
                clickTrackingUrls = getItem().clickTrackingUrls,
                flintAd = ad
            )
        } else {
            val handled = FlipboardUrlHandler.handleUrl(
                context,
                Uri.parse(url),
                "advertisement",
                null
            )
            if (!handled) {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse(url)
                    )
                )
            }
        }
    }

    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        for (overlay in overlays) {
            // Overlays aimed at other pages of a multipage item are skipped.
            if (overlay.targetMultipageIndex != pageIndex) continue
            val image = overlay.image
            val text = overlay.text
            // An image wins when an overlay has both image and text. An overlay with neither
            // produces no view.
            val v: View? = when {
                image != null -> {
                    val imageView = FLMediaView(context)
                    // No-crop images use CENTER_INSIDE. All other images are fit-centered both in
                    // the view and in the load request.
                    if (image.noCrop()) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                        ImageManager.createRequestBuilder(context)
                            .load(image)
                            .intoMediaView(imageView)
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                        ImageManager.createRequestBuilder(context)
                            .load(image).fitCenter()
                            .intoMediaView(imageView)
                    }
                    // Tracked so setCarouselPageActive reaches this view.
                    mediaViews = mediaViews + imageView
                    imageView
                }
                text != null -> {
                    FLStaticTextView(context).apply {
                        setText(text)
                        val fontWeight = overlay.fontWeight
                        val fontType = overlay.fontType
                        if (fontWeight != null && fontType != null) {
                            setTypeface(FlipboardManager.getInstance().getFontByWeight(fontWeight, fontType))
                        }
                        setLineSpacing(0f, overlay.lineHeightMultiple)
                        setTextColor(context.getColorCompat(R.color.text_white))
                        // The size is in dp and truncated, so a font size of 15 gives 13.5, which
                        // becomes 13.
                        setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, (overlay.fontSize * fontScale).toInt())
                    }
                }
                else -> null
            }
            if (v != null) {
                overlay.clickOutURL?.let { url -> v.setOnClickListener { onClickOutClicked(url, it) } }
                val lp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Unrecognised alignment strings contribute no gravity bits.
                val vgravity: Int = when (overlay.verticalAlignment) {
                    "top" -> Gravity.TOP
                    "center" -> Gravity.CENTER_VERTICAL
                    "bottom" -> Gravity.BOTTOM
                    else -> 0
                }
                val hgravity = when (overlay.horizontalAlignment) {
                    "left" -> Gravity.LEFT
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right" -> Gravity.RIGHT
                    else -> 0
                }
                lp.gravity = hgravity or vgravity
                var leftInset = overlay.leftInset
                var rightInset = overlay.rightInset
                // Centered image overlays drop their horizontal insets. Centered text uses the
                // larger inset on both sides, so insets of 8 and 20 become 20 and 20.
                if (hgravity == Gravity.CENTER_HORIZONTAL) {
                    // Don't let center horizontal use asymmetric padding, lest we end up off-center
                    if (image != null) {
                        leftInset = 0f
                        rightInset = 0f
                    } else if (rightInset > leftInset) {
                        leftInset = rightInset
                    } else {
                        rightInset = leftInset
                    }
                }
                // Vertical insets shrink with the share of screen height the content gets. For a
                // 2000 px screen, availableHeight 1600 and topOffset 200, heightDelta is 1400 and
                // the scale is 0.7. A topInset of 40 then gives 40·0.7 + 12 = 40, which is passed
                // to clampToPx with a limit of 1400.
                val heightDelta = availableHeight - topOffset
                val heightScale = heightDelta.toFloat() / DisplayUtils.getScreenHeight()
                lp.leftMargin = DisplayUtils.dpToPx(leftInset + paddingPx)
                lp.rightMargin = DisplayUtils.dpToPx(rightInset + paddingPx)
                val topInset = DisplayUtils.clampToPx(overlay.topInset * heightScale + paddingPx, heightDelta)
                // A top-aligned overlay whose inset is smaller than topOffset is pushed below it.
                // With topOffset 200 and an inset of 40, the margin becomes 240.
                lp.topMargin = when {
                    vgravity == Gravity.TOP && topInset < topOffset -> topOffset + topInset
                    else -> topInset
                }
                lp.bottomMargin = DisplayUtils.clampToPx(overlay.bottomInset * heightScale + paddingPx, heightDelta)
                // Only when both maximum dimensions are positive do they become the fixed size.
                // The width is converted from dp, and the height is clamped to availableHeight.
                if (overlay.imageMaxWidth > 0 && overlay.imageMaxHeight > 0) {
                    // Set any set max dimensions as a fixed size
                    lp.width = DisplayUtils.dpToPx(overlay.imageMaxWidth)
                    lp.height = DisplayUtils.clampToPx(
                        dip = overlay.imageMaxHeight,
                        maxHeight = availableHeight
                    )
                } else if (image != null) {
                    // Otherwise size the image from its original dimensions
                    image.run {
                        // Without maximums, an image is sized from its original dimensions times
                        // aspectScale. Text overlays keep WRAP_CONTENT.
                        val natScale = DisplayUtils.aspectScale(original_width, original_height)
                        lp.width = DisplayUtils.dpToPxRound(original_width * natScale)
                        lp.height = DisplayUtils.clampRoundToPx(
                            natScale * original_height,
                            availableHeight
                        )
                    }
                }
                addView(v, lp)
            }
        }
    }

    override fun consumesPageOffset(offset: Int) = false

    /**
     * Only read while binding, so it has to be called before bind to affect the layout.
     */
    fun setContentBounds(top: Int, height: Int) {
        topOffset = top
        availableHeight = height
    }

    override fun bind(sourceSection: Section?, section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        this.section = section
        // Only single-page image items get a background image view.
        if (feedItem.isImage && !feedItem.isMultiPage) {
            val image = feedItem.image
            val sourceHeight = image?.original_height
            val sourceWidth = image?.original_width
            // Adds topOffset back so the background covers the reserved top area as well.
            val availHeight = availableHeight + topOffset
            val availWidth = DisplayUtils.getScreenWidth()
            val itemView = FLMediaView(context)
            val imageRequestBuilder = ImageManager.createRequestBuilder(context).load(image)
            if (sourceWidth != null && sourceHeight != null) {
                val sourceRatio = sourceWidth.toFloat() / sourceHeight
                val destRatio = availWidth.toFloat() / availHeight
                // A source wider than the destination ratio is scaled by height, otherwise by
                // width. A 1000×500 image (ratio 2) in a 1080×1920 area (ratio 0.5625) scales by
                // 1920/500 = 3.84.
                val natScale = when {
                    sourceRatio > destRatio -> availHeight.toFloat() / sourceHeight
                    else -> availWidth.toFloat() / sourceWidth
                }
                // Fit the image inside the bounds on a tinted background unless the size check passes
                if (!ImageSizeCheck.fitsWithin(
                        sourceWidth, sourceHeight,
                        availWidth, availHeight,
                        natScale, DisplayUtils.minLengthFor(25f, activity())
                    )
                ) {
                    // When the size check fails, the image is fitted inside the bounds. The
                    // background becomes the first dominant color blended with 30% translucent
                    // black, or plain black when there are no dominant colors.
                    itemView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    imageRequestBuilder.fitCenter()
                    val background = image?.dominantColors ?: IntArray(0)
                    val bgColor = if (background.isNotEmpty())
                        DisplayUtils.blendColors(
                            context.getColorCompat(R.color.translucent_black_30),
                            background[0]
                        )
                    else
                        Color.BLACK
                    setBackground(ColorDrawable(bgColor))
                }
                // The load is issued only when both original dimensions are known. Otherwise an
                // empty media view is still added.
                imageRequestBuilder.intoMediaView(itemView)
            }
            addView(itemView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        // Cleared before overlays are created, so only this bind's image overlays are tracked. The
        // background image is never included.
        mediaViews = emptyList()
        val overlays = feedItem.overlayCustomizations
        setOverlays(overlays ?: emptyList())
    }

    override fun getItem() = feedItem

    override fun isDetachable() = false

    override fun getView() = this

    /**
     * Passes the active state to each overlay image created by the last bind.
     */
    override fun setCarouselPageActive(active: Boolean) {
        mediaViews.forEach {
            it.onPageOffsetChange(active)
        }
    }

    /**
     * Has to precede bind, because setOverlays filters overlays by this index.
     */
    fun setIndex(index: Int) {
        pageIndex = index
    }
}
