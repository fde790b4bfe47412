/*
 * Custom TV player controls on top of media3's PlayerControlView, adding play/pause, a fullscreen
 * button, previous and next buttons and an up-next panel with an automatic countdown. All playback
 * state and actions come from the assigned MediaPlayerController. Each show refreshes the custom
 * views, decides whether the countdown starts and sets the auto-hide timeout, while hide stops a
 * running countdown. Click handlers live in the companion object and receive the view explicitly;
 * autoNextDisposable and autoNextCancelled are shared by show, hide and those handlers to tell a
 * finished, skipped or cancelled countdown apart.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.media3.ui.PlayerControlView
import extensions.formatDuration
import extensions.resourcesOf
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FeatureFlags
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import text.formatString
import app.util2.setTextOrHide

class TvPlayerControlView : PlayerControlView {
    /**
     * Every show, update and click path reads this, so it must be assigned before the controls are
     * first shown or clicked.
     */
    interface MediaPlayerController {
        fun isPlaying(): Boolean
        fun isNavigable(): Boolean
        fun hasNext(): Boolean
        fun hasPrevious(): Boolean
        fun play()
        fun pause()
        fun togglePlayPause()
        fun playNext(playbackStartMethod: UsageEvent.PlaybackStartMethodData)
        fun playPrevious(playbackStartMethod: UsageEvent.PlaybackStartMethodData)
        fun getNextItem(): FeedItem?
        fun getCurrentPosition() : Long
        fun getDuration() : Long
    }

    private val playPauseButton: ImageView by bind(R.id.tv_player_control_play_pause)
    private val fullscreenButton: ImageView by bind(R.id.tv_player_control_fullscreen)
    private val nextButton: ImageView by bind(R.id.tv_player_control_next)
    private val previousButton: ImageView by bind(R.id.tv_player_control_previous)
    private val manualNextGroup: View by bind(R.id.tv_player_control_manual_next_group)
    private val autoNextVideoTitleView: TextView by bind(R.id.tv_player_control_auto_next_video_title)
    private val autoNextVideoPublisher: TextView by bind(R.id.tv_player_control_auto_next_video_publisher)
    private val autoNextVideoDuration: TextView by bind(R.id.tv_player_control_auto_next_video_duration)
    private val autoNextVideoImageView: FLMediaView by bind(R.id.tv_player_control_auto_next_video_image)
    private val autoNextCountDownView: TextView by bind(R.id.tv_player_control_auto_next_countdown)
    private val autoNextCancelButton: View by bind(R.id.tv_player_control_auto_next_cancel_button)
    private val autoNextGroup: View by bind(R.id.tv_player_control_auto_next_group)
    private val autoNextButton: View by bind(R.id.tv_player_control_auto_next_button)
    private var lastOrientation: Int = 0
    /**
     * Non-null only while a countdown runs; hide checks it to tell an interrupted countdown from
     * one that finished or was skipped.
     */
    private var autoNextDisposable: Disposable? = null
    /**
     * When set, updateAutoNext keeps the countdown hidden; it is cleared whenever these controls
     * move playback to another item.
     */
    private var autoNextCancelled: Boolean = false

    lateinit var mediaPlayerController: MediaPlayerController
    var showHideCallback: ((isVisible: Boolean) -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        fullscreenButton.setOnClickListener { onFullscreenClick(this@TvPlayerControlView, it) }
        playPauseButton.setOnClickListener { onPlayPauseClick(this@TvPlayerControlView, it) }
        autoNextCancelButton.setOnClickListener { onAutoNextCancelClick(this@TvPlayerControlView, it) }
        autoNextButton.setOnClickListener { onAutoNextClick(this@TvPlayerControlView, it) }
    }

    /**
     * Auto-next and manual-next groups are mutually exclusive, and the delayed transition animates
     * the swap.
     */
    private fun setNextGroupVisible(visible: Boolean) {
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.isVisible = visible
        manualNextGroup.isVisible = !visible
    }

    /**
     * The up-next views are filled whenever a next item exists, even if the countdown then stays
     * hidden; a null item leaves earlier content in place.
     */
    private fun updateAutoNext() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            val next = mediaPlayerController.getNextItem()
            if (next != null) {
                autoNextVideoTitleView.setTextOrHide(next.strippedTitle)
                autoNextVideoPublisher.setTextOrHide(next.authorSectionLink?.title)
                autoNextVideoDuration.setTextOrHide(formatDuration(next.duration).toString())
                ImageManager.createRequestBuilder(context).load(next.availableImage).into(autoNextVideoImageView)
            }
        }

        //Only show the countdown at the end of playback, when a next video exists and it wasn't cancelled
        if (autoNextCancelled || !hasNext || mediaPlayerController.getCurrentPosition() != mediaPlayerController.getDuration()) {
            setNextGroupVisible(false)
            return
        }

        //Show notification & Count down for the next video
        val countSeconds = FeatureFlags.get().playerAutoPlayCountDownSeconds
        autoNextCountDownView.text = formatString(resourcesOf(this).getString(R.string.up_next_countdown), countSeconds)
        // Disposing any earlier subscription keeps at most one countdown running.
        autoNextDisposable?.dispose()
        // intervalRange emits 0 through countSeconds, one per second starting at once, and the
        // label shows countSeconds minus the tick: with 5 it reads 5, 4, 3, 2, 1, 0, then
        // completes and plays the next item.
        autoNextDisposable =
            Observable
                .intervalRange(0, countSeconds.toLong() + 1, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .bindView(this@TvPlayerControlView)
                .doOnNext { autoNextCountDownView.text = formatString(resourcesOf(this).getString(R.string.up_next_countdown), countSeconds - it) }
                .doOnComplete { onAutoNextCountdownFinished(this@TvPlayerControlView) }
                .subscribeWith(LoggingDisposableObserver())
        setNextGroupVisible(true)
    }

    /**
     * The icon follows the playing state: playing shows the exit icon.
     */
    private fun updateFullscreenButton() {
        fullscreenButton.setImageResource(when (mediaPlayerController.isPlaying()) {
            true -> R.drawable.ic_exit_fullscreen
            false -> R.drawable.ic_fullscreen
        })
        fullscreenButton.isVisible = true
    }

    private fun updateNavigationButtons() {
        if (mediaPlayerController.isNavigable()) {
            previousButton.isVisible = true
            nextButton.isVisible = true

            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1.0f
                previousButton.setOnClickListener { onPreviousClick(this@TvPlayerControlView, it) }
            } else {
                // setOnClickListener marks a view clickable even for a null listener, so
                // clickability is switched off explicitly afterwards.
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                previousButton.isClickable = false
            }

            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1.0f
                nextButton.setOnClickListener { onNextClick(this@TvPlayerControlView, it) }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            // Alpha 0 hides the buttons while they keep their layout space.
            previousButton.alpha = 0.0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false
            nextButton.alpha = 0.0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

        /**
         * The replay icon wins whenever position equals duration, regardless of isPlaying.
         */
        fun updatePlayPauseButton(isPlaying: Boolean) {
            playPauseButton.setImageResource(when (mediaPlayerController.getDuration() == mediaPlayerController.getCurrentPosition()) {
                true -> R.drawable.ic_replay_player
                false -> when (isPlaying) {
                    true -> R.drawable.ic_pause_player
                    else -> R.drawable.ic_play_player
                }
            })
        }

        /**
         * An interrupted countdown counts as a cancellation, so a later show will not restart it;
         * handlers that start the next item null the disposable first to avoid this.
         */
        override fun hide() {
            TransitionManager.beginDelayedTransition(this)
            autoNextDisposable?.let {
                it.dispose()
                autoNextCancelled = true
                autoNextDisposable = null
            }
            super.hide()
            showHideCallback?.invoke(false)
        }

        fun updateShowTimeout() {
            // Example: duration 60000 and position 58500 leave 1500, so the timeout becomes -1 and
            // PlayerControlView no longer hides on its own.
            val remainingTime = mediaPlayerController.getDuration() - mediaPlayerController.getCurrentPosition()
            if (remainingTime > 3000) {
                setShowTimeoutMs(3000)
            } else {
                //During the last 3 seconds keep the controller visible until the end
                setShowTimeoutMs(-1)
            }
        }

        /**
         * The custom views, including the countdown decision, are refreshed before super.show
         * makes the controls visible and the callback reports it.
         */
        override fun show() {
            TransitionManager.beginDelayedTransition(this)
            updateFullscreenButton()
            updateNavigationButtons()
            updateAutoNext()
            updateShowTimeout()
            super.show()
            showHideCallback?.invoke(true)
        }

        override fun onConfigurationChanged(newConfig: Configuration) {
            // lastOrientation starts at 0, so the first defined orientation always refreshes the
            // icon.
            if (lastOrientation != newConfig.orientation) {
                updateFullscreenButton()
                lastOrientation = newConfig.orientation
            }
        }

        companion object {
            const val visibleButtonCount = 8

            /**
             * Toggles playback, then reads isPlaying again to pick the icon.
             */
            private fun onFullscreenClick(playerView: TvPlayerControlView, v: View) {
                if (playerView.mediaPlayerController.isPlaying()) {
                    playerView.mediaPlayerController.pause()
                } else {
                    playerView.mediaPlayerController.play()
                }

                playerView.updateFullscreenButton()
            }

            private fun onPlayPauseClick(playerView: TvPlayerControlView, v: View) {
                playerView.mediaPlayerController.togglePlayPause()
            }

            private fun onAutoNextCancelClick(playerView: TvPlayerControlView, v: View) {
                playerView.autoNextCancelled = true
                playerView.autoNextDisposable?.dispose()
                playerView.autoNextDisposable = null
                playerView.setNextGroupVisible(false)
            }

            /**
             * The disposable is cleared before hide so hide does not count this as a cancellation;
             * the flag is reset only when a next item exists.
             */
            private fun onAutoNextClick(playerView: TvPlayerControlView, v: View) {
                playerView.autoNextDisposable?.dispose()
                playerView.autoNextDisposable = null
                if (playerView.mediaPlayerController.hasNext()) {
                    playerView.mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_manual)
                    playerView.autoNextCancelled = false
                }
                playerView.hide()
            }

            /**
             * Moving to another item resets the flag so the countdown can appear when the new item
             * ends.
             */
            private fun onPreviousClick(playerView: TvPlayerControlView, v: View) {
                playerView.autoNextCancelled = false
                playerView.mediaPlayerController.playPrevious(UsageEvent.PlaybackStartMethodData.manual_previous)
                playerView.hide()
            }

            private fun onNextClick(playerView: TvPlayerControlView, v: View) {
                playerView.autoNextCancelled = false
                playerView.mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.manual_next)
                playerView.hide()
            }

            /**
             * Runs when the interval completes; nulling the disposable before hide keeps the flag
             * false for the next item.
             */
            private fun onAutoNextCountdownFinished(playerView: TvPlayerControlView) {
                playerView.autoNextCancelled = false
                playerView.mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_countdown)
                playerView.autoNextDisposable = null
                playerView.hide()
            }
        }
    }
