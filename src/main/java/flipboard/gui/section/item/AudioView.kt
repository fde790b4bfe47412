/*
 * Shows one audio feed item as a header-overlay card with a title, an optional duration,
 * attribution with a service icon, an action bar and a play/pause overlay. bindItem fills every
 * view from the item. When the item has an image, bindItem also loads it, blurs and darkens a
 * bitmap copy, and uses that as the card background. Playback goes through the shared
 * MediaPlaybackBridge: a click on the overlay starts or pauses this item, and a listener
 * registered while the view is attached swaps the overlay icon.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ads.DurationFormatter
import ads.getActivity
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.rx.LoggingDisposableObserver
import app.rx.ValueHolder
import app.rx.bindView
import app.util2.getColorCompat
import app.util2.observeOnComputation
import app.util2.observeOnDefault
import messages.AppLogger
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindViewById
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import kotlinx.coroutines.launch
import media.bridge.MediaPlaybackBridge
import items.AudioItem

class AudioView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItemView {

    /**
     * Set only in bindItem, so reading it earlier through getItem throws, because it is lateinit.
     */
    private lateinit var item: FeedItem

    /**
     * Non-null only when toValidItem yields an AudioItem; while it is null, clicks on the overlay
     * do nothing.
     */
    private var validItem: AudioItem<FeedItem>? = null

    private val titleView: TextView by bindViewById(R.id.item_title)
    private val durationView: TextView by bindViewById(R.id.item_duration)
    private val subtitleView: TextView by bindViewById(R.id.item_subtitle)
    private val serviceIconView: ImageView by bindViewById(R.id.item_service_icon)
    private val imageView: FLMediaView by bindViewById(R.id.item_image)
    private val itemActionBar: ItemActionBar by bindViewById(R.id.item_action_bar)
    private val playOverlay: ImageView by bindViewById(R.id.item_play_overlay)

    override fun isOffsetAllowed(offset: Int) = false

    override fun bindItem(parentSection: Section?, section: Section, item: FeedItem) {
        this.item = item

        val validItem = item.toValidItem(false)
        this.validItem = if (validItem is AudioItem) validItem as AudioItem<FeedItem> else null

        titleView.text = item.title

        // Durations of zero or less become null, so the text is cleared and the view hidden; a
        // duration of 0 shows nothing.
        val duration = item.duration.takeIf { it > 0 }
        val durationText = duration?.let { DurationFormatter.format(it) }
        durationView.text = durationText
        durationView.isVisible = durationText != null

        setBackgroundColor(context.getColorCompat(R.color.true_black))
        item.availableImage?.also { image ->
            imageView
                .let { ImageManager.createRequestBuilder(context).load(image).intoMediaViewObservable(it) }
                .observeOnDefault()
                .map {
                    // Copies whatever the media view now shows into an ARGB bitmap, passes it to
                    // blur with 250 and darkens the result with the foreground-darkening color;
                    // with no drawable or no blur result the value is null.
                    val drawable = imageView.getDrawable()?.let { drawable ->
                        val bitmap = Bitmap.createBitmap(
                            drawable.intrinsicWidth,
                            drawable.intrinsicHeight,
                            Bitmap.Config.ARGB_8888
                        )
                        val canvas = Canvas(bitmap)
                        drawable.draw(canvas)

                        AttributionTextFormatter.blur(context, bitmap, 250)?.let {
                            BitmapDrawable(resources, it).apply {
                                AppLogger.applyColorFilter(
                                    this,
                                    context.getColorCompat(R.color.image_foreground_darkening),
                                    BlendModeCompat.DARKEN
                                )
                            }
                        }
                    }
                    // Wrapped so a missing drawable still flows downstream; a null value then
                    // clears the background, including the black set above.
                    ValueHolder(drawable)
                }
                .observeOnComputation()
                .bindView(this)
                .doOnNext {
                    background = it.value
                }.subscribe(LoggingDisposableObserver())
        }

        val attributionText = AttributionTextFormatter.formatAttribution(item)
        if (attributionText != null) {
            subtitleView.text = attributionText
            subtitleView.isVisible = true

            // The icon is shown only for a configured service whose id is soundcloud; an unknown
            // domain or any other service hides it.
            val service = FlipboardManager.instance.getConfigServiceFromDomain(item.sourceDomain)
            if (service != null && service.id == "soundcloud") {
                serviceIconView.isVisible = true
                ImageManager.createRequestBuilder(context).withUrl(service.icon).intoImageView(serviceIconView)
            } else {
                serviceIconView.isVisible = false
            }
        } else {
            subtitleView.isVisible = false
            serviceIconView.isVisible = false
        }

        // Set ahead of bind, so the action bar is already inverted when it is bound.
        itemActionBar.inverted = true
        itemActionBar.bind(section, item, this)

        bindPlayButton(section)
    }

    private fun bindPlayButton(section: Section) {
        playOverlay.setOnClickListener {
            val currentValidItem = validItem ?: return@setOnClickListener
            // Runs in the activity's lifecycle scope, so the work is cancelled once that lifecycle
            // is destroyed.
            getActivity().lifecycleScope.launch {
                val bridge = MediaPlaybackBridge.getOrCreate(context)
                // A tap while this item is the bridge's current item pauses it; otherwise this
                // item starts playing within the given section.
                if (bridge.isCurrentItem(currentValidItem)) {
                    bridge.pause()
                } else {
                    bridge.play(currentValidItem, section)
                }
            }
        }
    }

    /**
     * Called by the bridge on each playback change; shows the pause icon only when the event's
     * item id matches this view's item and it is playing. If validItem and itemId are both null,
     * the two nulls compare equal.
     */
    private fun onPlaybackStateChanged(itemId: String?, isPlaying: Boolean) {
        val currentValidItem = validItem
        val isCurrent = currentValidItem?.itemId == itemId
        playOverlay.setImageResource(
            if (isCurrent && isPlaying) {
                R.drawable.audio_pause_button_inverted
            } else {
                R.drawable.audio_play_button_inverted
            }
        )
    }

    override fun getView() = this

    override fun getItem() = item

    override fun isHeaderOverlay() = true

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered on attach and removed on detach; the removal works because two bound
        // references to the same method on the same receiver are equal.
        MediaPlaybackBridge.getOrCreate(context).addPlaybackStateListener(::onPlaybackStateChanged)
    }

    override fun onDetachedFromWindow() {
        MediaPlaybackBridge.getOrCreate(context).removePlaybackStateListener(::onPlaybackStateChanged)
        super.onDetachedFromWindow()
    }

    fun setFullBleedIntoHeader(fullBleedIntoHeader: Boolean) {
        // Top padding equals the action bar height only on phones with full bleed; the other sides
        // are always reset to 0.
        val topPadding = if (fullBleedIntoHeader && FlipboardManager.instance.isPhone) {
            resources.getDimensionPixelSize(R.dimen.action_bar_height)
        } else {
            0
        }
        setPadding(0, topPadding, 0, 0)
    }
}
