/*
 * Overlay of video playback controls that reads and drives a MediaPlayerController it is given,
 * whose positions and durations it treats as milliseconds. show() refreshes every control, starts
 * a periodic progress refresh and schedules an auto-hide; hide() stops the refresh and any up-next
 * countdown, then fades out. The up-next countdown starts only when playback sits exactly at the
 * end and a next item exists, and autoNextCancelled keeps it from restarting until the user moves
 * to another item. setupListeners() must run before use, because it wires every click and sets the
 * seek bar scale of 1000 that the progress math depends on.
 */
package flipboard.gui

import ads.findActivity
import ads.formatDuration
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import app.util2.StringFormatter
import app.util2.setTextOrHide
import disposables.Disposable
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FeatureFlags
import flipboard.util.ImageManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.f_2
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import schedulers.UiSchedulers

class VideoControllerView(context: Context, private val mediaPlayerController: MediaPlayerController) : ConstraintLayout(context) {

    private val playTimeView: TextView by findView(this, R.id.media_controller_playtime)
    private val seekBar: SeekBar by findView(this, R.id.media_controller_seek_bar)
    private val playButton: ImageView by findView(this, R.id.media_controller_play)
    private val durationView: TextView by findView(this, R.id.media_controller_duration)
    private val fullscreenButton: ImageView by findView(this, R.id.media_controller_fullscreen)
    private val nextButton: ImageView by findView(this, R.id.media_controller_next)
    private val previousButton: ImageView by findView(this, R.id.media_controller_previous)
    private val manualNextGroup: View by findView(this, R.id.media_controller_manual_next_group)

    private val autoNextVideoTitleView: TextView by findView(this, R.id.media_controller_auto_next_video_title)
    private val autoNextVideoPublisher: TextView by findView(this, R.id.media_controller_auto_next_video_publisher)
    private val autoNextVideoDuration: TextView by findView(this, R.id.media_controller_auto_next_video_duration)
    private val autoNextVideoImageView: FLMediaView by findView(this, R.id.media_controller_auto_next_video_image)
    private val autoNextCountDownView: TextView by findView(this, R.id.media_controller_auto_next_countdown)
    private val autoNextCancelButton: View by findView(this, R.id.media_controller_auto_next_cancel_button)
    private val autoNextGroup: View by findView(this, R.id.media_controller_auto_next_group)
    private val autoNextButton: View by findView(this, R.id.media_controller_auto_next_button)

    /**
     * Last orientation seen; starting at 0 means the first configuration change with a real
     * orientation refreshes the fullscreen icon.
     */
    private var orientation = 0
    /**
     * Handle of the running progress refresh, or null when none runs; stopProgressTimer disposes
     * it and clears it.
     */
    private var progressDisposable: Disposable? = null
    /**
     * Handle of the running up-next countdown; a non-null value means a countdown is active, which
     * hide() uses to decide whether to mark it cancelled.
     */
    private var autoNextDisposable: Disposable? = null
    /**
     * Set when a countdown is dismissed or cut short by hide(), so later show() calls skip the
     * countdown; cleared by next, previous and a finished countdown.
     */
    private var autoNextCancelled = false

    /**
     * Kept as one instance so show() can remove a pending auto-hide before posting a new one.
     */
    private val hideRunnable = Runnable { hide() }

    init {
        LayoutInflater.from(context).inflate(R.layout.media_controller, this)
        setBackgroundResource(R.color.translucent_black_66)
        // Starts hidden; isShowing() stays false until a show() fade-in ends.
        visibility = View.GONE
    }

    private fun togglePlayback() {
        val mediaPlayerController = mediaPlayerController
        if (mediaPlayerController.isPlaying) {
            // The progress refresh is stopped before pausing and started before resuming, so it
            // only runs while media plays.
            stopProgressTimer()
            mediaPlayerController.pause()
        } else {
            startProgressTimer()
            mediaPlayerController.start()
        }
        updatePlayIcon()
    }

    private fun updateProgress() {
        val mediaPlayerController = mediaPlayerController
        if (mediaPlayerController.isPlaying) {
            val position = mediaPlayerController.currentPosition
            val duration = mediaPlayerController.duration
            // Moves the bar only when the buffer covers the current point, e.g. position 30000 of
            // 120000 is 25 percent, so bufferPercentage must be at least 25.
            if (duration > 0 && mediaPlayerController.bufferPercentage >= position * 100 / duration) {
                if (duration > 0) {
                    // use long to avoid overflow
                    val pos = seekBar.max.toLong() * position / duration
                    seekBar.progress = pos.toInt()
                }

                // Buffer percentage scaled to the bar, e.g. 40 percent of max 1000 gives 400.
                seekBar.secondaryProgress = (mediaPlayerController.bufferPercentage * seekBar.max).toLong().toInt() / 100
                playTimeView.text = formatTime(position)
            }
        }
    }

