package media.bridge

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.concurrent.futures.await
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import items.AudioItem
import flipboard.core.R
import flipboard.media.MediaPlaybackService
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import events.createUsageEvent
import flipboard.util.Logger

/***
 * Bridges the application and `MediaPlaybackService`.
 */
class MediaPlaybackBridge private constructor(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Null until the first play call builds it, so a pause before any playback does nothing.
     */
    private var controller: MediaController? = null

    /**
     * Each listener receives the current media id and playing flag, once when it is added and
     * again after every change detected in onEvents.
     */
    private val listeners = mutableListOf<(String?, Boolean) -> Unit>()

    /**
     * These two fields change only inside the player listener, so they follow what the session
     * reports rather than what play last requested.
     */
    private var currentItemId: String? = null
    private var playing: Boolean = false

    /**
     * Returns `true` if currently playing item with same id, `false` otherwise.
     */
    fun isCurrentItem(audioItem: AudioItem<FeedItem>): Boolean =
        audioItem.id == currentItemId && playing

    /**
     * Builds the controller on first use, then takes one of two paths. For a new id (A playing,
     * then play(B)), it submits a usage event, loads B and prepares it before play. For the
     * current id (play(A) after a pause), it only calls play, so the position is kept and no event
     * is logged.
     */
    suspend fun play(audioItem: AudioItem<FeedItem>, section: Section?) {
        val c = controller ?: buildController()
        if (audioItem.id != currentItemId) {
            createUsageEvent(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.playback,
                section,
                audioItem.itemId,
                audioItem.sid
            ).submit()
            if (logger.isEnabled) Log.d(
                Logger.tag, "[play] PREPARE: " +
                    "${audioItem.id} " +
                    "(id=${audioItem.id})"
            )
            // Replaces whatever the controller held with this single item.
            c.setMediaItem(buildMediaItem(audioItem, appContext))
            c.prepare()
        }
        if (logger.isEnabled) Log.d(Logger.tag, "[play] PLAY: ${audioItem.id}")
        c.play()
    }

    /**
     * Pause player.
     */
    fun pause() {
        if (logger.isEnabled) {
            Log.d(
                Logger.tag,
                "[pause] PAUSE: $currentItemId"
            )
        }
        // Only the connected controller is paused; the playing flag updates later through
        // onEvents.
        controller?.pause()
    }

    fun addPlaybackStateListener(onPlaybackStateChanged: (String?, Boolean) -> Unit) {
        listeners.add(onPlaybackStateChanged)
        // Called at once with the current state so the caller can render without waiting for the
        // next player event.
        onPlaybackStateChanged(currentItemId, playing)
    }

    fun removePlaybackStateListener(onPlaybackStateChanged: (String?, Boolean) -> Unit) {
        // Removal matches by equality, so the same lambda instance passed to
        // addPlaybackStateListener must be passed here.
        listeners.remove(onPlaybackStateChanged)
    }

    /**
     * Connects to MediaPlaybackService through a session token and suspends until the connection
     * completes. It then attaches the state listener and caches the controller.
     */
    private suspend fun buildController(): MediaController {
        val sessionToken = SessionToken(
            appContext,
            ComponentName(appContext, MediaPlaybackService::class.java)
        )
        val future = MediaController.Builder(appContext, sessionToken).buildAsync()
        val c = future.await()
        c.addListener(
            object : Player.Listener {
                override fun onEvents(player: Player, events: Player.Events) {
                    // Only these three event types can change the result of shouldShowPlayButton,
                    // so other events are ignored.
                    if (events.containsAny(
                            Player.EVENT_PLAY_WHEN_READY_CHANGED,
                            Player.EVENT_PLAYBACK_STATE_CHANGED,
                            Player.EVENT_PLAYBACK_SUPPRESSION_REASON_CHANGED
                        )
                    ) {
                        val mediaItem = player.currentMediaItem
                        val mediaId = mediaItem?.mediaId
                        // Playing means a play button would not be shown, so buffering with
                        // playWhenReady counts as playing, while ended, idle or suppressed
                        // playback does not.
                        val isPlaying = !Util.shouldShowPlayButton(player)
                        // Listeners fire only when the id or the flag actually changes, which
                        // avoids repeated callbacks for the same state.
                        if (currentItemId != mediaId || playing != isPlaying) {
                            currentItemId = mediaId
                            playing = isPlaying
                            if (logger.isEnabled) Log.d(
                                Logger.tag,
                                "[onEvents] item: $currentItemId, isPlaying -> $playing"
                            )
                            listeners.forEach { it(currentItemId, playing) }
                        }
                    }
                }
            }
        )
        // Cached so that later play and pause calls reuse this connection.
        return c.also { controller = it }
    }

    companion object {
        private val logger = Logger("mediaPlaybackBridge", false)

        private lateinit var instance: MediaPlaybackBridge
        /**
         * Only the first caller's context is used; contexts passed on later calls are ignored.
         */
        fun getOrCreate(context: Context): MediaPlaybackBridge {
            if (!this::instance.isInitialized) {
                instance = MediaPlaybackBridge(context)
            }
            return instance
        }

        private fun buildMediaItem(
            audioItem: AudioItem<FeedItem>,
            context: Context
        ): MediaItem {
            // The media id is the audio item's id, which is what onEvents stores in currentItemId
            // and isCurrentItem compares against.
            return MediaItem.Builder()
                .setMediaId(audioItem.id)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(audioItem.title)
                        .setArtist(
                            audioItem.byline ?: audioItem.authorName?.let {
                                context.getString(R.string.posted_by_format, it)
                            }
                        )
                        .setSubtitle(audioItem.subtitle)
                        .apply {
                            // Artwork is requested at 500 by 500 using the screen's dpi. It is
                            // skipped when there is no image or buildUrl returns null.
                            audioItem.image?.let { image ->
                                val displayMetrics = context.resources.displayMetrics
                                image.buildUrl(500, 500, displayMetrics.xdpi, displayMetrics.ydpi)
                                    ?.let { Uri.parse(it) }
                                    ?.let { setArtworkUri(it) }
                            }
                        }
                        .build()
                )
                .setUri(audioItem.mediaUrl)
                .build()
        }
    }
}
