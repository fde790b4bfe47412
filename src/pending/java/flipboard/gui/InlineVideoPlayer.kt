/*
 * Plays one video inline in a PlayerView, with a media3 ExoPlayer that is built on the first start
 * of a session and released when the session ends. Callers bind a URL, an optional content id and
 * an optional ad tag, then call start or tap the play icon. prepareMediaSource then picks an HLS
 * or progressive source, wraps it in an IMA ads source when an ad tag is set, and prepares the
 * player. A Player.Listener and the IMA listeners share state with the playback methods: the play
 * and pause flags, the saved resume position, and the play-time and play-count totals that
 * endSession reports through PlaybackCallbacks.
 */
package flipboard.gui

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.util.Log
import android.util.Pair
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.toolbox.usage.UsageEvent.PrerollReason
import flipboard.util.Logger
import flipboard.util.VideoAdHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import toolbox.FTVHelper

/**
 * When shouldMute is true the player starts at volume zero and no audio focus is requested; when
 * controlView is null, reaching the end of the video updates the paused state here.
 */
class InlineVideoPlayer(
    private val playerView: PlayerView,
    private val loadingView: View,
    private val playIcon: View? = null,
    private val shouldMute: Boolean = true,
    private val controlView: PlayerControlView? = null
) {
    /**
     * Null until initializePlayer runs and again after releasePlayer; each use goes through a null
     * check, so methods do nothing without a player.
     */
    private var player: ExoPlayer? = null

    private var videoUri: Uri? = null
    private var contentId: String? = null

    private var callbacks: PlaybackCallbacks? = null

    /**
     * True once a player exists for the current session; endSession resets it so the next start
     * builds a new player.
     */
    private var started = false
    /**
     * Guards startPlayback and pausePlayback so that each acts only on a real change of state.
     */
    private var playing = false

    /**
     * Set from onVideoSizeChanged; stays zero until the first size is reported.
     */
    private var videoWidth = 0
    private var videoHeight = 0

    private var progressSubscription: Disposable? = null

    /**
     * Latched true by the first STARTED ad event; only clear resets it.
     */
    private var adStarted = false
    /**
     * True between the ad SDK's content pause and resume requests; while set, progress ticks are
     * dropped and play time is not counted.
     */
    private var contentPaused = false
    private var _adTagUri: Uri? = null
    private var prerollReason: PrerollReason? = null

    /**
     * Holds the ImaAdsLoader built for the current source, so that releasePlayer can detach and
     * release it.
     */
    private var adsMediaSource: ImaAdsLoader? = null
    /**
     * Elapsed-realtime mark for the start of the current stretch of content play, or 0 when none
     * is running; each stretch is added to accumulatedPlayTime when it ends.
     */
    private var playStartTime = 0L
    private var accumulatedPlayTime = 0L
    private var playCount = 0
    private val logger = Logger.get("video")

    private val adEventListener = AdEvent.AdEventListener { onAdEvent(it) }
    private val adErrorListener = AdErrorEvent.AdErrorListener { onAdError(it) }

    /**
     * Resume position in ms that startPlayback seeks to; it is only written through
     * updatePlaybackPosition.
     */
    private var playbackPosition = C.TIME_UNSET

    /**
     * Both indicators start hidden; bind shows the play icon once a video is attached.
     */
    init {
        playIcon?.visibility = View.GONE
        loadingView.visibility = View.GONE
        playIcon?.setOnClickListener(View.OnClickListener { onPlayIconClick(it) })
    }

    /**
     * Builds the player only when none exists, wires it to the views and prepares the bound video;
     * if no URI is bound yet, prepareMediaSource returns early and the player stays empty.
     */
    private fun initializePlayer() {
        if (logger.isEnabled) {
            // The tag is the shared logger tag with this logger's name appended, unless it is the
            // main logger; hashCode tells instances apart in the log.
            Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] initialize player")
        }
        if (player == null) {
            player = ExoPlayer.Builder(playerView.context).build().apply {
                // The listener is added before prepareMediaSource runs, so the state changes
                // caused by prepare are observed.
                addListener(playerListener)

                playerView.player = this
                controlView?.player = this
                if (shouldMute) {
                    volume = 0f
                }
            }
            prepareMediaSource()
        }
    }

    /**
     * Needs both a player and a bound URI; without either it returns without preparing anything.
     */
    private fun prepareMediaSource() {
        val player = player ?: return
        val videoUri = videoUri ?: return
        if (logger.isEnabled) {
            Log.d(
                if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${hashCode()}] preparing media source: video URI = $videoUri, ad tag URI = $_adTagUri"
            )
        }

        val context = playerView.context
        // The same factory serves both the content source and the ad media source, so both send
        // the same user agent and cookies.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        dataSourceFactory.setUserAgent(Util.getUserAgent(context, context.getString(flipboard.core.R.string.flipboard_app_title)))

        // Add cookies to requests for the media host
        val host = videoUri.host

        // Cookies go only to this host and its subdomains. They are joined as one Cookie header,
        // e.g. ["a=1", "b=2"] becomes "a=1; b=2", and sent on every request from this factory.
        if (host != null && (host.equals("cdn.video.example", ignoreCase = true) || host.endsWith(".cdn.video.example", ignoreCase = true))) {
            // If FTVHelper returns no set, no Cookie header is added.
            FTVHelper.getFTVSet()?.let { ftvCookies ->
                dataSourceFactory.setDefaultRequestProperties(
                    mapOf("Cookie" to ftvCookies.joinToString("; "))
                )
            }
        }

        // HLS is chosen when the URI path contains m3u8, e.g. /v/master.m3u8, or when contentId
        // equals the HLS MIME type ignoring case; anything else plays as a progressive stream.
        val mediaSource = if (videoUri.path?.contains("m3u8") == true) {
            val mediaItem = MediaItem.Builder()
                .setUri(videoUri)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build()
            HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem)
        } else if (MimeTypes.APPLICATION_M3U8.equals(contentId, ignoreCase = true)) {
            // content-id is "application/x-mpegURL" for m3u8 media source
            val mediaItem = MediaItem.Builder()
                .setUri(videoUri)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build()
            HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem)
        } else {
            val mediaItem = MediaItem.Builder().setUri(videoUri).build()
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }

        // With an ad tag, the content source is wrapped in an AdsMediaSource that loads ads from
        // the tag and shows them over playerView; the pair of video URI and ad tag serves as the
        // ads id, and the loader is attached to this player before the source is set.
        _adTagUri?.let { adTagUri ->
            val adsLoader = VideoAdHelper.createAdsLoader(
                context, adEventListener, adErrorListener
            )
            adsLoader.setPlayer(player)
            val adsMediaSource = AdsMediaSource(
                mediaSource, DataSpec(adTagUri), Pair.create(videoUri, adTagUri), ProgressiveMediaSource.Factory(dataSourceFactory), adsLoader, playerView
            )
            player.setMediaSource(adsMediaSource)
            this.adsMediaSource = adsLoader
        } ?: run {
            player.setMediaSource(mediaSource)
        }

        // Prepare only starts loading; nothing plays until startPlayback calls play.
        player.prepare()
    }

    /**
     * Detaches the view and the ads loader before releasing the player, then drops both references
     * so the next initializePlayer builds fresh ones; started is reset by endSession, not here.
     */
    private fun releasePlayer() {
        if (logger.isEnabled) {
            Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] release player")
        }
        playerView.player = null
        adsMediaSource?.setPlayer(null)
        adsMediaSource?.release()
        adsMediaSource = null
        player?.release()
        player = null
    }

    fun stopPlayer() {
        Util.w0(player)
    }

    /**
     * Does nothing unless playing. It saves the resume position, stops the progress poll and, for
     * unmuted video, abandons audio focus. Passing false leaves the player itself alone but still
     * updates the flag and the icon, as the ended-state handler does when a play icon exists.
     */
    fun pausePlayback(pause: Boolean = true) {
        if (!playing) return
        playing = false
        playIcon?.visibility = View.VISIBLE
        // Saved before pausing so that the next startPlayback resumes from here.
        updatePlaybackPosition(currentPosition)
        if (logger.isEnabled) {
            Log.d(
                if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${hashCode()}] pause video, current playback position: $playbackPosition"
            )
        }
        if (pause) {
            player?.pause()
        }
        progressSubscription?.dispose()
        progressSubscription = null

        if (!shouldMute) {
            (playerView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { audioMgr ->
                audioFocusListener?.let { audioFocus ->
                    audioMgr.abandonAudioFocus(audioFocus)
                }
            }
        }
    }

    /**
     * Created by startPlayback when it requests focus and passed back when focus is abandoned; its
     * body is empty, so focus changes do not affect playback.
     */
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    /**
     * Does nothing if already playing. It seeks to the saved position, plays, starts a 400 ms
     * progress poll and, for unmuted video, requests music-stream audio focus. With hidePlayIcon
     * true the icon fades out instead of disappearing at once.
     */
    private fun startPlayback(hidePlayIcon: Boolean = false) {
        if (playing) return
        playing = true
        if (hidePlayIcon && playIcon != null) {
            // The fade ends in hidePlayIcon, which restores alpha to 1 so the icon is fully opaque
            // the next time it is shown.
            playIcon.animate()
                .alpha(0f)
                .withEndAction { this@InlineVideoPlayer.hidePlayIcon() }
        } else {
            playIcon?.visibility = View.GONE
        }

        if (logger.isEnabled) {
            Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] start video at: $playbackPosition")
        }
        player?.seekTo(playbackPosition)
        player?.play()

        // Video progress
        progressSubscription = Flowable.interval(400, TimeUnit.MILLISECONDS)
            .i()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // At 15000 ms of a 60000 ms video, onProgress receives 25.0 and 60000; ticks with
                // an unknown duration or out-of-range progress are skipped, as are all ticks
                // during an ad break.
                if (!contentPaused) {
                    duration
                        .takeIf { it > 0 }
                        ?.let {
                            (100f * currentPosition / it)
                                .takeIf { progress -> progress in 0f..100f }
                                ?.let { progress ->
                                    callbacks?.onProgress(progress, it)
                                }
                        }
                }
            }

        if (!shouldMute) {
            playerView.context?.let { context ->
                (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply {
                    audioFocusListener = AudioManager.OnAudioFocusChangeListener { }
                    requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                }
            }
        }
    }

    /**
     * Restores full alpha after the fade so the next VISIBLE shows a fully opaque icon.
     */
    private fun hidePlayIcon() {
        playIcon?.visibility = View.GONE
        playIcon?.alpha = 1f
    }

    /**
     * Works like start but fades the icon; the player is built only on the first tap of a session.
     */
    private fun onPlayIconClick(v: View) {
        if (!started) {
            initializePlayer()
            started = true
        }
        startPlayback(true)
    }

    /**
     * Records ad_load_error so getPrerollReason reports it; playback state is left untouched.
     */
    private fun onAdError(adErrorEvent: AdErrorEvent) {
        prerollReason = PrerollReason.ad_load_error
        if (logger.isEnabled) {
            Log.d(
                if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                "[${hashCode()}] IMA ad error event: ${adErrorEvent.error}"
            )
        }
    }

    /**
     * On a content pause request the running play stretch is added to accumulatedPlayTime, so time
     * spent in the ad break is not counted; on resume a new stretch begins. Every event is
     * forwarded with the current pause state.
     */
    private fun onAdEvent(adEvent: AdEvent) {
        adStarted = adStarted || adEvent.type == AdEvent.AdEventType.STARTED
        if (adEvent.type == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
            contentPaused = true
            if (playStartTime != 0L) {
                accumulatedPlayTime += android.os.SystemClock.elapsedRealtime() - playStartTime
            }
            playStartTime = 0L
        } else if (adEvent.type == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
            contentPaused = false
            playStartTime = android.os.SystemClock.elapsedRealtime()
        }
        callbacks?.onAdEvent(adEvent, contentPaused)
    }

    interface PlaybackCallbacks {
        fun setLoading(loading: Boolean)

        /**
         * Callback from the player reporting playback progress.
         *
         * @param progress percentage from 0.0f to 100.0f
         */
        fun onProgress(progress: Float, duration: Long)

        /**
         * Has an empty default body, so implementers may ignore ad events.
         */
        fun onAdEvent(adEvent: AdEvent, pausedForAd: Boolean) {}

        /**
         * Callback when buffering is complete and playback can commence.
         */
        fun onBufferingComplete()

        /**
         * Called from endSession with accumulated content play time in ms and the count of plays
         * that started near the beginning.
         */
        fun onSessionEnd(totalPlayTime: Long, playCount: Int)
    }

    // Public methods and properties

    fun setAdTagUri(adTagUri: Uri?) {
        _adTagUri = adTagUri
    }

    val isAdStarted: Boolean
        get() = adStarted

    /**
     * An unknown duration, or a position within 500 ms of the end, resets the resume point to 0.
     * For example, 29800 of 30000 ms leaves 200 ms, so playback restarts from 0, while 12000 of
     * 30000 ms is kept.
     */
    fun updatePlaybackPosition(position: Long) {
        val duration = player?.duration ?: C.TIME_UNSET
        playbackPosition = if (duration == C.TIME_UNSET || duration - position < 500L) 0L else position
    }

    fun getPlaybackPosition(): Long = playbackPosition

    fun getPrerollReason(): PrerollReason? = prerollReason

    fun setPrerollReason(prerollReason: PrerollReason?) {
        this.prerollReason = prerollReason
    }

    /**
     * @return the aspect ratio of the video
     */
    val aspectRatio: Float
        get() = if (videoWidth > 0 && videoHeight > 0) {
            videoWidth * 1f / videoHeight
        } else {
            0f
        }

    /**
     * Start video, a call to [bind] must be performed first
     */
    fun start() {
        if (!started) {
            initializePlayer()
        }
        startPlayback()
        started = true
    }

    /**
     * Pauses, and only if a session was started, reports the totals and releases the player so
     * that the next start rebuilds it; playCount is not reset here, since clear does that.
     */
    fun endSession() {
        pausePlayback()
        if (started) {
            if (logger.isEnabled) {
                Log.d(
                    if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                    "[${hashCode()}] session end, total play time: $accumulatedPlayTime ms"
                )
            }
            callbacks?.onSessionEnd(accumulatedPlayTime, playCount)
            accumulatedPlayTime = 0
            releasePlayer()
        }
        started = false
    }

    /**
     * Bind the view to the underlying video data, the [InlineVideoPlayer] object should be
     * in a state that can accommodate video playing after this call.
     */
    fun bind(videoUrl: String, contentId: String?, callbacks: PlaybackCallbacks) {
        if (logger.isEnabled) {
            Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] bind: $videoUrl")
        }
        playerView.visibility = View.VISIBLE
        playIcon?.visibility = View.VISIBLE
        videoUri = Uri.parse(videoUrl)
        this.contentId = contentId
        this.callbacks = callbacks
    }

    /**
     * Resets bound data and counters for reuse, but does not release the player or reset started;
     * endSession does that.
     */
    fun clear() {
        if (logger.isEnabled) {
            Log.d(if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "[${hashCode()}] clear")
        }
        playerView.visibility = View.GONE
        playIcon?.visibility = View.GONE
        loadingView.visibility = View.GONE
        videoUri = null
        contentId = null
        _adTagUri = null
        prerollReason = null
        callbacks = null
        playStartTime = 0
        accumulatedPlayTime = 0
        playCount = 0
        // When no player exists, duration is TIME_UNSET, so this resets the resume position to 0.
        updatePlaybackPosition(C.TIME_UNSET)
        adStarted = false
    }

    /**
     * @return the total duration of the video, this can vary based on content.
     * It will return [C.TIME_UNSET] if we do not have a duration yet.
     */
    val duration: Long
        get() = player?.duration ?: C.TIME_UNSET

    /**
     * @return the current playback position in milliseconds
     */
    val currentPosition: Long
        get() = player?.currentPosition ?: C.TIME_UNSET

    /**
     * Although it is declared after init, it is only attached in initializePlayer, so it is
     * already initialized by the time it is used.
     */
    private val playerListener = object : Player.Listener {
        // A stretch of content play starts when playing begins outside an ad break and is added to
        // the total when playing stops. A start at or before 500 ms, such as a replay from 0,
        // counts as a new play; resuming at 12000 ms does not.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                if (!contentPaused) {
                    // A position of at most 500 ms counts as a new play
                    if (currentPosition <= 500) {
                        playCount++
                    }
                    playStartTime = android.os.SystemClock.elapsedRealtime()
                }
            } else if (playStartTime != 0L) {
                accumulatedPlayTime += android.os.SystemClock.elapsedRealtime() - playStartTime
                playStartTime = 0
            } else {
                playStartTime = 0
            }
        }

        // At the end, full progress is reported; without a control view the paused state is
        // updated, and the player is paused only when there is no play icon.
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> loadingView.visibility = View.VISIBLE
                Player.STATE_READY -> loadingView.visibility = View.GONE
                Player.STATE_ENDED -> {
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${this@InlineVideoPlayer.hashCode()}] playback ended"
                        )
                    }
                    callbacks?.onProgress(100f, duration)
                    if (controlView == null) pausePlayback(playIcon == null)
                }
                else -> {}
            }

            // Report when buffering is complete
            player?.let { p ->
                if (p.bufferedPercentage == 100) {
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger == Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${this@InlineVideoPlayer.hashCode()}] buffering complete"
                        )
                    }
                    callbacks?.onBufferingComplete()
                }
            }
        }

        override fun onEvents(player: Player, events: Player.Events) {
            if (events.containsAny(Player.EVENT_PLAY_WHEN_READY_CHANGED, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAYBACK_SUPPRESSION_REASON_CHANGED)) {
                callbacks?.setLoading(!Util.m1(player))
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoWidth = videoSize.width
            videoHeight = videoSize.height
        }
    }
}
