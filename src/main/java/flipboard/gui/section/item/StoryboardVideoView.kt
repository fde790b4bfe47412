/*
 * Shows an ad video as one carousel page, with a play button, a progress spinner and an optional
 * overlay stacked in the video frame. bindItem resets per-item state (fired flags, old overlays,
 * the previous state subscription), points the video view at the item's video and subscribes to
 * its state messages, which toggle the spinner and play button. setCarouselPageActive then starts
 * or pauses playback as the page gains or loses focus. Pausing and the end of a visible impression
 * both report loop and watch-time metrics, and duration callbacks feed AdHelper with the shared
 * pageFlags array. feedItem is lateinit, so bindItem must run before any method that reads it.
 */
package flipboard.gui.section.item

import ads.CrashReporter
import ads.PageOffsetHelper
import ads.VideoPlayerHelper
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLFlippableVideoView.VideoStateMessage
import flipboard.gui.bindView
import flipboard.gui.section.CarouselItemBindable
import flipboard.model.FeedItem
import flipboard.service.AdRuntime
import flipboard.service.Section
import app.rx.LoggingDisposableObserver
import paging.PageOffsetListener
import app.boards.AdHelper

class StoryboardVideoView(context: Context) : FrameLayout(context), CarouselItemBindable, FeedItemView, PageOffsetListener, PageOffsetHelper.ImpressionListener {

