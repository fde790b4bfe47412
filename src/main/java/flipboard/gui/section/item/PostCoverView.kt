/*
 * Renders one feed item as a cover card. bindItem fills the title, excerpt, image or inline video,
 * duration badge, attribution and paywall indicator from a FeedItem; onMeasure then picks a layout
 * and sizes the children, and onLayout places them. The layout is chosen again on every measure: a
 * container wider than half the screen gets FULL_BLEED (media behind the text, white title, no
 * excerpt), and otherwise IMAGE_TOP (inset media above the title and excerpt). setLayout changes
 * child margins, colors, fonts and visibility, so it runs inside onMeasure before any child is
 * measured. onLayout relies on the layout field and child sizes that onMeasure leaves behind.
 */
package flipboard.gui.section.item

import ads.VideoPlayerHelper
import ads.findActivity
import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.findView
import flipboard.gui.getViewDimen
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CommentaryEvent
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.util2.DisplayUtils
import app.util2.getColorCompat
import app.util2.resolveAttrData
import app.util2.setTextOrHide

class PostCoverView(context: Context) : MarginViewGroup(context), FeedItemView {
    /**
     * Each child is looked up by id in the layout inflated by the init block below.
     */
    private val paywallIndicatorView: PaywallIndicatorView by findView(this, R.id.item_post_cover_paywall_indicator)
    private val titleView: TextView by findView(this, R.id.item_post_cover_title)
    private val excerptView: FLStaticTextView by findView(this, R.id.item_post_cover_excerpt)
    private val imageView: FLMediaViewGroup by findView(this, R.id.item_post_cover_image)
    private val videoView: FLFlippableVideoView by findView(this, R.id.item_post_cover_video)
    private val videoIconView: ImageView by findView(this, R.id.item_post_cover_video_indicator)
    private val playbackDurationTextView: TextView by findView(this, R.id.item_post_cover_playback_duration)
    private val smallAttributionView: AttributionSmall by findView(this, R.id.item_post_cover_attribution_small)
    /**
     * Read through margin; it is the inset applied to the media and duration views in setLayout.
     */
    private val marginDimen: Lazy<Number> = getViewDimen(this, R.dimen.item_space)

    /**
     * Image taps are forwarded to this view's own click and long-click handling, so a listener set
     * on the cover also receives taps on the media.
     */
    private val clickListener =
            OnClickListener { performClick() }

    private val longClickListener =
            OnLongClickListener { performLongClick() }

    private var section: Section? = null
    private var useCroppableImages: Boolean = false
    private var layout: CoverLayout = CoverLayout.IMAGE_TOP

    /**
     * bindItem makes videoView visible only for autoplaying inline video, so measure and layout
     * code reach the active media view through this and treat both the same way.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    /**
     * Reads true only if a caller set it and VideoPlayerHelper.canShowVideo() also allows video at
     * the moment of reading, so two reads can differ.
     */
    var allowAutoPlay = false
        get() = field && VideoPlayerHelper.canShowVideo()

    var homeCarouselCover = false
    private val margin
        get() = marginDimen.value.toInt()

    init {
        inflate(getContext(), R.layout.item_post_cover_phone, this)
    }

    /**
     * getItem throws until bindItem has run; setLayout checks isInitialized because a measure pass
     * can come before binding.
     */
    private lateinit var item: FeedItem
    override fun getItem(): FeedItem = item
    override fun getView(): PostCoverView = this

    private fun setLayout(value: CoverLayout) {
        layout = value
        val fullBleed = value === CoverLayout.FULL_BLEED

        // Inversion is only updated while attribution is shown; a hidden attribution keeps its
        // previous state.
        if (smallAttributionView.visibility != View.GONE) {
            smallAttributionView.setInverted(fullBleed)
        }

        // These params are changed in place; the changes take effect in the measure calls that
        // follow setLayout in onMeasure.
        val coverMargin = margin
        val mediaParams = imageOrVideoView.layoutParams as MarginLayoutParams
        val titleParams = playbackDurationTextView.layoutParams as MarginLayoutParams
        val indicatorParams = paywallIndicatorView.layoutParams as MarginLayoutParams
        if (fullBleed) {
            // With no media, full bleed uses a solid brand color background; with media, both
            // image and video get a darkening foreground under the white title.
            if (imageOrVideoView.visibility == View.GONE) {
                setBackgroundColor(getColorCompat(context, R.color.brand_red_dark))
            } else {
                background = null

                imageView.setMediaViewGroupForeground(
                        ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null)
                )
                videoView.foreground = ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening_medium, null)
            }

