/*
 * Drives the play/pause icon and the duration label inside another card's view; it is not a view
 * holder itself. bind records the current item and resets the icon. When the view attaches while
 * the current item is audio, a MediaPlaybackBridge listener is registered. That listener shows the
 * pause icon while the bridge reports this item's id as playing. Clicks on audio items go to
 * togglePlayPause.
 */
package app.feed

import ads.SectionActionHandler
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.model.FeedItem
import media.bridge.MediaPlaybackBridge
import items.AudioItem
import items.ItemContainer
import items.ValidItem

class PlaybackItemViewHolder(itemView: View, private val actionHandler: SectionActionHandler) {

    private var currentItem: ValidItem<FeedItem>? = null
    /**
     * Detach removes the listener only if attach added it, and only once.
     */
    private var playbackListenerRegistered = false

    private val playPauseIcon: ImageView = itemView.findViewById(R.id.package_item_playback_play_pause_icon)!!
    private val durationView: TextView? = itemView.findViewById(R.id.package_item_playback_duration)

    init {
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Registration depends on the item bound at attach time. A later bind neither adds
                // nor removes the listener.
                if (currentItem is AudioItem<*>) {
                    MediaPlaybackBridge.getOrCreate(v.context).addPlaybackStateListener(::onPlaybackStateChanged)
                    playbackListenerRegistered = true
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (playbackListenerRegistered) {
                    MediaPlaybackBridge.getOrCreate(v.context).removePlaybackStateListener(::onPlaybackStateChanged)
                    playbackListenerRegistered = false
                }
            }
        })
    }

    private fun onPlayPauseClicked(item: ValidItem<FeedItem>, view: View) {
        actionHandler.togglePlayPause(item as AudioItem<FeedItem>)
    }

    private fun onPlaybackStateChanged(state: String?, playing: Boolean) {
        // The item may have been rebound to a non-audio item while the listener is registered.
        val item = currentItem as? AudioItem<FeedItem> ?: return
        // The item counts as playing only when state equals its id. A playing state carrying
        // another item's id keeps the indicator icon.
        val myMedia = item.id == state
        playPauseIcon.setImageResource(if (myMedia && playing) R.drawable.ic_pause_overlay else R.drawable.ic_video_indicator)
    }

    fun bind(item: ValidItem<FeedItem>?) {
        currentItem = item
        // The icon is reset first so that a recycled view does not keep a pause icon from its
        // previous item.
        playPauseIcon.setImageResource(R.drawable.ic_video_indicator)
        playPauseIcon.visibility = if (item is AudioItem<*> || item is ItemContainer<*>) View.VISIBLE else View.GONE

        if (item is AudioItem<*>) {
            playPauseIcon.setOnClickListener { onPlayPauseClicked(item, it) }
        } else {
            playPauseIcon.setOnClickListener(null)
            // Setting a click listener made the view clickable, and removing the listener does not
            // undo that, so clickability is switched off here.
            playPauseIcon.isClickable = false
        }

        // formatElapsedTime reads the value as seconds, so 125 becomes "02:05". Items that are not
        // containers, and containers with a null duration, give null.
        val durationStr: String? = (item as? ItemContainer<*>)?.duration?.let { duration ->
            DateUtils.formatElapsedTime(duration.toLong())
        }

        durationView?.setTextOrHide(durationStr)
    }

    fun hide() {
        playPauseIcon.visibility = View.GONE
        durationView?.visibility = View.GONE
    }
}
