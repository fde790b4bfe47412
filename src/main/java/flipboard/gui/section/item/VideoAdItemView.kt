package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import ads.AdPlaybackHelper
import ads.CrashReporter
import ads.PageOffsetHelper
import app.boards.AdHelper
import extensions.parseColor
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.findView
import flipboard.io.ConnectedEvent
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.AdRuntime
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import io.reactivex.rxjava3.disposables.Disposable
import measurement.VastUtils
import app.verification.VerificationTracker
import messages.AppLogger
import paging.PageOffsetListener
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * Shows a promoted video entry in a feed with a title and description
 */
class VideoAdItemView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : MarginViewGroup(context, attrs, defStyle), FeedItemView, PageOffsetListener, PageOffsetHelper.ImpressionListener {

    /**
     * The two-argument constructor lets the layout inflater create this view from XML.
     */
    constructor(context: Context, set: AttributeSet?) : this(context, attrs = set)

    private val promotedLabel: FLTextView by findView(R.id.promoted_label)
    private val videoFrame: FrameLayout by findView(R.id.promoted_video_frame)
    private val videoText: LinearLayout by findView(R.id.promoted_video_text)
    private val playButton: ImageView by findView(R.id.promoted_video_play_button)
    private val videoView: FLFlippableVideoView by findView(R.id.promoted_video_video_view)
    private val progressBar: ProgressBar by findView(R.id.promoted_video_progress_bar)
    private val fallbackImage: FLMediaView by findView(R.id.promoted_video_fallback_image)
    val title: FLTextView by findView(R.id.promoted_video_title)
    val description: FLTextView by findView(R.id.promoted_video_description)
    private val callToActionView: FLTextView by findView(R.id.promoted_video_call_to_action)
    private val vastCallToActionButton: TextView by findView(R.id.vast_call_to_action)
    private val vastLabel: TextView by findView(R.id.vast_video_label)
    private val captionTextView: TextView by findView(R.id.vast_video_caption)
    private val vastFooterLayout: View by findView(R.id.vast_video_footer)
    private val pageOffsetDelegate = PageOffsetHelper(this)
    /**
     * Five flags shared with the ad player and playback tracking. They are replaced by the array
     * the player returns under "video_fired_imp", when it returns one (the full-screen player
     * fires no quartiles and returns none).
     */
    private var firedImpressions = booleanArrayOf(false, false, false, false, false)
    /**
     * Atomic because it is incremented from the ad update stream. It is reset in resetAdTracking,
     * and 0 is reported as null in onAdEnded.
     */
    private val viewCount = AtomicInteger(0)
    /**
     * -1 means no resume position. Any value above 0 is consumed when the video reaches Prepared.
     */
    private var seekPosition = -1
    private var subscription: Disposable? = null
    private var pageActive = false

    private var verificationSession: VerificationTracker? = null
    private var videoInfo: Ad.VideoInfo? = null

    private var hasVast = false
    /** Set when we determine that the video is vertically oriented. Changed in [onMeasure]. */
    private var vertical = false
    /** Resolved in [onMeasure] whenever the measured size or the bound item changes. */
    private var videoUrl: String? = null
    /** Set in [bindItem] so the next [onMeasure] resolves the new item even at the same size. */
    private var itemChanged = false

    var feedItem: FeedItem? = null
    var section: Section? = null
    /**
     * Whether this view should blend into the feed, using the theme colors instead of the item's colors.
     */
    private var blend = false