            mediaParams.setMargins(0, 0, 0, 0)
            titleParams.setMargins(0, 0, coverMargin, 0)
            indicatorParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            background = null

            // IMAGE_TOP insets the media: with a 16px margin it gets 16px on the left, top and
            // right and none below, and the duration badge gets 16px right and bottom.
            mediaParams.setMargins(coverMargin, coverMargin, coverMargin, 0)
            titleParams.setMargins(0, 0, coverMargin, coverMargin)
            indicatorParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        paywallIndicatorView.isOverlay = fullBleed
        paywallIndicatorView.useSmallVariant = !fullBleed

        titleView.setTextColor(
                if (fullBleed) getColorCompat(context, R.color.white)
                else resolveAttrData(context, R.attr.textPrimary)
        )
        val instance = FlipboardManager.instance
        // Storyboard items get fontBlack in both layouts; otherwise full bleed uses the serif
        // semibold font and IMAGE_TOP the bold one.
        titleView.typeface = if (::item.isInitialized && item.isStoryboardSection) instance.fontBlack
        else if (fullBleed) instance.fontSerifSemibold else instance.fontBold

        val titleSize = when {
            fullBleed -> resources.getDimensionPixelSize(R.dimen.section_post_title_small_phone)
            else -> resources.getDimensionPixelSize(R.dimen.section_post_cover_title_narrow)
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize.toFloat())

