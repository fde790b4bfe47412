/*
 * onCreate builds the player and resolves the section, then either builds the video list at once
 * or waits for the section's refresh to end. Either way, play starts the intent's URL right away.
 * onNewIntent reuses the same player and section for the next video. moreVideosController stays
 * uninitialised until the list is built, so onNewIntent and onDestroy check it first. onDestroy
 * stops the pending wait, then the list, then the player.
 */
package flipboard.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.util2.observeOnComputation
import flipboard.core.R
import flipboard.service.FeedRefresher
import io.reactivex.rxjava3.disposables.Disposable
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The video player that [ads.VideoNavigator.openVideo] opens: plays the video in an ExoPlayer and
 * lists the videos that follow it ([MoreVideosController]); a tapped video comes back here (single
 * top) and plays in the same player.
 */
class VideoPlayerActivity : FlipboardActivity() {
    lateinit var player: ExoPlayer
        private set
    lateinit var moreVideosController: MoreVideosController
        private set
    /**
     * The wait for the section's fetch; onDestroy disposes it if the activity ends before the
     * fetch does.
     */
    private var loading: Disposable? = null
    /** The section whose videos the list shows. */
    private lateinit var section: Section

    override fun getScreenName(): String = "video_player"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_player)
        player = ExoPlayer.Builder(this).build()
        findViewById<PlayerView>(R.id.video_player_view)!!.player = player

        // The section id extra is required. An id the user does not have yields a Section built
        // from the id alone, not a failure.
        val originSection = findSection(intent.getStringExtra(EXTRA_SECTION_ID)!!)
        val moreVideosSection = intent.getStringExtra(EXTRA_MORE_VIDEOS_SECTION_ID)?.let { findSection(it) }
        // When a more-videos section is given, it is the one searched for the item and listed.
        section = moreVideosSection ?: originSection
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
        // If the section already holds the item, the list is built now; otherwise the section is
        // refreshed first.
        if (section.findItemById(itemId) != null) {
            showMoreVideos(originSection, moreVideosSection, itemId)
        } else {
            // The section is fetched first, so that the list starts after the video playing.
            loading = section.eventBus.events().observeOnComputation()
                    .filter { it is Section.Event.FetchEnded }.firstElement()
                    .subscribe { showMoreVideos(originSection, moreVideosSection, itemId) }
            // The refresh starts only after the subscription exists, so its FetchEnded event
            // cannot pass unseen; firstElement makes the list build at most once.
            FeedRefresher.refresh(section, false, false)
        }
        // Playback does not wait for the list or the refresh.
        play(intent)
    }

    private fun showMoreVideos(originSection: Section, moreVideosSection: Section?, itemId: String?) {
        // The item may still be null if the fetch did not bring it; the controller gets it as it
        // is.
        val item = section.findItemById(itemId)
        moreVideosController = MoreVideosController(this, originSection, moreVideosSection,
                intent.getStringExtra(EXTRA_NAV_FROM) ?: "video_player", item)
        findViewById<FrameLayout>(R.id.video_player_more_videos)!!.addView(moreVideosController.recyclerView)
        moreVideosController.subscribe()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent, such as EXTRA_NAV_FROM in a showMoreVideos still waiting on the
        // fetch, see the new extras.
        setIntent(intent)
        // The list moves to the new item only when it is already built and the section has that
        // item; otherwise only playback changes.
        section.findItemById(intent.getStringExtra(EXTRA_ITEM_ID))?.let { item ->
            if (this::moreVideosController.isInitialized) moreVideosController.updateCurrentItem(item)
        }
        play(intent)
    }

    private fun play(intent: Intent) {
        // Without a URL extra, the current media keeps playing unchanged.
        val url = intent.getStringExtra(EXTRA_VIDEO_URL) ?: return
        // The media id is the item id, or the URL when there is no item id.
        player.setMediaItem(MediaItem.Builder().setMediaId(intent.getStringExtra(EXTRA_ITEM_ID) ?: url).setUri(Uri.parse(url)).build())
        player.prepare()
        // Defaults to true, so playback starts once ready unless the extra says false.
        player.playWhenReady = intent.getBooleanExtra(EXTRA_PLAY_WHEN_READY, true)
    }

    private fun findSection(sectionId: String): Section =
        FlipboardManager.instance.currentUser.getSectionById(sectionId) ?: Section(sectionId, null, null, null, null, false)

    override fun onDestroy() {
        loading?.dispose()
        // If the activity is destroyed before the fetch ends, the list was never built and there
        // is nothing to unsubscribe.
        if (this::moreVideosController.isInitialized) moreVideosController.unsubscribe()
        player.release()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_MORE_VIDEOS_SECTION_ID = "extra_more_videos_section_id"
        const val EXTRA_ITEM_ID = "extra_item_id"
        const val EXTRA_VIDEO_URL = "extra_video_url"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_PLAY_WHEN_READY = "extra_play_when_ready"
    }
}
