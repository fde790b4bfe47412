/*
 * Shows one video feed item as a self-playing clip over black, with its title and publisher below
 * and an action bar pinned to the bottom. bind fills the views and chooses between the live video
 * and a static preview with a play button, depending on allowAutoPlay. It also subscribes to the
 * video's state stream to drive the loading spinner. Carousel activation and page offset callbacks
 * resume, pause or enable playback. onMeasure sizes the media to the item's aspect ratio within
 * the space the action bar leaves and drops text that does not fit; onLayout then centres that
 * block above the bar, shifted by the scroll offset.
 */
package flipboard.gui.section.item

import ads.CrashReporter
import ads.VideoPlayerHelper
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.util2.getColorCompat
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.findView
import flipboard.gui.getViewDimen
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselItemBindable
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import app.rx.LoggingDisposableObserver
import paging.PageOffsetListener

class AutoplayVideoView(
    context: Context
) : MarginViewGroup(context), FeedItemView, CarouselItemBindable, PageOffsetListener {

    private val videoView by findView<FLFlippableVideoView>(R.id.autoplay_video_view)
    private val titleTextView by findView<TextView>(R.id.autoplay_video_title)
    private val publisherAttributionView by findView<AttributionPublisher>(R.id.autoplay_video_publisher)
    private val previewImageView by findView<FLMediaView>(R.id.autoplay_video_image)
    private val progressBar by findView<ProgressBar>(R.id.autoplay_progress_bar)
    private val playButton by findView<ImageView>(R.id.autoplay_play_button)
    private val itemActionBar by findView<ItemActionBar>(R.id.autoplay_video_action_bar)

    /**
     * Read on each access from the item_space dimension and truncated to whole pixels.
     */
    private val itemSpace: Int
        get() = itemSpaceProperty.value.toInt()
    private val itemSpaceProperty = getViewDimen(R.dimen.item_space)

    /**
     * The getter also requires VideoPlayerHelper.canShowVideo(), so setting this to true does not
     * by itself enable playback.
     */
    var allowAutoPlay: Boolean = true
        get() = field && VideoPlayerHelper.canShowVideo()
    /**
     * Set through setScrollOffset. Measure and layout push the content down by this many pixels.
     */
    private var scrollOffset = 0
    private lateinit var item: FeedItem
    private lateinit var section: Section
    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    private var videoStateObserver: LoggingDisposableObserver<FLFlippableVideoView.VideoStateMessage>? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_autoplay_video, this)
        playButton.setOnClickListener {
            performClick()
        }
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.item = item

        // Only tablets get equal item_space padding on all four sides; otherwise the view keeps
        // its existing padding.
        if (FlipboardManager.instance.isTablet) {
            val itemSpace = itemSpace
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }

        setBackgroundColor(Color.BLACK)
        titleTextView.setTextOrHide(item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item, this)
        itemActionBar.inverted = true

        val previewImage = item.availableImage
        previewImageView.setBackgroundColor(context.getColorCompat(R.color.gray_dark))
        previewImage?.also { media ->
            ImageManager.createRequestBuilder(context)
                    .placeholder(R.color.gray_dark)
                    .load(media)
                    .into(previewImageView)
        }

        // The four visibilities pair up: autoplay shows the video and spinner, and otherwise the
        // preview image and play button are shown.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE

        // Only hand the url to the video view when it is allowed to play
        if (allowAutoPlay) {
            // Prefers videoClipURL and falls back to h264URL when it is null.
            videoView.videoUrl = item.videoClipURL ?: item.h264URL
        }
        videoView.setManualPlayEnabled(false)

        // Disposing the previous subscription before subscribing again stops a rebound view from
        // stacking observers on the same spinner.
        videoStateObserver?.dispose()
        videoStateObserver = videoView.videoStateObservable.subscribeWith(object : LoggingDisposableObserver<FLFlippableVideoView.VideoStateMessage>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                when (videoStateMessage.state) {
                    // The spinner hides once playback is running, paused, stopped or buffered, and
                    // shows while preparing or buffering. An error is reported as non-fatal and
                    // leaves the spinner as it is.
                    VideoState.Playing, VideoState.Paused, VideoState.Stopped, VideoState.Buffered -> progressBar.visibility = View.GONE
                    VideoState.Preparing, VideoState.Buffering -> progressBar.visibility = View.VISIBLE
                    VideoState.Error -> CrashReporter.reportNonFatal(IllegalStateException("Error playing video"))
                    else -> Unit
                }
            }
        })
    }

    /**
     * The video is always told whether its page is active, but playback is resumed or paused only
     * when autoplay is allowed.
     */
    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.resumePlayback()
            } else {
                videoView.pausePlayback()
            }
        }
    }

    override fun getItem(): FeedItem = item
    override fun getView(): AutoplayVideoView = this
    override fun supportsAutoPlay(): Boolean = true
    /**
     * Returning true reports that the offset was accepted. It only takes effect the next time
     * measure and layout run.
     */
    override fun setScrollOffset(offset: Int): Boolean {
        scrollOffset = offset
        return true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val right = right - left - paddingRight
        val bottom = bottom - top - paddingBottom
        val top = paddingTop + scrollOffset
        val layoutHelper = MarginViewGroup.StackedLayoutHelper
        // The action bar is placed at the bottom first, and its returned height shrinks the space
        // the media block is centred in.
        val bottomBarHeight = layoutHelper.layoutAtBottom(itemActionBar, bottom, paddingLeft, right, Gravity.CENTER)
        // The taller of the video and the preview sets the media height, since only one of them is
        // visible at a time.
        val videoHeight: Int = Math.max(layoutHelper.getHeightWithMargins(videoView), layoutHelper.getHeightWithMargins(previewImageView))
        // Centres the media, the publisher and the title's maximum height between top and the
        // action bar. Example: top 0, bottom 1000, bar 100, media 600, publisher 50 and title 150
        // give 0 + 900/2 - 800/2 = 50.
        val videoTop = top + (bottom - top - bottomBarHeight) / 2 - (videoHeight + layoutHelper.getHeightWithMargins(publisherAttributionView) +
                titleTextView.maxHeight) / 2

        layoutHelper.layoutAtTop(previewImageView, videoTop, paddingLeft, right, Gravity.CENTER)
        layoutHelper.layoutAtTop(videoView, videoTop, paddingLeft, right, Gravity.CENTER)
        var videoBottom = videoTop + videoHeight
        // Position the progress bar and play button in the video
        layoutHelper.layoutCentered(this.progressBar, paddingLeft, videoTop, right, videoBottom)
        layoutHelper.layoutCentered(this.playButton, paddingLeft, videoTop, right, videoBottom)
        // The title sits right under the media, and the publisher under the title, using the
        // height that layoutAtTop returns.
        var textTop = videoBottom + layoutHelper.layoutAtTop(titleTextView, videoBottom, paddingLeft, right, Gravity.START)
        layoutHelper.layoutAtTop(publisherAttributionView, textTop, paddingLeft, right, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        var availableWidth = width - paddingLeft - paddingRight
        var availableHeight = height - paddingTop - paddingBottom
        // Running total of the height used so far, starting from the scroll offset.
        var top: Int = scrollOffset

        // Always measure the progress bar and play button
        measureChildWithZeroMargins(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureChildWithZeroMargins(playButton, widthMeasureSpec, heightMeasureSpec)

        // Measure the action bar
        measureChildWithZeroMargins(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        val layoutHelper = MarginViewGroup.StackedLayoutHelper
        top += layoutHelper.getHeightWithMargins(itemActionBar)

        // Determine the media area for the video and preview image
        var mediaWidth: Int
        var mediaHeight: Int

        mediaWidth = availableWidth
        // Use the item's aspect ratio when both dimensions are known, else 16:9
        val aspectRatio: Double = item.run { if (this.width != 0 && this.height != 0) this.width.toDouble() / this.height else 16.0 / 9 }

        // Example: 1080 px wide with no known size gives 1080 / 1.777... = 607 px tall.
        mediaHeight = (mediaWidth / aspectRatio).toInt()

        // Shrink the media to fit the remaining height
        val maxHeight = availableHeight - top
        // Example: if only 500 px remain, the height becomes 500 and the width (500 * 1.777...) =
        // 888, which keeps the ratio.
        if (mediaHeight > maxHeight) {
            mediaWidth = (maxHeight * aspectRatio).toInt()
            mediaHeight = maxHeight
        }

        // Video and preview image share the computed media size
        measureChildWithZeroMargins(videoView, View.MeasureSpec.makeMeasureSpec(mediaWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mediaHeight, View.MeasureSpec.EXACTLY))
        measureChildWithZeroMargins(previewImageView, View.MeasureSpec.makeMeasureSpec(mediaWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mediaHeight, View.MeasureSpec.EXACTLY))
        top += mediaHeight
        // Both texts are reset to visible on each pass, so one hidden earlier can come back when
        // more space is available.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE
        if (top < availableHeight) {
            measureChildWithZeroMargins(titleTextView, widthMeasureSpec, heightMeasureSpec)
            top += layoutHelper.getHeightWithMargins(titleTextView)
            // If the title overflows, the publisher is hidden too because it would sit below the
            // title. If only the publisher overflows, the title stays.
            if (top > availableHeight) {
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureChildWithZeroMargins(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                top += layoutHelper.getHeightWithMargins(publisherAttributionView)
                if (top > availableHeight) {
                    publisherAttributionView.visibility = View.GONE
                }
            }
        } else {
            titleTextView.visibility = View.GONE
            publisherAttributionView.visibility = View.GONE
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onPageOffsetChange(active: Boolean): Boolean {
        val parentGroup = item.parentGroup
        // Storyboard members never get autoplay switched on here, and this method never switches
        // it off. The active flag is passed back unchanged.
        if ((parentGroup == null || !parentGroup.isStoryBoard) && allowAutoPlay) {
            videoView.setAutoPlay(true)
        }
        return active
    }
}