        // In IMAGE_TOP, onMeasure sets excerpt visibility again depending on whether media is
        // shown.
        excerptView.visibility = if (fullBleed) View.GONE else View.VISIBLE
    }

    /**
     * Must run after both the media and the icon are measured. Example: media 100x60 and icon
     * 50x50 gives 50 > 0.8 * 60 = 48, so the icon is hidden; it stays hidden until the next
     * bindItem sets it visible.
     */
    private fun hideOversizedVideoIcon() {
        if (videoIconView.visibility == View.GONE) {
            return
        }

        // Remove the inlineIndicator if it ends up looking stupid.
        val imageOrVideoMeasuredWidth = imageOrVideoView.measuredWidth
        val imageOrVideoMeasuredHeight = imageOrVideoView.measuredHeight
        val inlineWidth = videoIconView.measuredWidth
        val inlineHeight = videoIconView.measuredHeight
        if (inlineWidth > imageOrVideoMeasuredWidth * 0.8f ||
                inlineHeight > imageOrVideoMeasuredHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    override fun isOffsetAllowed(offset: Int) = false

    /**
     * A null suggestedSection or item returns before anything changes; a null section falls back
     * to suggestedSection.
     */
    override fun bindItem(section: Section?, suggestedSection: Section?, item: FeedItem?) {
        if (suggestedSection == null || item == null) return
        this.section = section ?: suggestedSection
        this.item = item

        smallAttributionView.bind(suggestedSection, item)
        // Visibility follows whether the bind produced any content, so an empty attribution takes
        // no space in measure or layout.
        smallAttributionView.visibility = if (smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        // The click routes a commentary event with suggestedSection, not the stored section.
        smallAttributionView.setOnClickListener {
            SocialActionRouter.route(
                    SectionNavArgs(
                            flipboardActivity = findActivity(),
                            section = suggestedSection,
                            navFrom = "layout_button"
                    ),
                    CommentaryEvent.CommentaryClickedEvent(item)
            )
        }

        val strippedTitle = item.strippedTitle
        // A null or blank title hides the title view so it takes no height.
        if (strippedTitle != null && strippedTitle.isNotBlank()) {
            titleView.text = strippedTitle
            // Set here as well as in setLayout, because setLayout may have run before the item
            // existed.
            if (item.isStoryboardSection) {
                titleView.typeface = FlipboardManager.instance.fontBlack
            }
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        val strippedExcerptText = item.strippedExcerptText
        if (strippedExcerptText != null && strippedExcerptText.isNotBlank()) {
            excerptView.setTextWithLanguage(strippedExcerptText, item.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }

        val inlineVideoItem = item.inlineH264VideoItem
        // Inline video is used only when autoplay is allowed at bind time; otherwise the item
        // falls back to its still image.
        if (inlineVideoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            videoView.setVideoUrl(inlineVideoItem.videoClipURL ?: inlineVideoItem.h264URL)
            // A zero width or height falls back to the original image size; with no image, the
            // video dimensions are left unset.
            if (inlineVideoItem.width != 0 && inlineVideoItem.height != 0) {
                videoView.setVideoDimensions(inlineVideoItem.width, inlineVideoItem.height)
            } else {
                item.availableImage?.also { image ->
                    videoView.setVideoDimensions(image.original_width, image.original_height)
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = View.GONE
            item.availableImage?.also {
                imageView.visibility = View.VISIBLE
                val images = if (useCroppableImages) {
                    item.getCroppableImages(4)
                } else {
                    listOf(it)
                }
                // With an empty list, setImages is skipped and imageView stays visible without new
                // images.
                if (images.isNotEmpty()) {
                    imageView.setImages(images, clickListener, longClickListener)
                }
            } ?: run {
                imageView.visibility = View.GONE
            }
        }

        // Duration comes from the inline or YouTube video item, or from the item itself when it is
        // a video; with neither, both the play icon and the duration are hidden.
        when (val itemForDuration = item.inlineH264OrYoutubeVideoItem ?: item.takeIf { it.isVideo }) {
            null -> {
                videoIconView.visibility = View.GONE
                playbackDurationTextView.visibility = View.GONE
            }

            else -> {
                videoIconView.visibility = View.VISIBLE
                // Example: a duration of 0 becomes null and the text view is hidden; 125 seconds
                // is formatted as 02:05.
                val playbackDurationSeconds = itemForDuration.duration
                        // Null out durations less than 1 second.
                        .takeIf { it.toLong() > 0 }

                val playbackDuration = playbackDurationSeconds
                        ?.let { DateUtils.formatElapsedTime(it.toLong()) }

                playbackDurationTextView.setTextOrHide(playbackDuration)
            }
        }

        // The paywall badge shows only for a paywalled item when neither the item nor its parent
        // group carries a flintAd.
        val hasNoFlintAd: Boolean = item.flintAd == null && item.parentGroup?.flintAd == null
        paywallIndicatorView.visibility = if (hasNoFlintAd && item.paywall) View.VISIBLE else View.GONE
    }

    fun isCollapsible() = false

    /**
     * Vertical placement works inward: media from the top padding, attribution from the bottom,
     * then the remaining views by layout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftPadding = paddingLeft
        val topPadding = paddingTop

        val width = right - left
        val height = bottom - top

        var topOffset = topPadding
        var bottomOffset = height
        val helper = MarginViewGroup

        // top-align "media" (image or video view)
        topOffset += helper.layoutAtTop(imageOrVideoView, topOffset, leftPadding, width, Gravity.LEFT)

        // The play icon is centered on the media's final bounds, so media must be laid out first.
        helper.layoutCentered(
                videoIconView,
                imageOrVideoView.left,
                imageOrVideoView.top,
                imageOrVideoView.right,
                imageOrVideoView.bottom
        )

        // bottom-align small "attribution" view
        bottomOffset -= helper.layoutAtBottom(smallAttributionView, bottomOffset, leftPadding, width, Gravity.LEFT)

        // FULL_BLEED stacks the title and duration on the same bottom edge above the attribution
        // and puts the paywall indicator just above the title's top margin.
        when (layout) {
            CoverLayout.FULL_BLEED -> {
                // Bottom-align remaining views
                helper.layoutAtBottom(titleView, bottomOffset, leftPadding, width, Gravity.LEFT)
                helper.layoutAtBottom(playbackDurationTextView, bottomOffset, leftPadding, width, Gravity.RIGHT)
                // Paywall indicator sits right above the title
                helper.layoutAtBottom(paywallIndicatorView, titleView.top - ((titleView.layoutParams as? MarginLayoutParams)?.topMargin
                        ?: 0), leftPadding, width, Gravity.LEFT)
            }
            else -> {
                // Layout duration indicator over media view
                helper.layoutAtBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                // Top-align paywall indicator, title and excerpt below the media
                topOffset += helper.layoutAtTop(paywallIndicatorView, topOffset, leftPadding, width, Gravity.CENTER)
                // The excerpt starts at the title's bottom, so it sits directly under the title
                // with no extra offset.
                helper.layoutAtTop(titleView, topOffset, leftPadding, width, Gravity.LEFT)
                helper.layoutAtTop(excerptView, titleView.bottom, leftPadding, width, Gravity.LEFT)
            }
        }
    }

    /**
     * The card takes exactly the sizes given by the specs, whatever its children need.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
        )

        val screenWidth = DisplayUtils.getScreenWidth()
        val containerWidth = MeasureSpec.getSize(widthMeasureSpec)
        val halfScreenWidth = screenWidth / 2
        // Example: a 1080px screen gives 540; a 600px container is FULL_BLEED and a 500px one is
        // IMAGE_TOP.
        val desiredLayout = if (containerWidth > halfScreenWidth) CoverLayout.FULL_BLEED else CoverLayout.IMAGE_TOP
        setLayout(desiredLayout)

        measureChildWithZeroMargins(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithZeroMargins(smallAttributionView, widthMeasureSpec, heightMeasureSpec)

        val helper = MarginViewGroup
        // Attribution height is reserved so the title and indicator are not measured into its
        // space.
        val attributionHeight = helper.getHeightWithMargins(smallAttributionView)
        when (layout) {
            CoverLayout.FULL_BLEED -> {
                measureChildWithZeroMargins(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)
                // Media is measured with nothing used, so it fills the card and the text is drawn
                // over it.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideOversizedVideoIcon()

                measureChildWithZeroMargins(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                val playbackDurationWidth = helper.getWidthWithMargins(playbackDurationTextView)
                // The duration width is treated as used so the title does not run under the badge
                // on the same row.
                measureChildWithMargins(titleView, widthMeasureSpec, playbackDurationWidth, heightMeasureSpec, attributionHeight)
            }
            else -> {
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeight)
                val indicatorHeight = helper.getHeightWithMargins(paywallIndicatorView)

                val heightUsed = attributionHeight + indicatorHeight
                // With media, the title is capped at 2 lines and measured first, and the media
                // gets what is left. Example: height 800, attribution 60, indicator 40 and title
                // 100 leave 600 for the media, minus its own margins; the excerpt is hidden.
                if (imageOrVideoView.visibility == View.VISIBLE) {
                    titleView.maxLines = 2
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, heightUsed)

                    val imageHeightUsed = heightUsed + helper.getHeightWithMargins(titleView)

                    measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, imageHeightUsed)
                    hideOversizedVideoIcon()
                    measureChildWithZeroMargins(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                    excerptView.visibility = View.GONE
                } else {
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, heightUsed)
                    val excerptHeightUsed = heightUsed + helper.getHeightWithMargins(titleView)
                    // Without media, there is no duration badge and the excerpt gets the height
                    // left after the title.
                    playbackDurationTextView.visibility = View.GONE

                    excerptView.visibility = View.VISIBLE
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, excerptHeightUsed)
                }
            }
        }
    }

    enum class CoverLayout { IMAGE_TOP, FULL_BLEED }
}
