package flipboard.gui

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.VideoView
import flipboard.core.R
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdRuntime
import flipboard.service.Section

/**
 * A video ad that keeps playing, muted, in a view floating over the feed (see FloaterManager). Its
 * impression is reported when it starts playing; closing it dismisses it and lets the feed fetch
 * ads again.
 */
class PersistentVideoAdView(context: Context, layoutId: Int) : FrameLayout(context), ImageStyleBase<View> {
    override val view: View
        get() = this

    /** The title tucks away while the feed scrolls under the video. */
    override val collapseDistance: Int
        get() = titleView.height

    override var onFloaterDismissListener: OnFloaterDismissListener? = null

    override fun onCollapseProgress(progress: Float) {
        titleView.alpha = 1f - progress
    }

    private val videoView: VideoView
    private val titleView: TextView
    private val closeButton: ImageButton

    var ad: Ad? = null
        private set
    var section: Section? = null
        private set

    /** Whether the view floats over the feed, rather than sitting in it as one of its items. */
    var isFloating = false
        private set

    init {
        inflate(context, layoutId, this)
        videoView = findViewById<VideoView>(R.id.persistent_video_ad_video)!!
        titleView = findViewById<TextView>(R.id.persistent_video_ad_title)!!
        closeButton = findViewById<ImageButton>(R.id.persistent_video_ad_close)!!
    }

    /** Shows [ad] as a row of a feed list (not floating over it). */
    fun fromInlineFeed(adManager: AdManager, section: Section, ad: Ad) = bind(adManager, section, ad, false)

    fun bind(adManager: AdManager, section: Section, ad: Ad, floating: Boolean) {
        this.ad = ad
        this.section = section
        this.isFloating = floating
        val item = ad.item
        titleView.text = item?.title
        val url = item?.videoUrl ?: item?.h264URL
        closeButton.setOnClickListener {
            videoView.stopPlayback()
            onFloaterDismissListener?.dismissFloater(ad.position) ?: (parent as? ViewGroup)?.removeView(this)
            adManager.enableAdFetch()
        }
        if (url == null) {
            return
        }
        videoView.setOnPreparedListener { player ->
            player.setVolume(0f, 0f)
            player.isLooping = true
            videoView.start()
            AdManager.markPersistentVideoSeen()
            adManager.reportTrackingUrls(ad, ad.impression_tracking_urls, AdRuntime.ImpressionEvent.IMPRESSION, null, this)
        }
        videoView.setVideoURI(Uri.parse(url))
    }
}
