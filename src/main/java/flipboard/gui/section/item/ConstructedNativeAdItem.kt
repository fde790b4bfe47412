package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.core.R
import flipboard.gui.ImageStyleBase
import flipboard.gui.OnFloaterDismissListener
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A Google native ad laid out by the app itself (its title and text in the app's views), shown in
 * the feed or floating over it. Its session begins the first time it is shown on screen.
 */
class ConstructedNativeAdItem private constructor(context: Context, val isFloating: Boolean) : FrameLayout(context) {
    lateinit var nativeAdView: NativeAdView
        private set
    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView
    private var onSessionBegun: (() -> Unit)? = null
    private var sessionBegun = false

    var item: FeedItem? = null
        private set
    var section: Section? = null
        private set

    fun bind(item: FeedItem, section: Section) {
        this.item = item
        this.section = section
        val content = item.refersTo ?: item
        titleView.text = content.title
        descriptionView.text = content.description
    }

    fun setOnSessionBegun(onSessionBegun: () -> Unit) {
        this.onSessionBegun = onSessionBegun
        if (sessionBegun) {
            onSessionBegun()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!sessionBegun) {
            sessionBegun = true
            onSessionBegun?.invoke()
        }
    }

    /** This view as one floating over the feed (see FloaterManager); its description tucks away first. */
    fun toFloatingView(): ImageStyleBase<View> {
        val itemView = this
        return object : ImageStyleBase<View> {
            override val view: View = itemView
            override val collapseDistance: Int
                get() = descriptionView.height
            override var onFloaterDismissListener: OnFloaterDismissListener? = null

            override fun onCollapseProgress(progress: Float) {
                descriptionView.alpha = 1f - progress
            }
        }
    }

    companion object {
        /** Builds the view from [layoutId]; a [height] (in pixels) fixes its height. */
        @JvmStatic
        fun create(context: Context, layoutId: Int, floating: Boolean, height: Int? = null): ConstructedNativeAdItem =
            ConstructedNativeAdItem(context, floating).apply {
                LayoutInflater.from(context).inflate(layoutId, this, true)
                nativeAdView = findViewById<NativeAdView>(R.id.constructed_native_ad_view)!!
                titleView = findViewById<TextView>(R.id.constructed_native_ad_title)!!
                descriptionView = findViewById<TextView>(R.id.constructed_native_ad_description)!!
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height ?: ViewGroup.LayoutParams.WRAP_CONTENT)
            }
    }
}