    /**
     * Held in a field so each bind registers the same listener instance.
     */
    private val bufferingListener = MediaPlayer.OnBufferingUpdateListener(::onBufferingUpdate)

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): VideoAdItemView = this

    /**
     * Colors are reapplied immediately, but vertical may change at the next measure that sees a
     * new size.
     */
    fun setBlend(blend: Boolean) {
        this.blend = blend
        applyColorScheme()
    }

    /** Determine the best media URL to display initially */
    private fun resolveVideoUrl(mediaFile: MediaFile?): String? {
        return mediaFile?.uri
                // Fall back on the poster's video URL if there is no media file.
                ?: feedItem?.posterImage?.videoURL
    }

    /**
     * Tries to guess if the video is part of an ad with vertical content with some heuristics.
     * If we don't have a media file, we trust the vertical flag of the video info if we have one.
     */
    private fun isVerticalVideo(mediaFile: MediaFile?, viewWidth: Int, viewHeight: Int): Boolean {
        mediaFile?.let {
            if (blend) {
                // A video with a blended background is always horizontal
                return false
            }

            // A video is vertical if it is taller than wide, or if its aspect is within 0.2 of the
            // view's. For example, 1080x1920 gives 1.78 > 1. A 1920x1080 video (0.5625) in a
            // 1080x720 view (0.667) differs by about 0.10, so it also counts as vertical.
            val videoRatio = it.height / it.width.toFloat()
            val measuredRatio = viewHeight / viewWidth.toFloat()
            return videoRatio > 1 ||
                    abs(measuredRatio - videoRatio) < 0.2f
        }
        return videoInfo?.vertical ?: false
    }

    /**
     * Sizes and measures the text block of videos without a VAST; [small] selects the compact dimensions.
     */
    private fun applyTextLayout(small: Boolean, widthMeasureSpec: Int, height: Int) {
        if (!hasVast) {
            val res = resources
            val titleTextSize: Int
            val descriptionTextSize: Int
            val horizontalPadding: Int
            val verticalPadding: Int
            if (small) {
                titleTextSize = res.getDimensionPixelSize(R.dimen.video_title_text_small)
                descriptionTextSize = res.getDimensionPixelSize(R.dimen.video_description_title_small)
                horizontalPadding = res.getDimensionPixelSize(R.dimen.video_horizontal_padding_small)
                verticalPadding = res.getDimensionPixelSize(R.dimen.video_vertical_padding_small)
            } else {
                titleTextSize = res.getDimensionPixelSize(R.dimen.video_title_text_normal)
                descriptionTextSize = res.getDimensionPixelSize(R.dimen.video_description_title_normal)
                horizontalPadding = res.getDimensionPixelSize(R.dimen.video_horizontal_padding_normal)
                verticalPadding = res.getDimensionPixelSize(R.dimen.video_vertical_padding_normal)
            }
            title.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
            description.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, descriptionTextSize)
            callToActionView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, descriptionTextSize)
            videoText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            // Unspecified height lets the text block take its natural height.
            measureChildOnly(videoText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED))
        }
    }

    private fun onBufferingUpdate(mediaPlayer: MediaPlayer, percent: Int) {
        // Verification is told the media is loaded only once buffering reaches 100 percent.
        if (percent >= 100) {
            verificationSession?.setLoaded(true)
        }
    }

    private fun applyReducedContrastColors() {
        if (blend && !vertical) {
            vastCallToActionButton.setTextColor(resolveAttrData(context, R.attr.buttonReducedContrast))
            vastCallToActionButton.setBackgroundResource(R.drawable.button_grey_background_with_outline)
            vastLabel.setTextColor(resolveAttrData(context, R.attr.buttonReducedContrast))
            captionTextView.setTextColor(resolveAttrData(context, R.attr.textPrimary))
        }
    }

    private fun setupClickListeners() {
        // A VAST video with a URL opens the player from the whole view and plays inline from the
        // play button. Otherwise the frame opens the video info only when a URL exists, and the
        // rest of the view opens the ad source.
        if (hasVast && videoUrl != null) {
            setOnClickListener { view -> onVideoClick(view) }
            videoView.durationCallback = { progress -> onVideoProgress(progress) }
            playButton.setOnClickListener { view -> onPlayButtonClick(view) }
        } else {
            videoUrl?.let {
                videoFrame.setOnClickListener { view -> onFrameClick(view) }
            }
            setOnClickListener { view -> onTextClick(view) }
            videoText.setOnClickListener { view -> onTextClick(view) }
        }
    }

    /**
     * Pauses the inline video and opens the video ad player, resuming at the current position
     */
    private fun onVideoClick(view: View) {
        if (FlipboardManager.instance.networkManager.isConnected()) {
            videoView.pause()
            val duration = videoView.duration
            // Restart from the beginning when within 500 of the end. For example, duration 30000
            // at position 29700 leaves 300, so seekPosition becomes -1.
            val closeToEnd = duration - videoView.currentPosition < 500
            seekPosition = if (duration > 0 && !closeToEnd) videoView.currentPosition else -1

            AdPlaybackHelper.startVideoAd(
                    context,
                    this,
                    feedItem,
                    videoUrl,
                    videoInfo?.metric_values,
                    vertical,
                    seekPosition,
                    firedImpressions,
                    section) {
                // Save playback state post player exit so we could resume where we left off
                it?.extras?.let {
                    it.getBooleanArray("video_fired_imp")?.also { impressions ->
                        firedImpressions = impressions
                    }
                    // getInt yields 0 when the key is absent, and 0 does not trigger a seek on
                    // Prepared because only values above 0 do.
                    seekPosition = it.getInt("vast_seek_to")
                }
            }
            AdHelper.trackExpand(feedItem?.adMetricValues, feedItem?.flintAd, verificationSession, VastUtils.trackingUrlsOf(feedItem?.vast), false)
        } else {
            AppLogger.showMessage(context, R.string.network_not_available)
        }
    }

    /**
     * Callback for triggering video playback progress events
     */
    private fun onVideoProgress(progress: Int) {
        AdHelper.trackPlaybackPosition(feedItem, progress, videoInfo?.metric_values, verificationSession,
                videoView.duration.toFloat(), context, VastUtils.trackingUrlsOf(feedItem?.vast), firedImpressions,
                false, false)
        // Posted to the main thread because this callback may arrive off it.
        if (progress == 100) {
            // Indicate to the user that this can be played again
            FlipboardManager.instance.runOnMainFunction { playButton.visibility = View.VISIBLE }
        }
    }

    /**
     * Starts the inline playback of the promoted video
     */
    private fun onPlayButtonClick(view: View) {
        playButton.visibility = GONE
        videoView.play()
    }

    /**
     * Opens the info of the video ad and tracks the click
     */
    private fun onFrameClick(view: View) {
        videoInfo?.let {
            AdPlaybackHelper.openVideoInfo(context, it, section)
        }
        AdHelper.trackExpand(feedItem?.adMetricValues, feedItem?.flintAd, adVisuallyVisible = false)
    }

    /**
     * Reports the click and opens the source of the ad. Fired by the view and its text block
     */
    private fun onTextClick(view: View) {
        AdRuntime.trackClick(feedItem?.clickTrackingUrls, feedItem?.flintAd)
        feedItem?.sourceURL?.let { AdRuntime.openUrl(context, section, feedItem?.flintAd, it) }
    }

    /**
     * Bind the non visual content -- The Ad item's text
     */
    private fun bindServerContent() {
        feedItem?.let {
            if (hasVast) {
                videoView.looping = false
                setTextOrHide(vastLabel, it.reason?.text)
                setTextOrHide(captionTextView, it.caption)
                // The item's cta_text wins over callToActionText, the same order used for videos
                // without a VAST.
                val ctaText = when {
                    it.cta_text != null -> it.cta_text
                    else -> it.callToActionText
                }
                setTextOrHide(vastCallToActionButton, ctaText)
                vastCallToActionButton.setOnClickListener { onVastCtaClick(it) }
            } else {
                title.text = it.title
                description.text = it.description
                setTextOrHide(callToActionView, it.cta_text ?: feedItem?.callToActionText)
            }
        }
    }

    /** Reports the VAST click and opens its click-through target */
    private fun onVastCtaClick(view: View) {
        // Stores the position so playback can resume after returning; an unknown duration (0 or
        // less) stores -1.
        seekPosition = if (videoView.duration <= 0) -1 else videoView.currentPosition
        AdRuntime.trackClick(VastUtils.clickUrlsOf(feedItem?.vast), feedItem?.flintAd)
        VastUtils.vastSourceUrlOf(feedItem?.vast)?.let { AdRuntime.openUrl(context, section, feedItem?.flintAd, it) }
    }

    private fun showPosterFallback() {
        ImageManager.createRequestBuilder(context)
                .withUrl(feedItem?.posterImage?.mediumURL)
                .into(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = GONE
        progressBar.visibility = GONE
        updateControlVisibility()
    }

    private fun updateControlVisibility() {
        if (hasVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = GONE
        } else {
            vastFooterLayout.visibility = GONE
            playButton.visibility = View.VISIBLE
        }
        progressBar.visibility = GONE
    }

    private fun applyColorScheme() {
        // Vertical videos never blend; they always use the item's colors.
        val (textColor, backgroundColor) = if (blend && !vertical) {
            val title = resolveAttrData(context, R.attr.textPrimary)
            val background = resolveAttrData(context, R.attr.backgroundDefault)
            this.title.typeface = FlipboardManager.instance.fontBold
            title to background
        } else {
            // Missing item colors fall back to the theme's primary text color and black.
            val title = feedItem?.textColor?.parseColor() ?: resolveAttrData(context, R.attr.textPrimary)
            val background = feedItem?.backgroundColor?.parseColor() ?: Color.BLACK
            this.title.typeface = FlipboardManager.instance.fontSerifSemibold
            title to background
        }
        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)
        videoFrame.setBackgroundColor(backgroundColor)
        videoView.setBackgroundColor(backgroundColor)
        setBackgroundColor(backgroundColor)
    }

    fun initVerification() {
        item?.flintAd?.let {
            it.vendor_verification_scripts?.let { verification ->
                // VAST videos measure only the video view, other videos the whole view
                val measureView: ViewGroup = if (hasVast) videoView else this
                verificationSession = VerificationTracker.VerificationTrackerFactory.create(measureView, context, verification)
            }
        }
    }

    override fun isOffsetAllowed(offset: Int) = false

    override fun isFullBleed() = false

    override fun onImpressionEnded(duration: Long) {
        if (videoInfo?.metric_values?.loops != null && videoView.visibility == View.VISIBLE) {
            // The loop that just ended is counted, hence loopCount + 1, before the video restarts
            // for the next loop.
            AdRuntime.trackPlaybackDuration(videoInfo?.metric_values?.loops, videoView.loopCount + 1L, item?.flintAd, false, null, false)
            videoView.restart()
        }
        if (hasVast) {
            videoInfo?.metric_values?.playback_duration?.let {
                val totalPlaybackDuration = videoView.totalWatchedTime
                // Watched time of 1 or less is not reported.
                if (totalPlaybackDuration > 1) {
                    AdRuntime.trackPlaybackDuration(it, totalPlaybackDuration, item?.flintAd, false, null, false)
                }
            }
        }

        // A view count of 0 is reported as null.
        feedItem?.adMetricValues?.viewed?.let { viewed ->
            AdRuntime.trackViewed(viewed, duration, null, viewCount.get().takeUnless { it == 0 }, false)
        }
        subscription?.dispose()
        subscription = null

        // One session measures the whole view for videos without a VAST, so it is restarted here.
        if (!hasVast) {
            // Stop before re-initializing, because initVerification replaces verificationSession
            // with a new session.
            verificationSession?.onSessionEnd()
            initVerification()
        }
    }

    override fun bindItem(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        feedItem = item
        itemChanged = true
        videoInfo = item.videoInfo
        // Must be set before bindServerContent and initVerification, which both branch on it.
        hasVast = feedItem?.vast != null
        applyColorScheme()
        if (hasVast) {
            // Invisible, not gone, so we can measure correctly.
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            // Use the server provided reason if it exists otherwise a default.
            val reasonText = item.reason?.text
            if (reasonText != null) {
                promotedLabel.setText(reasonText)
            } else {
                promotedLabel.setText(context.getString(R.string.sponsored_title))
            }
        }
        bindServerContent()
        initVerification()
        videoView.setOnBufferingUpdateListener(bufferingListener)

        // The bound item is kept as the view tag.
        tag = item
    }

    override fun trackImpression() {
        verificationSession?.also {
            it.onSessionBegin()
        }
        if (!hasVast) {
            verificationSession?.reset()
        }
        viewCount.set(0)
        subscription = AdRuntime.impressionBus.events()
                // Count the updates for the ad of this item
                .doOnNext {
                    // Identity comparison: only updates carrying this exact ad instance are
                    // counted.
                    if (it === feedItem?.flintAd) {
                        viewCount.incrementAndGet()
                    }
                }
                .subscribe()
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // videoUrl is only resolved in onMeasure, which may run after attach, so it is checked at
        // each reconnect. Playback restarts on every reconnect while the view is attached.
        FlipboardManager.instance.networkManager.events.events()
                .filter { it is ConnectedEvent && videoUrl != null }
                .bindView(this)
                .subscribe {
                    videoView.play()
                }
    }

    override fun onDetachedFromWindow() {
        // Only VAST sessions stop on detach; sessions for other videos are restarted in onAdEnded
        // instead.
        if (hasVast) {
            verificationSession?.onSessionEnd()
        }
        super.onDetachedFromWindow()
    }

    /**
     * Applies the colors and updates the controls when the video playback state changes.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        applyColorScheme()
        callToActionView.paintFlags = callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        videoView.videoStateObservable
                .doOnNext { videoStateMessage ->
                    when (videoStateMessage.state) {
                        FLFlippableVideoView.VideoState.Playing,
                        FLFlippableVideoView.VideoState.Paused,
                        FLFlippableVideoView.VideoState.Stopped ->
                                updateControlVisibility()
                        FLFlippableVideoView.VideoState.Preparing -> {
                            progressBar.visibility = View.VISIBLE
                        }
                        FLFlippableVideoView.VideoState.Prepared -> {
                            // The saved position is applied once and then cleared, so a later
                            // prepare starts from the beginning.
                            if (seekPosition > 0) {
                                videoView.seekTo(seekPosition)
                                seekPosition = -1
                            }
                        }
                        FLFlippableVideoView.VideoState.Error -> {
                            CrashReporter.reportNonFatal(IllegalStateException("Error playing video"))
                            // Without a poster image the failed video view stays in place.
                            if (feedItem?.posterImage != null) {
                                showPosterFallback()
                            }
                        }
                        else -> {}
                    }
                }
                .subscribe(LoggingDisposableObserver())
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentRight = right - left - paddingRight
        val availableHeight = bottom - top
        if (hasVast) {
            if (vertical) {
                // Put the footer at the bottom and the video frame at the top.
                MarginViewGroup.layoutAtBottom(vastFooterLayout, availableHeight - paddingBottom, paddingLeft, contentRight, Gravity.CENTER_VERTICAL)
                MarginViewGroup.layoutAtTop(videoFrame, 0, 0, right - left, Gravity.CENTER)
            } else {
                if (!blend) {
                    // Centers the video and footer together. For example, availableHeight 1000,
                    // video 600 and footer 200 give an offset of 100.
                    val verticalOffset = (availableHeight - (videoView.measuredHeight + vastFooterLayout.measuredHeight)) / 2
                    MarginViewGroup.layoutAtTop(videoFrame, verticalOffset, 0, right - left, Gravity.CENTER)
                    // Align the footer to the bottom of the effective area of the video.
                    val areaBelow = (videoView.measuredHeight - videoView.scaledHeight) / 2
                    // The footer is placed at the bottom of the visible video, not of the frame.
                    // For example, measured height 600 and scaled height 400 leave 100 below, so
                    // the footer top is offset + 500.
                    MarginViewGroup.layoutAtTop(vastFooterLayout, verticalOffset + videoView.measuredHeight - areaBelow, 0, right - left, Gravity.CENTER)
                } else {
                    val padding = resources.getDimensionPixelSize(R.dimen.item_space)
                    val paddingTopBottom = resources.getDimensionPixelSize(R.dimen.item_space_more)
                    setPadding(padding, paddingTopBottom, padding, paddingTopBottom)
                    // Space between the video and the footer.
                    vastFooterLayout.setPadding(0, padding, 0, 0)

                    var contentHeight = videoFrame.measuredHeight + vastFooterLayout.measuredHeight
                    if (promotedLabel.visibility != GONE) {
                        contentHeight += promotedLabel.measuredHeight
                    }
                    // Center this stack vertically
                    var verticalOffset = (availableHeight - contentHeight) / 2
                    // Label, frame and footer are stacked by advancing the offset with each value
                    // layoutAtTop returns.
                    verticalOffset += MarginViewGroup.layoutAtTop(promotedLabel, verticalOffset, 0, right - left, Gravity.CENTER_VERTICAL)
                    verticalOffset += MarginViewGroup.layoutAtTop(videoFrame, verticalOffset, 0, right - left, Gravity.CENTER)
                    MarginViewGroup.layoutAtTop(vastFooterLayout, verticalOffset, 0, right - left, Gravity.CENTER)
                }
            }
        } else {
            MarginViewGroup.layoutAtTop(promotedLabel, 0, paddingLeft, contentRight, Gravity.NO_GRAVITY)
            if (vertical) {
                MarginViewGroup.layoutAtBottom(videoText, availableHeight - resources.getDimensionPixelSize(R.dimen.item_space_extra), paddingLeft, contentRight, Gravity.CENTER_VERTICAL)
                MarginViewGroup.layoutAtTop(videoFrame, 0, 0, right - left, Gravity.CENTER)
            } else {
                MarginViewGroup.layoutAtTop(videoText, MarginViewGroup.heightWithMargins(promotedLabel) + MarginViewGroup.heightWithMargins(videoFrame), paddingLeft, contentRight, Gravity.CENTER_VERTICAL)
                MarginViewGroup.layoutAtTop(videoFrame, promotedLabel.bottom, 0, right - left, Gravity.CENTER)
            }
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val height = MeasureSpec.getSize(heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)

        val mediaFiles = feedItem?.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
        val mediaFile = VastUtils.pickBestMediaFile(mediaFiles)

        // Compared with the previous measured size, so the orientation, URL, crop and click
        // listeners are only recomputed when the size or the bound item changes. Otherwise a pass
        // that matches the current measured size reuses the earlier results.
        if (itemChanged || width != measuredWidth || height != measuredHeight) {
            itemChanged = false
            vertical = isVerticalVideo(mediaFile, width, height)
            videoUrl = resolveVideoUrl(mediaFile)

            // VAST videos are cropped when vertical, other videos when horizontal.
            videoView.setCropToFit(if (hasVast) vertical else !vertical)
            if (vertical) {
                videoView.foreground = ContextCompat.getDrawable(context, R.color.image_foreground_darkening_mild)
            }
            val url = videoUrl
            if (url != null) {
                videoView.setVideoUrl(url)
            } else {
                CrashReporter.reportNonFatal(IllegalStateException("Promoted video null while showing"))
                showPosterFallback()
            }

            setupClickListeners()
            applyReducedContrastColors()
        }
        // Measured first because their heights are taken off the room left for the video.
        measureChildOnly(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildOnly(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)

        var availableHeight = height - vastFooterLayout.measuredHeight

        if (hasVast) {
            // Show the title in the promoted label only if there is enough room, otherwise hide it.
            val needHeight = availableHeight - promotedLabel.measuredHeight
            // Keep the label only if 1.6 times the room left after it exceeds the full height. For
            // example, height 1000, footer 150 and label 50 leave 800; 800 * 1.6 = 1280 > 1000, so
            // the item title replaces the label text. Nothing here makes the label visible again
            // once it is GONE.
            if (needHeight * 1.6 > height) {
                val itemTitle = feedItem?.title
                if (itemTitle != null) {
                    promotedLabel.text = itemTitle
                } else {
                    promotedLabel.visibility = GONE
                }
            } else {
                promotedLabel.visibility = GONE
            }
        }

        if (promotedLabel.visibility != GONE) {
            availableHeight -= promotedLabel.measuredHeight
        }

        //Set view height and width depending on desired blended, vertical, and horizontal mode
        val videoHeight: Int
        val videoWidth: Int
        var boxedMode = false
        if (vertical) {
            // A vertical video fills the whole view, and the text and footer are laid out over its
            // bottom.
            videoHeight = height
            videoWidth = width
        } else if (blend) {
            videoHeight = availableHeight
            videoWidth = width
        } else {
            if (!hasVast) {
                // Without a VAST, the horizontal video is a square at most 80% of the remaining
                // height. For example, width 1080 and availableHeight 1000 give an 800x800 frame,
                // and boxedMode turns on because 1080 > 800.
                boxedMode = width > (availableHeight * 0.8).toInt()
                videoWidth = Math.min((availableHeight * 0.8).toInt(), width)
                videoHeight = videoWidth
            } else {
                videoWidth = width
                // The height follows the media file's aspect ratio, capped at the room left. For
                // example, a 1920x1080 file at width 1080 gives 1080 / 1.78 ≈ 607. Without a media
                // file the ratio is 1, so the frame is square.
                videoHeight = Math.min((videoWidth / (mediaFile?.let { it.width / it.height.toFloat() } ?: 1f)).toInt(), availableHeight)
            }
        }

        //Ensure layout base on our modified sizes
        applyTextLayout(boxedMode, widthMeasureSpec, availableHeight)
        val frameWidthMeasureSpec = MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY)
        // The exact video height is used when the video, label and text fit within the full
        // height. Otherwise the small text layout is applied and the frame takes what is left.
        val frameHeightMeasureSpec = if (vertical || height > videoHeight + promotedLabel.measuredHeight + videoText.measuredHeight) {
            MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY)
        } else {
            // Not enough room: use the small text layout and shrink the video frame to fit
            applyTextLayout(true, widthMeasureSpec, availableHeight)
            // The frame gets availableHeight minus the text block. availableHeight already
            // excludes the footer.
            MeasureSpec.makeMeasureSpec(availableHeight - videoText.measuredHeight, MeasureSpec.EXACTLY)
        }
        measureChildOnly(videoFrame, frameWidthMeasureSpec, frameHeightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onPageOffsetChange(active: Boolean): Boolean {
        pageOffsetDelegate.onPageOffsetChange(active)
        if (pageActive != active) {
            pageActive = active
        }
        // Returns the activity state it was given, after forwarding it to the page offset
        // delegate.
        return active
    }
}