    init {
        // Init blocks run in declaration order, so this inflation happens before the later init
        // block reaches playButton.
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)
    }

    private lateinit var feedItem: FeedItem
    private var overlayChild: OverlayItemView? = null
    private var videoStateObserver: LoggingDisposableObserver<VideoStateMessage>? = null

    private val videoView: FLFlippableVideoView by bindView(R.id.storyboard_video_view)
    private val videoFrame: FrameLayout by bindView(R.id.storyboard_video_frame)
    val progressBar: ProgressBar by bindView(R.id.storyboard_progress_bar)
    val playButton: View by bindView(R.id.storyboard_video_play_button)

    private val pageOffsetHelper = PageOffsetHelper(this)

    private val overlayViews = mutableListOf<View>()
    /**
     * Passed as firedFlags to AdHelper.trackVideoPlayback on every duration callback, so its state
     * carries across callbacks for one item; bindItem clears it for each new item.
     */
    private val pageFlags = booleanArrayOf(false, false, false, false, false)

    /**
     * Accepts any offset without moving content and always reports it as handled.
     */
    override fun setContentTopMargin(offset: Int): Boolean {
        return true
    }

    init {
        playButton.setOnClickListener { view -> onPlayClicked(this, view) }
    }

    /**
     * The loop metric reports the count including the current pass (loopCount 2 sends 3), then
     * tells the view it was reported; watch time is sent only when above 1.
     */
    private fun updateAdMetrics() {
        feedItem.metricValues?.loops?.let {
            val currentCount = (videoView.loopCount + 1).toLong()
            AdRuntime.trackMetric(it, currentCount, feedItem.flintAd, false, null as String?, false)
            videoView.onLoopReported()
        }

        feedItem.metricValues?.playback_duration?.let {
            val duration = videoView.totalWatchedTime
            if (duration > 1) {
                AdRuntime.trackMetric(it, duration, feedItem.flintAd, false, null as String?, false)
            }
        }
    }

    override fun trackImpression() {
    }

    /**
     * Metrics are sent only if this view is visible when the impression ends.
     */
    override fun onImpressionEnded(position: Long) {
        if (visibility == VISIBLE) {
            updateAdMetrics()
        }
    }

    override fun bindItem(section1: Section?, section: Section, item: FeedItem) {
        feedItem = item
        pageFlags.fill(false)

        // Removes overlays from a previous binding so a reused view does not stack them.
        for (overlay in overlayViews) {
            videoFrame.removeView(overlay)
        }
        overlayViews.clear()
        overlayChild = null

        // When video is not allowed the URL stays unset here; onPlayClicked sets it later.
        if (VideoPlayerHelper.canShowVideo()) {
            videoView.setVideoUrl(item.customizerVideoUrl)
        }

        videoView.setMuted(true)
        // Falls back to autoplay without sound when the item has no render hints.
        videoView.setAutoplayWithoutSound(feedItem.itemRenderHints?.autoplayWithoutSound ?: true)

        // Click tracking is wired only for items carrying videoInfo.
        if (feedItem.videoInfo != null) {
            videoFrame.setOnClickListener { v -> onVideoFrameClick(item, v) }
        } else {
            videoFrame.isClickable = false
        }

        // Dropping the old subscription stops an earlier item's state messages from changing this
        // item's spinner and button.
        videoStateObserver?.dispose()
        videoStateObserver = videoView.videoStateObservable.subscribeWith(object : LoggingDisposableObserver<VideoStateMessage>() {
            override fun onNext(videoStateMessage: VideoStateMessage) {
                when (videoStateMessage.state) {
                    VideoState.Stopped, VideoState.Playing, VideoState.Buffered -> hideProgress()
                    VideoState.Error -> CrashReporter.reportNonFatal(IllegalStateException("Error playing video"))
                    VideoState.Preparing, VideoState.Buffering -> {
                        // Keeps the spinner off while the play button is showing, so the two never
                        // appear together.
                        if (playButton.visibility != VISIBLE) progressBar.visibility = VISIBLE
                    }
                    VideoState.Paused, VideoState.Prepared -> {
                        hideProgress()
                        playButton.visibility = VISIBLE
                    }
                    else -> {}
                }
            }
        })

        videoView.setDurationCallback { duration -> reportDuration(this, duration) }

        val overlayCustomizations = feedItem.overlayCustomizations
        // The overlay is kept in overlayViews for removal on the next bind, and in overlayChild so
        // page activation reaches it.
        if (overlayCustomizations != null && overlayCustomizations.isNotEmpty()) {
            overlayChild = OverlayItemView(context).also { overlay ->
                overlay.setIndex(0)
                overlay.bind(section1, section, item)
                videoFrame.addView(overlay)
                overlayViews.add(overlay)
            }
        }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): StoryboardVideoView {
        return this
    }

    fun onRecycle() {
    }

    override fun isCarouselPage(): Boolean {
        return true
    }

    /**
     * Hands the change to pageOffsetHelper and returns the flag unchanged.
     */
    override fun onPageOffsetChange(active: Boolean): Boolean {
        pageOffsetHelper.onPageOffsetChange(active)
        return active
    }

    private companion object {
        const val hiddenVisibility = View.GONE

        /**
         * Sets the URL again because bindItem skips it when video is not allowed, then starts
         * playback.
         */
        private fun onPlayClicked(storyboardVideoView: StoryboardVideoView, view: View) {
            storyboardVideoView.playButton.visibility = hiddenVisibility
            storyboardVideoView.videoView.setVideoUrl(storyboardVideoView.getItem().customizerVideoUrl)
            storyboardVideoView.videoView.play()
        }

        private fun onVideoFrameClick(item: FeedItem, view: View) {
            AdRuntime.trackClick(item.clickTrackingUrls, item.flintAd)
        }

        private fun reportDuration(storyboardVideoView: StoryboardVideoView, duration: Int) {
            AdHelper.trackVideoPlayback(
                duration = duration,
                metricValues = storyboardVideoView.feedItem.metricValues,
                vast = storyboardVideoView.feedItem.vast,
                firedFlags = storyboardVideoView.pageFlags,
                isAutoplay = false,
                isMuted = false
            )
        }
    }

    /**
     * Leaving the page always pauses and reports metrics; arriving either plays at once or, when
     * video is not allowed, shows the play button without a spinner.
     */
    override fun setCarouselPageActive(active: Boolean) {
        val canPlayVideo = VideoPlayerHelper.canShowVideo()
        videoView.setPageActive(active)
        videoView.setAutoPlay(canPlayVideo)
        if (canPlayVideo) {
            playButton.visibility = hiddenVisibility
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
                updateAdMetrics()
            }
        } else {
            if (active) {
                playButton.visibility = View.VISIBLE
                hideProgress()
            } else {
                videoView.pause()
                updateAdMetrics()
            }
        }

        overlayChild?.setCarouselPageActive(active)
    }

    private fun hideProgress() {
        progressBar.visibility = hiddenVisibility
    }
}