    private fun startProgressTimer() {
        // Disposing any earlier refresh first means progressDisposable holds at most one live
        // handle.
        stopProgressTimer()
        progressDisposable = f_2.d(100, TimeUnit.MILLISECONDS).i()
                .e(UiSchedulers.mainThread())
                .k { updateProgress() }
    }

    private fun stopProgressTimer() {
        progressDisposable?.let {
            it.dispose()
            progressDisposable = null
        }
    }

    private fun formatTime(timeMs: Int): String {
        // Worked example: 3725000 ms gives 3725 s, so 1 hour, 2 minutes, 5 seconds and "1:02:05";
        // 65000 ms has no hours and gives "01:05".
        val totalSeconds = (timeMs / 1000).toLong()
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600

        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        return if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    /**
     * Shows either the up-next panel or the manual previous/next group, never both.
     */
    private fun setAutoNextVisible(autoNext: Boolean) {
        if (autoNext) {
            autoNextGroup.visibility = View.VISIBLE
            manualNextGroup.visibility = View.GONE
        } else {
            autoNextGroup.visibility = View.GONE
            manualNextGroup.visibility = View.VISIBLE
        }
    }

    private fun updateAutoNextView() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            val item = mediaPlayerController.getNextItem()
            // The next item's details fill the panel whenever a next item exists, even when no
            // countdown starts.
            if (item != null) {
                // next item info
                setTextOrHide(autoNextVideoTitleView, item.strippedTitle)
                setTextOrHide(autoNextVideoPublisher, item.authorSectionLink?.title)

                setTextOrHide(autoNextVideoDuration, formatDuration(item.duration).toString())
                ImageManager.createRequestBuilder(context)
                        .load(item.availableImage)
                        .into(autoNextVideoImageView)
            }
        }
        // Position must equal duration exactly, so the countdown only starts when playback has
        // reached the very end.
        if (!autoNextCancelled && hasNext && mediaPlayerController.currentPosition == mediaPlayerController.duration) {
            // next item valid and player progress at the end
            val countDown = FeatureFlags.get().playerAutoPlayCountDownSeconds
            autoNextCountDownView.text = StringFormatter.format(findActivity().getString(R.string.up_next_countdown), countDown)
            autoNextDisposable?.dispose()
            // Emits 0 through countDown once per second starting at once, so with countDown 5 the
            // label reads 5, 4, 3, 2, 1, 0 before completion.
            autoNextDisposable = Observable.intervalRange(0, countDown + 1L,
                    0, 1, TimeUnit.SECONDS)
                    .observeOn(UiSchedulers.mainThread())
                    .bindView(this)
                    .doOnNext {
                        autoNextCountDownView.text = StringFormatter.format(findActivity().getString(R.string.up_next_countdown), countDown - it)
                    }
                    .doOnComplete {
                        // start auto play next
                        autoNextCancelled = false
                        mediaPlayerController.next()
                        autoNextDisposable = null
                        hide()
                    }.subscribeWith(LoggingDisposableObserver<Long>())
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    private fun updateFullscreenIcon() {
        val icon = if (mediaPlayerController.isFullscreen()) {
            R.drawable.ic_exit_fullscreen
        } else {
            R.drawable.ic_fullscreen
        }
        fullscreenButton.setImageResource(icon)
    }

    private fun updateNavigationButtons() {
        if (mediaPlayerController.hasPlaylist()) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            if (mediaPlayerController.hasPrevious()) {
                // Full opacity for an enabled button, 0.4 for a disabled one; the listener is
                // removed and clicks are turned off when disabled.
                previousButton.alpha = 1.0f
                previousButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.previous()
                    hide()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                previousButton.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1.0f
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.next()
                    hide()
                }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            // Without a playlist both buttons get alpha 0, so they vanish but keep their layout
            // space.
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false

            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    /**
     * Starts hiding the controller view.
     */
    fun hide() {
        // Cutting a running countdown short counts as cancelling it, so the next show() will not
        // start it again.
        autoNextDisposable?.let {
            it.dispose()
            autoNextCancelled = true
            autoNextDisposable = null
        }

        // Only fades out when fully shown; visibility becomes INVISIBLE when the 300 ms fade ends.
        if (isShowing()) {
            try {
                stopProgressTimer()
                animate().alpha(0f).setInterpolator(DecelerateInterpolator()).setDuration(300)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                this@VideoControllerView.visibility = View.INVISIBLE
                            }
                        })
            } catch (e: IllegalArgumentException) {
                Log.w("video", "already removed")
            }
        }
    }

    /**
     * Attach click listeners for main operation views.
     */
    fun setupListeners() {
        playButton.setOnClickListener {
            // The overlay is re-shown after toggling so it reflects the new state and restarts its
            // auto-hide timer.
            togglePlayback()
            show()
        }
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener)
        // All seek bar math in this class assumes this 1000-step scale.
        seekBar.max = 1000
        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isFullscreen()) {
                mediaPlayerController.exitFullscreen()
            } else {
                mediaPlayerController.enterFullscreen()
            }
            updateFullscreenIcon()
        }
        // Dismissing stops the countdown and marks it cancelled, then switches back to the manual
        // buttons.
        autoNextCancelButton.setOnClickListener {
            autoNextCancelled = true
            autoNextDisposable?.dispose()
            autoNextDisposable = null
            setAutoNextVisible(false)
        }
        // Skipping ahead clears the countdown; the player only moves on when a next item exists,
        // but the overlay hides either way.
        autoNextButton.setOnClickListener {
            autoNextDisposable?.dispose()
            autoNextDisposable = null
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.next()
                autoNextCancelled = false
            }
            hide()
        }
    }

    /**
     * Check the visibility of the controller view.
     *
     * @return `true` if the controller view is showing; `false` otherwise.
     */
    fun isShowing(): Boolean {
        // Only VISIBLE counts; GONE, INVISIBLE and the fade-in period all return false.
        return visibility == View.VISIBLE
    }

    /**
     * Starts showing the controller view.
     */
    fun show() {
        // Every control is refreshed from the player before the fade-in, so stale state is never
        // shown.
        durationView.text = formatTime(mediaPlayerController.duration)
        updatePlayIcon()
        updateNavigationButtons()
        updateAutoNextView()
        startProgressTimer()
        animate().alpha(1f).setInterpolator(DecelerateInterpolator()).setDuration(300).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // visibility switches to VISIBLE only when the 300 ms fade-in ends.
                this@VideoControllerView.visibility = View.VISIBLE
            }
        })
        removeCallbacks(hideRunnable)
        // Auto-hides after 3 s only when more than 3000 ms remain, e.g. duration 60000 at position
        // 58000 leaves 2000, so the overlay stays up through the end and its replay or up-next
        // controls.
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > 3000) {
            postDelayed(hideRunnable, 3000)
        }
    }

    /**
     * Updates the icon used for the play/pause button. If the media player is
     * playing then it will use the icon that changes playback to paused, at the
     * end of the media it shows the replay icon, else it shows the icon that
     * changes the playback to playing.
     */
    fun updatePlayIcon() {
        val resource: Int
        resource = when {
            mediaPlayerController.isPlaying -> R.drawable.ic_pause_player
            // Exact equality of position and duration is what marks the end of the media here.
            mediaPlayerController.currentPosition == mediaPlayerController.duration -> R.drawable.ic_replay_player
            else -> R.drawable.ic_play_player
        }
        playButton.setImageResource(resource)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only an actual orientation change refreshes the fullscreen icon.
        if (orientation != newConfig.orientation) {
            updateFullscreenIcon()
            orientation = newConfig.orientation
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the progress refresh so it does not keep running after the view leaves the window.
        stopProgressTimer()
        super.onDetachedFromWindow()
    }

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        // Progress at the start of a drag, compared when the drag ends to detect a backward seek.
        private var lastProgress = 0
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // Changes made by the progress refresh itself are ignored; only user drags seek the
            // player.
            if (!fromUser) {
                return
            }
            val max = mediaPlayerController.duration

            // Maps bar steps back to milliseconds, e.g. step 250 of 1000 with duration 120000
            // seeks to 30000.
            mediaPlayerController.seekTo((max.toLong() * progress / seekBar.max).toInt())
        }

        override fun onStartTrackingTouch(bar: SeekBar) {
            lastProgress = seekBar.progress
            // The progress refresh is paused during a drag so it does not move the bar under the
            // user's finger.
            stopProgressTimer()
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // call begin rewind on the player
            if (seekBar.progress < lastProgress) {
                mediaPlayerController.beginRewind()
            }
            // Refreshes the bar, time and icon at once, then resumes the periodic refresh.
            lastProgress = seekBar.progress
            updateProgress()
            updatePlayIcon()
            startProgressTimer()
        }
    }

    /**
     * Player operations the overlay calls; duration, currentPosition and seekTo are handled as
     * milliseconds, and bufferPercentage as 0 to 100.
     */
    interface MediaPlayerController {
        fun start()
        fun pause()
        fun beginRewind()
        val duration: Int
        val currentPosition: Int
        fun seekTo(pos: Int)
        val isPlaying: Boolean
        val bufferPercentage: Int
        fun isFullscreen(): Boolean
        fun enterFullscreen()
        fun exitFullscreen()
        fun hasPrevious(): Boolean
        fun previous()
        fun hasNext(): Boolean
        fun next()
        fun hasPlaylist(): Boolean
        fun getNextItem(): FeedItem?
    }

    companion object
}
