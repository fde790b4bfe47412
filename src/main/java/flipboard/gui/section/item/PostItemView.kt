/*
 * Renders one feed item as a card with a title, excerpt, tags, attributions and an image or inline
 * video, in one of four arrangements. bindItem fills the children and sets their visibility from
 * the item. The next onMeasure decides which footer bar fits and may drop the gallery mode. It
 * then picks the arrangement through pickLayout and measures the children for it, accumulating a
 * running vertical budget. onLayout places the children using the same layout, pageOffset and
 * measured sizes, so it depends on onMeasure having run with the current values. section and
 * feedItem are lateinit, so bindItem must succeed before the view is measured or attached.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.util2.getColorCompat
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import ads.TextAutoSizer
import ads.VideoPlayerHelper
import ads.PerfTracer
import ads.activity
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.findView
import flipboard.gui.getViewDimen
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselItemBindable
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionItemArgs
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import paging.PageOffsetListener

class PostItemView(context: Context) : MarginViewGroup(context), FeedItemView, PageOffsetListener, CarouselItemBindable {

    private val pinnedTagView by findView<PinnedItemTag>(R.id.item_post_pinned_tag)

    private val topicTagView by findView<TopicTagView>(R.id.item_post_topic_tag)

    private val paywallIndicatorView by findView<PaywallIndicatorView>(R.id.item_post_paywall_indicator)

    private val playbackDurationTextView by findView<TextView>(R.id.item_post_playback_duration)

    private val titleView by findView<FLStaticTextView>(R.id.item_post_title)

    private val excerptView by findView<FLStaticTextView>(R.id.item_post_excerpt)

    private val publisherAttributionView by findView<AttributionPublisher>(R.id.item_post_publisher)

    private val imageView by findView<FLMediaViewGroup>(R.id.item_post_image)

    private val imageAttributionView by findView<TextView>(R.id.item_post_image_attribution)

    private val videoView by findView<FLFlippableVideoView>(R.id.item_post_video)

    private val videoIconView by findView<ImageView>(R.id.item_post_video_indicator)

    private val itemActionBar by findView<ItemActionBar>(R.id.item_post_item_action_bar)

    private val smallAttributionView by findView<AttributionSmall>(R.id.item_post_attribution_small)

    /**
     * Margin in pixels that onMeasure applies to the tags, paywall indicator, duration label and
     * image for the chosen layout.
     */
    private val itemSpace by getViewDimen(R.dimen.item_space)

    /**
     * Assigned only by a bindItem call with non-null arguments; onAttachedToWindow reads it, so
     * binding must come before attach.
     */
    private lateinit var section: Section

    /**
     * Read by onMeasure and onAttachedToWindow, so it must be bound before either runs.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Set to true by every assignment to layout, including the one onMeasure makes itself; nothing
     * in this class sets it back to false, so pickLayout runs at most once per view.
     */
    private var layoutLocked: Boolean = false

    /**
     * Vertical pixel offset where the top-stacked content starts; onMeasure adds it to the height
     * budget and onLayout starts stacking from it. bindItem resets it to 0.
     */
    private var pageOffset: Int = 0

    /**
     * Read only in bindItem; when false the topic tag is hidden even if the item has a topic link.
     */
    var canShowTopicTag: Boolean = true

    /**
     * Passed to pickLayout, where it forces FULL_BLEED for any non-null item unless the post is a
     * gallery post.
     */
    var mustFullBleed = false

    /**
     * Lets pickLayout return FULL_BLEED when the image would fill more than 70% of the full-screen
     * height; it has no effect unless that test passes.
     */
    var canFullBleed = false

    /**
     * The JvmName gives Java callers setIsGalleryPost. When true, pickLayout returns IMAGE_TOP and
     * loadCroppableImages requests up to four images. onMeasure clears it when the view is too
     * short for a gallery.
     */
    @set:JvmName("setIsGalleryPost")
    var isGalleryPost = false

    /**
     * Derived from the item's language in bindItem; in IMAGE_RIGHT an RTL value moves the image to
     * the left edge and mirrors its margins.
     */
    private var layoutDirection: Int = 0

    /**
     * When non-zero, IMAGE_RIGHT uses this as the image width instead of computing one. After
     * measuring, onMeasure stores the measured width back here, so later measures keep the first
     * width.
     */
    var commonImageWidth: Int = 0

    /**
     * The getter also requires VideoPlayerHelper.canShowVideo(), so setting true has no effect
     * while that returns false. It is read in bindItem to choose video over image, and in
     * setCarouselPageActive.
     */
    var allowAutoPlay: Boolean = false
        get() = field && VideoPlayerHelper.canShowVideo()

    /**
     * Assigning a layout locks it and restyles the children. FULL_BLEED darkens the media
     * foreground, hides the excerpt, inverts the footer views and makes the title white. Any other
     * value resets the title color from the theme. The setter ends with requestLayout so the new
     * arrangement is measured.
     */
    var layout: ImageLayout = ImageLayout.NO_IMAGE
        set(layout) {
            field = layout
            layoutLocked = true
            val isFullBleed = layout === ImageLayout.FULL_BLEED
            if (isFullBleed) {
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
                videoView.setForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
            }
            excerptView.visibility = if (isFullBleed) View.GONE else View.VISIBLE
            // Only views that are not GONE get the inverted style. onMeasure sets the visibility
            // of these three views before it assigns layout, so the check reflects the current
            // measure's footer choice.
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(isFullBleed)
            }
            if (itemActionBar.visibility != View.GONE) {
                itemActionBar.inverted = isFullBleed
            }
            if (publisherAttributionView.visibility != View.GONE) {
                publisherAttributionView.setInverted(isFullBleed)
            }
            titleView.setTextColor(if (isFullBleed) context.getColorCompat(R.color.white) else context.resolveAttrData(R.attr.textPrimary))
            // Only IMAGE_RIGHT keeps an exclusion area in the excerpt, because onMeasure sets one
            // there; other layouts clear it so text runs the full width.
            if (layout !== ImageLayout.IMAGE_RIGHT) {
                excerptView.setExclusionArea(null, 0, 0)
            }
            // imageOrVideoView depends on videoView's visibility, so which view this hides depends
            // on the media choice bindItem already made.
            imageOrVideoView.visibility = if (layout === ImageLayout.NO_IMAGE) View.GONE else View.VISIBLE
            paywallIndicatorView.isOverlay = isFullBleed
            requestLayout()
        }

    /**
     * Resolves to the video view when bindItem chose inline video, otherwise to the image view;
     * all measuring and placing of media goes through this one reference.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    init {
        // Inflates the children into this group so the id-based lookups above resolve against
        // them.
        View.inflate(context, R.layout.item_post_phone, this)
    }

    /**
     * For a gallery post it requests up to four croppable images; otherwise it requests only the
     * single available image, or an empty list when there is none. On an empty list the image view
     * is left untouched. It is called from bindItem and again when onMeasure drops gallery mode.
     */
    private fun loadCroppableImages() {
        val imagesToCache = if (isGalleryPost) {
            feedItem.getCroppableImages(4)
        } else {
            /* Load only the available image when this isn't a gallery post. */
            listOfNotNull(feedItem.availableImage)
        }
        if (!imagesToCache.isEmpty()) {
            imageView.setImages(imagesToCache, null, null)
        }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): PostItemView {
        return this
    }

    /**
     * Derived only from the current layout, so it reports false until onMeasure or a caller
     * assigns FULL_BLEED.
     */
    override fun isFullBleed(): Boolean {
        return layout === ImageLayout.FULL_BLEED
    }

    /**
     * Only stores the offset and requests no layout; it takes effect in the next onMeasure and
     * onLayout. It always returns true.
     */
    override fun setScrollOffset(pageOffset: Int): Boolean {
        this.pageOffset = pageOffset
        return true
    }

    /**
     * Returns without change when either argument is null, leaving any previous binding in place.
     * It does not touch layout or layoutLocked, so a rebound view keeps the arrangement already
     * chosen.
     */
    override fun bindItem(oldSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }
        this.section = section
        this.feedItem = item
        // A new item starts unscrolled, so content stacks from the top again.
        pageOffset = 0

        smallAttributionView.bind(section, item)
        smallAttributionView.setOnClickListener {
            SocialActionRouter.route(SectionNavArgs(activity(), section, "layout_button"), SectionItemArgs.Item(item))
        }
        itemActionBar.bind(section, item, this)
        publisherAttributionView.bind(section, item)

        // Only the text-bearing children receive the direction; the media views are left as they
        // are.
        layoutDirection = PerfTracer.layoutDirectionFor(item.language)
        imageAttributionView.setLayoutDirection(layoutDirection)
        pinnedTagView.setLayoutDirection(layoutDirection)
        topicTagView.setLayoutDirection(layoutDirection)
        titleView.setLayoutDirection(layoutDirection)
        publisherAttributionView.setLayoutDirection(layoutDirection)
        excerptView.setLayoutDirection(layoutDirection)

        val title = item.strippedTitle
        // A null or blank title hides the view so it takes no space in measure or layout.
        if (title != null && !title.isBlank()) {
            titleView.setTextWithLanguage(title, item.language)
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        /* Use the description if it is a section link or a video, otherwise use the excerpt text */
        val text = if (item.isSection || item.isVideo) item.description else item.strippedExcerptText
        if (text != null && !text.isBlank()) {
            excerptView.setTextWithLanguage(text, item.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }

        // isSelected is set whenever the topic tag is allowed, even when the tag ends up hidden
        // for lack of a title.
        if (canShowTopicTag) {
            val tag = item.topicSectionLink
            if (tag?.title.isNullOrBlank()) {
                topicTagView.visibility = View.GONE
            } else {
                tag?.let { topicTagView.bindTopic(section, item, it) }
                topicTagView.visibility = View.VISIBLE
            }
            topicTagView.isSelected = true
        } else {
            topicTagView.visibility = View.GONE
        }

        pinnedTagView.visibility = if (item.pinned) View.VISIBLE else View.GONE

        // The paywall icon shows only for a paywalled item when neither the item nor its parent
        // group has a flintAd. For example, a paywalled item inside a group with a flintAd shows
        // no icon.
        val showPaywallIcon = item.flintAd == null && item.getParentGroup()?.flintAd == null && item.paywall
        paywallIndicatorView.visibility = if (showPaywallIcon) View.VISIBLE else View.GONE

        val inlineH264VideoItem = item.getInlineH264VideoItem()
        // Inline video is used only when the item has an H.264 item and autoplay is allowed. In
        // every other case the code falls through to the static image branch below.
        if (inlineH264VideoItem != null && allowAutoPlay) {
            /*
             * Video layout using the inline H.264 video.
             */
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // Prefers the clip URL and falls back to the full H.264 URL when there is no clip.
            videoView.setVideoUrl(if (inlineH264VideoItem.videoClipURL != null) inlineH264VideoItem.videoClipURL else inlineH264VideoItem.h264URL)
            // Sizes the video from its own dimensions when both are non-zero; otherwise it uses
            // the available image's original size. If there is no image either, no dimensions are
            // set.
            if (inlineH264VideoItem.width != 0 && inlineH264VideoItem.height != 0) {
                videoView.setVideoDimensions(inlineH264VideoItem.width, inlineH264VideoItem.height)
            } else {
                val availableImage = item.availableImage
                availableImage?.let {
                    videoView.setVideoDimensions(it.original_width, it.original_height)
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = View.GONE
            if (item.availableImage != null) {
                imageView.visibility = View.VISIBLE
                // The attribution is shown upper-cased, or hidden when the item has none.
                imageAttributionView.setTextOrHide(item.getImageAttribution()?.uppercase())
                loadCroppableImages()
            } else {
                imageView.visibility = View.GONE
                imageAttributionView.visibility = View.GONE
            }
        }

        // The indicator source can be an inline H.264 or YouTube item, or the item itself when it
        // is a video. The icon can therefore show over a static image as well as over inline
        // video.
        val videoItem = item.inlineH264OrYoutubeVideoItem ?: if (item.isVideo) item else null

        if (videoItem != null) {
            videoIconView.visibility = View.VISIBLE
            // Durations of zero or less are dropped, which hides the label. A positive value is
            // formatted as elapsed seconds; for example, 125 becomes "02:05".
            val videoDuration = videoItem.duration.takeIf { it > 0 }
            val videoDurationString = videoDuration?.let { DateUtils.formatElapsedTime(it) }
            playbackDurationTextView.setTextOrHide(videoDurationString)
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach subscribes to pinned-state changes for this item's id and shows or hides the
        // pinned tag to match.
        section.observeItemPinned(this, feedItem.id).subscribe { pinned -> pinnedTagView.visibility = if (pinned) View.VISIBLE else View.GONE }
    }

    /**
     * Places the children for the current layout using the sizes onMeasure produced. The same
     * layout value must therefore be in effect for both passes.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top

        val helper = MarginViewGroup

        // Both bars are anchored to the bottom edge. onMeasure shows the action bar only when
        // there is room and the small attribution only when there is not, so at most one of them
        // is visible. cumulativeBottom is the height left above them.
        val cumulativeBottom = height - helper.layoutAtBottom(smallAttributionView, height, 0, width, Gravity.CENTER) -
            helper.layoutAtBottom(itemActionBar, height, 0, width, Gravity.CENTER)

        when (layout) {
            PostItemView.ImageLayout.IMAGE_TOP -> {
                // The media starts at pageOffset, and imageBottom is that offset plus the height
                // the call returns. The icon is centered on the media only after it has been
                // placed, because it reads the media's bounds.
                val imageBottom = pageOffset + helper.layoutAtTop(imageOrVideoView, pageOffset, 0, width, Gravity.CENTER)
                helper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

                // The tags sit on the bottom edge of the image
                val topicTagHeight = helper.layoutAtBottom(topicTagView, imageBottom, 0, width, Gravity.START)
                // Stacks upward from the image's bottom edge: the topic tag sits there and the
                // pinned tag sits directly above it.
                helper.layoutAtBottom(pinnedTagView, imageBottom - topicTagHeight, 0, width, Gravity.START)

                helper.layoutAtBottom(playbackDurationTextView, imageBottom, 0, width, Gravity.END)
                // Below the image, the attribution, paywall indicator, title and publisher are
                // stacked down in that order, each starting where the previous one ended.
                var cumulativeTop = imageBottom
                cumulativeTop += helper.layoutAtTop(imageAttributionView, cumulativeTop, 0, width, Gravity.END)
                cumulativeTop += helper.layoutAtTop(paywallIndicatorView, cumulativeTop, 0, width, Gravity.START)
                cumulativeTop += helper.layoutAtTop(titleView, cumulativeTop, 0, width, Gravity.START)
                cumulativeTop += helper.layoutAtTop(publisherAttributionView, cumulativeTop, 0, width, Gravity.START)

                helper.layoutAtTop(excerptView, cumulativeTop, 0, width, Gravity.START)
            }
            PostItemView.ImageLayout.IMAGE_RIGHT -> {
                // Header views run down from pageOffset. The media then occupies the band from the
                // title's bottom to cumulativeBottom at the trailing edge.
                var cumulativeTop = pageOffset
                cumulativeTop += helper.layoutAtTop(pinnedTagView, cumulativeTop, 0, width, Gravity.START)
                cumulativeTop += helper.layoutAtTop(topicTagView, cumulativeTop, 0, width, Gravity.START)
                cumulativeTop += helper.layoutAtTop(paywallIndicatorView, cumulativeTop, 0, width, Gravity.START)
                cumulativeTop += helper.layoutAtTop(titleView, cumulativeTop, 0, width, Gravity.START)

                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    helper.layoutAtLeft(imageOrVideoView, 0, cumulativeTop, cumulativeBottom, Gravity.TOP)
                } else {
                    helper.layoutAtRight(imageOrVideoView, width, cumulativeTop, cumulativeBottom, Gravity.TOP)
                }

                // The duration and icon are positioned from the media's bounds, so they must come
                // after the media is placed.
                helper.layoutAtBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                helper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

                // The attribution goes just below the media's measured height; this does not
                // advance cumulativeTop, so the publisher starts level with the top of the media.
                helper.layoutAtTop(imageAttributionView, cumulativeTop + helper.heightWithMargins(imageOrVideoView), 0, width, Gravity.END)

                cumulativeTop += helper.layoutAtTop(publisherAttributionView, cumulativeTop, 0, width, Gravity.START)

                helper.layoutAtTop(excerptView, cumulativeTop, 0, width, Gravity.START)
            }
            PostItemView.ImageLayout.NO_IMAGE -> {
                // Without media, everything is a single top-down stack starting at pageOffset.
                var cumulativeTop = pageOffset
                cumulativeTop += helper.layoutAtTop(pinnedTagView, cumulativeTop, 0, width, Gravity.START)
                cumulativeTop += helper.layoutAtTop(topicTagView, cumulativeTop, 0, width, Gravity.START)
                cumulativeTop += helper.layoutAtTop(paywallIndicatorView, cumulativeTop, 0, width, Gravity.START)
                cumulativeTop += helper.layoutAtTop(titleView, cumulativeTop, 0, width, Gravity.START)
                cumulativeTop += helper.layoutAtTop(publisherAttributionView, cumulativeTop, 0, width, Gravity.START)

                helper.layoutAtTop(excerptView, cumulativeTop, 0, width, Gravity.START)
            }
            PostItemView.ImageLayout.FULL_BLEED -> {
                helper.layoutAtTop(paywallIndicatorView, pageOffset, 0, width, Gravity.START)

                // The media is centered across the whole view and sits behind the text placed
                // afterward.
                helper.layoutCentered(imageOrVideoView, 0, 0, width, height)
                helper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

                // Text is stacked upward from cumulativeBottom. The publisher and duration share a
                // footer row whose height is the taller of the two; for example, 40 and 30 give a
                // 40-pixel footer.
                var cumulativeTop = cumulativeBottom
                helper.layoutAtBottom(publisherAttributionView, cumulativeTop, 0, width, Gravity.START)
                helper.layoutAtBottom(playbackDurationTextView, cumulativeTop, 0, width, Gravity.END)
                val publisherAttributionHeight = helper.heightWithMargins(publisherAttributionView)
                val playbackDurationHeight = helper.heightWithMargins(playbackDurationTextView)
                val footbarHeight = Math.max(publisherAttributionHeight, playbackDurationHeight)

                cumulativeTop -= footbarHeight
                // The title sits above the footer, the topic tag above the title, and the pinned
                // tag above the topic tag.
                cumulativeTop -= helper.layoutAtBottom(titleView, cumulativeTop, 0, width, Gravity.START)
                cumulativeTop -= helper.layoutAtBottom(topicTagView, cumulativeTop, 0, width, Gravity.START)
                helper.layoutAtBottom(pinnedTagView, cumulativeTop, 0, width, Gravity.START)

                // The image attribution is anchored to the very bottom of the view, not above the
                // action bar.
                helper.layoutAtBottom(imageAttributionView, height, 0, width, Gravity.END)
            }
        }
    }

    /**
     * Takes the full spec sizes as its own size, whatever the spec mode. It then measures the
     * children against a running topBound that grows as each view's space is reserved.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)

        val displayMetrics = activity().resources.displayMetrics
        val density = displayMetrics.density
        // Converts to dp so the size thresholds below are independent of screen density.
        val physicalWidth = width / density
        val physicalHeight = height / density

        val top = pageOffset

        /* Space kept free for text below a gallery image */
        val imageSpace = (100 * density).toInt()
        // The title's current text length feeds fitTitleText's fit test.
        val maxNumberChar = titleView.text.length
        val availableImage = feedItem.availableImage
        // These fall back to 0 when there is no image. Only the IMAGE_RIGHT branch uses them.
        val imageH = availableImage?.original_width ?: 0
        val imageV = availableImage?.original_height ?: 0

        val imageLayoutParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        val pinnedParams = pinnedTagView.layoutParams as ViewGroup.MarginLayoutParams
        val topicParams = topicTagView.layoutParams as ViewGroup.MarginLayoutParams
        val indicatorParams = paywallIndicatorView.layoutParams as ViewGroup.MarginLayoutParams
        val durationParams = playbackDurationTextView.layoutParams as ViewGroup.MarginLayoutParams
        // With && binding tighter than ||, the view is short of space if the height is at most 180
        // dp, the width is at most 220 dp, or the item has action-bar attribution and the height
        // is at most 200 dp. For example, 360 by 190 dp counts only in the last case.
        val lessSpace = physicalHeight <= 180f || physicalWidth <= 220f || feedItem.hasItemActionBarAttribution() && physicalHeight <= 200f

        // A short view swaps the action bar for the small attribution, and hides the publisher.
        // The publisher also stays hidden when its text is empty.
        itemActionBar.visibility = if (lessSpace) View.GONE else View.VISIBLE
        smallAttributionView.visibility = if (lessSpace && smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        publisherAttributionView.visibility = if (!lessSpace && publisherAttributionView.text.length > 0) View.VISIBLE else View.GONE

        measureChildWithZeroMargins(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithZeroMargins(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithZeroMargins(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        val helper = MarginViewGroup
        // topBound is a height budget rather than a position: pageOffset plus the footer bar
        // heights that onLayout reserves at the bottom.
        var topBound = top + (helper.heightWithMargins(itemActionBar) + helper.heightWithMargins(smallAttributionView))

        // Runs only on the first measure, because assigning layout below locks it.
        if (!layoutLocked) {
            // For example, at density 2 with height 700, topBound 200 and imageSpace 200, there
            // are 300 pixels left, under the required 400. The post then drops gallery mode and
            // reloads the single image.
            if (isGalleryPost && (height - topBound - imageSpace) < (200 * density).toInt()) {
                /**
                 * The device isn't big enough for gallery layout.
                 * Switch it to regular article layout and load the appropriate image sizes.
                 */
                isGalleryPost = false
                loadCroppableImages()
            }
            // Passes the height left after the footer bars as the usable height and the full
            // height as the full-screen height.
            layout = pickLayout(width, height - topBound, height, feedItem, mustFullBleed, canFullBleed, isGalleryPost)
        }

        when (layout) {
            PostItemView.ImageLayout.IMAGE_TOP -> {
                // When both tags are visible, the margin between them is dropped so the pinned and
                // topic tags sit flush.
                pinnedParams.setMargins(itemSpace, itemSpace, itemSpace, if (topicTagView.visibility == View.VISIBLE) 0 else itemSpace)
                measureChildWithZeroMargins(pinnedTagView, widthMeasureSpec, heightMeasureSpec)

                topicParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE) 0 else itemSpace, itemSpace, itemSpace)
                measureChildWithZeroMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)

                durationParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildWithZeroMargins(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                // The attribution, publisher and paywall indicator are budgeted before the image.
                // This lets the image take at most the height that remains.
                measureChildWithZeroMargins(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                topBound += helper.heightWithMargins(imageAttributionView)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                topBound += helper.heightWithMargins(publisherAttributionView)

                indicatorParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                topBound += helper.heightWithMargins(paywallIndicatorView)

                imageLayoutParams.setMargins(0, 0, 0, 0)
                var imagePadding = 0
                // Gallery posts also hold back imageSpace so text still fits below the image.
                if (isGalleryPost) {
                    imagePadding += imageSpace
                }
                val imageAvailHeight = (height - topBound - imagePadding)
                imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageAvailHeight, MeasureSpec.AT_MOST))
                adjustVideoIcon()

                topBound += helper.heightWithMargins(imageOrVideoView)

                val textSpace = height - topBound
                fitTitleText(physicalWidth, physicalHeight, width, maxNumberChar, textSpace)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                // If the title gets no height, the publisher is dropped and the title is measured
                // again. If it still gets none, the paywall indicator is dropped too. Each removal
                // gives its height back to topBound.
                if (titleView.measuredHeight == 0) {
                    topBound -= helper.heightWithMargins(publisherAttributionView)
                    publisherAttributionView.visibility = View.GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                    if (titleView.measuredHeight == 0) {
                        topBound -= helper.heightWithMargins(paywallIndicatorView)
                        paywallIndicatorView.visibility = View.GONE
                        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                    }
                }
                topBound += helper.heightWithMargins(titleView)

                val remainingHeight = height - topBound
                // The excerpt is kept only when strictly more than minLines lines fit. For
                // example, with a 40-pixel line height and 2 minimum lines, it needs more than 80
                // pixels.
                if (remainingHeight > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setExclusionArea(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, topBound)

                } else {
                    excerptView.visibility = View.GONE
                }
            }
            PostItemView.ImageLayout.IMAGE_RIGHT -> {
                // In this layout the tags and title are measured first, so the image fills the
                // band below them.
                pinnedParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithZeroMargins(pinnedTagView, widthMeasureSpec, heightMeasureSpec)
                topBound += helper.heightWithMargins(pinnedTagView)

                topicParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE) 0 else itemSpace, itemSpace, 0)
                measureChildWithZeroMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                topBound += helper.heightWithMargins(topicTagView)

                indicatorParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                topBound += helper.heightWithMargins(paywallIndicatorView)

                fitTitleText(physicalWidth, physicalHeight, width, maxNumberChar, height - topBound)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                topBound += helper.heightWithMargins(titleView)

                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    imageLayoutParams.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    imageLayoutParams.setMargins(0, itemSpace, itemSpace, 0)
                }

                // Remove the margins after calculating the available size
                val availableHeight = height - topBound - imageLayoutParams.topMargin - imageLayoutParams.bottomMargin
                // The image width is half the width left after margins, then shrunk to keep its
                // aspect ratio within the available height. For example, 1000 px wide with a 20 px
                // margin gives 490; an 800x600 image would be 367 tall. With 300 available, the
                // width becomes 800*300/600 = 400.
                var availableWidth = (width - imageLayoutParams.leftMargin - imageLayoutParams.rightMargin) / 2
                if (availableWidth * imageV / imageH > availableHeight) {
                    availableWidth = imageH * availableHeight / imageV
                }

                var imageBottom = 0

                // Widths of 100 pixels or less hide the media and its attribution instead of
                // showing a tiny thumbnail.
                val imageWidth = if (commonImageWidth != 0) commonImageWidth else availableWidth

                if (imageWidth > 100) {

                    measureChildWithMargins(imageAttributionView, MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.AT_MOST), 0, heightMeasureSpec, topBound)
                    imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableHeight - helper.heightWithMargins(imageAttributionView), MeasureSpec.AT_MOST))
                    adjustVideoIcon()

                    // imageBottom holds the media's width with margins. It is passed below as
                    // width already used, so the publisher is measured beside the image.
                    imageBottom += helper.widthWithMargins(imageOrVideoView)

                    commonImageWidth = imageOrVideoView.measuredWidth

                } else {
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }
                durationParams.setMargins(itemSpace, 0, itemSpace, itemSpace)
                measureChildWithZeroMargins(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, imageBottom, heightMeasureSpec, topBound)
                topBound += helper.heightWithMargins(publisherAttributionView)

                val remainingHeight = height - topBound
                if (remainingHeight > excerptView.lineHeight * excerptView.minLines) {
                    // The excerpt's exclusion height is how far the media and its attribution
                    // extend below the publisher line, so only that part of the text wraps around
                    // the image.
                    val availableHeightForExcerptView = helper.heightWithMargins(imageOrVideoView) + helper.heightWithMargins(imageAttributionView) - helper.heightWithMargins(publisherAttributionView)
                    val layoutParams = excerptView.layoutParams as ViewGroup.MarginLayoutParams

                    excerptView.setExclusionArea(FLStaticTextView.Corner.TOP_RIGHT, width - imageBottom - layoutParams.leftMargin - layoutParams.rightMargin, availableHeightForExcerptView)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
            PostItemView.ImageLayout.NO_IMAGE -> {
                // No media is shown in this layout, so the media overlays are hidden.
                videoIconView.visibility = View.GONE
                playbackDurationTextView.visibility = View.GONE

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                topBound += helper.heightWithMargins(publisherAttributionView)
                fitTitleText(physicalWidth, physicalHeight, width, maxNumberChar, height - topBound)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                topBound += helper.heightWithMargins(titleView)

                indicatorParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                topBound += helper.heightWithMargins(paywallIndicatorView)

                pinnedParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithZeroMargins(pinnedTagView, widthMeasureSpec, heightMeasureSpec)
                topBound += helper.heightWithMargins(pinnedTagView)

                topicParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE) 0 else itemSpace, itemSpace, 0)
                measureChildWithZeroMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)

                // Hide the topic tag if it doesn't fit; the excerpt is shown only if enough space is left.
                val topicTagHeight = helper.heightWithMargins(topicTagView)
                val topicTagBottom = topBound + topicTagHeight
                // A topic tag that would overflow the bottom is hidden and takes no budget.
                if (topicTagBottom > height) {
                    topicTagView.visibility = View.GONE
                } else {
                    topBound = topicTagBottom
                }

                val leftHeight = height - topBound
                if (leftHeight > excerptView.lineHeight * excerptView.minLines) {
                    // Enough space left: update the excerpt view and show it.
                    excerptView.setExclusionArea(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                } else {
                    // If the leftHeight is not sufficient and there is a topic block, we hide the topic tag so the
                    // excerpt can be shown.
                    val excerptHeight = excerptView.lineHeight * excerptView.minLines.toFloat()
                    // The topic tag is traded for the excerpt when freeing its height makes the
                    // excerpt fit. For example, with 50 pixels left, a 48-pixel tag and an
                    // 80-pixel excerpt, 98 > 80, so the tag goes and the excerpt stays.
                    if (topicTagView.visibility == View.VISIBLE && leftHeight + topicTagHeight > excerptHeight) {
                        topicTagView.visibility = View.GONE
                        topBound -= topicTagHeight
                        /* Update the excerpt view and position it */
                        excerptView.setExclusionArea(null, 0, 0)
                        measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, topBound)
                    } else {
                        // Can't accommodate excerpt even after removing the topic, should remove excerpt.
                        excerptView.visibility = View.GONE
                    }
                }
            }
            PostItemView.ImageLayout.FULL_BLEED -> {
                // Here the tags overlay the image, so their heights are budgeted for the title
                // without shrinking the media.
                indicatorParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildWithZeroMargins(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)

                pinnedParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithZeroMargins(pinnedTagView, widthMeasureSpec, heightMeasureSpec)

                topicParams.setMargins(itemSpace, if (pinnedTagView.visibility == View.VISIBLE) 0 else itemSpace, itemSpace, 0)
                measureChildWithZeroMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                topBound += helper.heightWithMargins(pinnedTagView)
                topBound += helper.heightWithMargins(topicTagView)

                durationParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithZeroMargins(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                // The duration's width counts as used width, so the publisher shares the footer
                // row beside it.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, helper.widthWithMargins(playbackDurationTextView), heightMeasureSpec, topBound)
                // The footer row reserves the taller of the publisher and the duration label,
                // matching onLayout.
                topBound += Math.max(helper.heightWithMargins(publisherAttributionView), helper.heightWithMargins(playbackDurationTextView))

                imageLayoutParams.setMargins(0, 0, 0, 0)
                // The media is forced to exactly the view's size so it fills the card behind the
                // text. No excerpt is measured because the setter hides it for full bleed.
                imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
                adjustVideoIcon()

                val remainingHeight = height - topBound
                fitTitleText(physicalWidth, physicalHeight, width, maxNumberChar, remainingHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, topBound)

                measureChildWithZeroMargins(imageAttributionView, widthMeasureSpec, heightMeasureSpec)

            }
        }
    }

    /**
     * Shows the paywall hint when the page becomes active, and returns the flag it received.
     */
    override fun onPageOffsetChange(activePage: Boolean): Boolean {
        if (activePage) {
            paywallIndicatorView.showHintIfNeeded()
        }
        return activePage
    }

    /**
     * The video is driven only when inline video was chosen and autoplay is still allowed.
     * Activation starts playback and deactivation pauses it. A visible image view is told
     * separately.
     */
    override fun setCarouselPageActive(active: Boolean) {
        if (videoView.visibility == View.VISIBLE && allowAutoPlay) {
            videoView.setPageActive(active)
            videoView.setAutoPlay(active)
            if (active) {
                videoView.startPlayback()
            } else {
                videoView.pausePlayback()
            }
        }
        if (imageView.visibility == View.VISIBLE) {
            imageView.onPageOffsetChange(active)
        }
    }

    /* If the video icon is too large for the video content, hide the icon. */
    private fun adjustVideoIcon() {
        // Once hidden, the icon stays hidden on later measures until bindItem makes it visible
        // again.
        if (videoIconView.visibility == View.GONE) {
            return
        }
        val imageViewWidth = imageOrVideoView.measuredWidth
        val imageViewHeight = imageOrVideoView.measuredHeight
        val videoIconViewWidth = videoIconView.measuredWidth
        val videoImageViewHeight = videoIconView.measuredHeight
        // The icon is hidden when it exceeds 80% of the media in either dimension. For example, a
        // 48-pixel icon over media 50 pixels tall exceeds the 40-pixel limit and is hidden.
        if (videoIconViewWidth > .8f * imageViewWidth || videoImageViewHeight > .8f * imageViewHeight) {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * Finds an appropriate text size dimension for the [PostItemView]'s [titleView],
     * based off the screen dimensions and the title length.
     */
    private fun fitTitleText(physicalWidth: Float, physicalHeight: Float, measuredWidth: Int, numCharsInTitle: Int, availableHeight: Int) {
        val dimenId: Int
        // The starting size depends on the dp size: tiny under 230 dp wide or 130 dp tall, small
        // under 370 dp tall, otherwise normal. For example, 360 by 600 dp starts at normal.
        if (physicalWidth < 230f || physicalHeight < 130f) {
            // tiny text for very small screens
            dimenId = R.dimen.section_post_title_tiny
        } else if (physicalHeight < 370f) {
            // Small text for small phones
            dimenId = R.dimen.section_post_title_small_phone
        } else {
            // Regular sized text for normal phones
            dimenId = R.dimen.section_post_title_normal_phone
        }

        // text size based on the screen dimensions.
        var titleSizeInPixel = activity().resources.getDimensionPixelSize(dimenId)

        val titleParameters = titleView.getLayoutParams() as ViewGroup.MarginLayoutParams
        // The title's horizontal margins are removed so the fit test uses the width the text
        // actually gets.
        val availableWidth = measuredWidth - titleParameters.leftMargin - titleParameters.rightMargin

        // Step down the text size until the title fits
        var adjustedDimenId = dimenId
        // Steps down from normal to small to tiny while the auto-sizer reports that the title does
        // not fit. It stops at tiny whether or not the title fits.
        while (adjustedDimenId != R.dimen.section_post_title_tiny &&
            TextAutoSizer.fitsText(1.8, availableWidth, availableHeight, numCharsInTitle, titleView.maxLines, titleSizeInPixel, titleView.lineSpacingExtra) == false) {
            if (adjustedDimenId == R.dimen.section_post_title_normal_phone) {
                adjustedDimenId = R.dimen.section_post_title_small_phone
            } else if (adjustedDimenId == R.dimen.section_post_title_small_phone) {
                adjustedDimenId = R.dimen.section_post_title_tiny
            }
            titleSizeInPixel = activity().resources.getDimensionPixelSize(adjustedDimenId)
        }
        // A unit of 0 is TypedValue.COMPLEX_UNIT_PX, so the size is applied in raw pixels.
        titleView.setTextSize(0, activity().resources.getDimensionPixelSize(adjustedDimenId).toFloat())
    }

    /**
     * One value is chosen per view; the onMeasure and onLayout branches and the layout setter's
     * styling all switch on it.
     */
    enum class ImageLayout {
        NO_IMAGE, IMAGE_RIGHT, IMAGE_TOP, FULL_BLEED
    }

    companion object {

        /**
         * Picks the ideal [ImageLayout] for this [PostItemView].
         *
         * @param maxWidthPixels available width of resulting [PostItemView].
         * @param maxHeightPixels available height of resulting [PostItemView].
         * @param fullScreenHeightPixels height of resulting [PostItemView] taking up the whole screen, minus chrome.
         * @param feedItem [FeedItem] with potential image
         * @param mustFullBleed If true, make the layout full bleed regardless any other input
         * @param canFullBleed Whether full bleed is a possibility
         * @param isGalleryPost Whether this post is a gallery Post
         * @return [ImageLayout] that is ideal for the inputs.
         */
        fun pickLayout(maxWidthPixels: Int, maxHeightPixels: Int, fullScreenHeightPixels: Int, feedItem: FeedItem?,
                       mustFullBleed: Boolean, canFullBleed: Boolean, isGalleryPost: Boolean): ImageLayout {
            // With no item there is nothing to show, so no image is used.
            if (feedItem == null) {
                return ImageLayout.NO_IMAGE
            }
            // Density comes from the application context because this function is static and has
            // no view.
            val pixelDensity = FlipboardManager.instance.context.resources.displayMetrics.density
            val widthDp = (maxWidthPixels / pixelDensity).toInt()
            val heightDp = (maxHeightPixels / pixelDensity).toInt()

            // Gallery mode wins over mustFullBleed, and both are decided before any image checks.
            // A gallery post therefore gets IMAGE_TOP even without an image.
            if (isGalleryPost) {
                return ImageLayout.IMAGE_TOP
            } else if (mustFullBleed) {
                return ImageLayout.FULL_BLEED
            }

            val image = feedItem.availableImage ?: return ImageLayout.NO_IMAGE
            if (maxWidthPixels == 0 || maxHeightPixels == 0) {
                return ImageLayout.NO_IMAGE
            }

            // The area threshold is in square dp. For example, 140 by 150 dp is exactly 21000 and
            // passes, while 140 by 149 dp is rejected.
            if (widthDp * heightDp < 21000) {
                return ImageLayout.NO_IMAGE
            }

            val imageWidth = image.original_width
            val imageHeight = image.original_height
            if (imageWidth == 0 || imageHeight == 0) {
                return ImageLayout.NO_IMAGE
            }

            val fullScreenHeightDp = (fullScreenHeightPixels / pixelDensity).toInt()
            // The displayed height is the image scaled to the full available width, keeping its
            // aspect ratio.
            val imageDisplayedHeightPixels = imageHeight.toFloat() / imageWidth.toFloat() * maxWidthPixels
            val imageDisplayedHeightDp = imageDisplayedHeightPixels / pixelDensity


            val isImageLarge = imageWidth > widthDp / 1.3
            // This compares the original pixel width with widthDp / 1.3. For example, at density 2
            // with 720 px width (360 dp), a 1080x1350 image displays at 900 px (450 dp). Against a
            // 600 dp full screen that is 0.75 > 0.7, and 1080 > 277, so it qualifies.
            val fullBleedImageByComparison = canFullBleed && imageDisplayedHeightDp / fullScreenHeightDp > .7f && isImageLarge
            if (fullBleedImageByComparison &&
                (feedItem.getInlineH264VideoItem() != null || !image.isGraphic)) {
                return ImageLayout.FULL_BLEED
            } else {
                val remainingPixels = maxHeightPixels - imageDisplayedHeightPixels
                val remainingDp = (remainingPixels / pixelDensity).toInt()

                // Reserves 0, 40 or 80 dp for the title: 40 when it has more than 3 characters,
                // plus 40 more when it has more than 30.
                var titleCount = 0
                val strippedTitle = feedItem.strippedTitle
                if (strippedTitle != null) {
                    if (strippedTitle.length > 3) {
                        titleCount += 40
                    }

                    if (strippedTitle.length > 30) {
                        titleCount += 40
                    }
                }

                // IMAGE_TOP needs a large landscape image that leaves more height than the title
                // reserve.
                if (remainingDp > titleCount && imageWidth > imageHeight && isImageLarge) {
                    return ImageLayout.IMAGE_TOP
                }

                // The image is dropped when the height is under 180 dp, or when the image scaled
                // to full height would span at most half the width. For example, a 400x800 image
                // in 200 by 360 dp gives 0.28; otherwise the image goes on the right.
                if (heightDp < 180 || heightDp * (imageWidth.toFloat() / imageHeight.toFloat()) / widthDp <= .5f) {
                    return ImageLayout.NO_IMAGE
                } else {
                    return ImageLayout.IMAGE_RIGHT
                }
            }
        }
    }

}
