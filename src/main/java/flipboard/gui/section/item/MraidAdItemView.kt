/*
 * Hosts an MRAID ad view in a card, scaling it to fit the space and routing its native actions and
 * lifecycle events to tracking, navigation and back handling. bindItem runs at most once per view:
 * it copies the ad size into the MRAID view's layout params, registers callbacks, then loads the
 * script. onMeasure reads those layout params back to compute a shrink ratio, and onLayout uses
 * the resulting size to center the ad. A 1x1 size is treated as a tracking pixel that fills the
 * container with no padding. Viewability tracking starts from trackImpression once the load
 * callback has created a tracker.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import ads.IntentFactory
import ads.PageOffsetHelper
import ads.activityOf
import ads.formatFlipboardAndroidUserAgent
import app.boards.AdHelper
import app.util2.DisplayUtils
import app.util2.getColorCompat
import app.util2.resolveAttrData
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.findView
import flipboard.gui.getViewDimen
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdRuntime
import flipboard.service.FlipboardManager
import flipboard.service.Section
import paging.PageOffsetListener
import viewability.ViewabilityTracker

class MraidAdItemView(context: Context) : MarginViewGroup(context), FeedItemView, PageOffsetListener, PageOffsetHelper.ImpressionListener {

    /**
     * Created only after the MRAID view loads for a pre-embedded flint ad; otherwise it stays
     * null. onDetachedFromWindow clears it once the impression is logged.
     */
    private var viewabilityTracker: ViewabilityTracker? = null

    /**
     * Called from the MRAID loaded callback, after the viewability setup is scheduled.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    override fun onImpressionEnded(time: Long) {
    }

    /**
     * Used as top and bottom padding, which bindItem removes for a tracking pixel.
     */
    private val itemSpaceOverflow by getViewDimen(R.dimen.item_space_overflow)
    private val mraidView: MraidView by findView(R.id.mraid_container)
    private val pageOffsetDelegate = PageOffsetHelper(this)

    /**
     * Read once at construction; the button is only added as a child when this is true.
     */
    private val showMoreButton = AdHelper.isAdReportButtonEnabled()
    private val moreButton = ImageView(context)

    private lateinit var contentItem: FeedItem
    /**
     * Rendered ad width, equal to or smaller than the desired width. onMeasure computes it and
     * onLayout uses it for centering.
     */
    private var measuredContentWidth = 0
    private var measuredContentHeight = 0
    /**
     * Set by setLightBackground. bindItem applies a background color only when this is already
     * true at bind time.
     */
    private var lightBackground = false
    /**
     * Makes bindItem run once; later calls are ignored even if they pass a different item.
     */
    private var bound = false
    /**
     * True when the ad size is exactly 1x1; this changes both the padding and the measuring path.
     */
    private var isTrackingPixel = false

    init {
        View.inflate(context, R.layout.item_mraid_ad, this)
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)
        if (showMoreButton) {
            moreButton.setImageResource(R.drawable.ic_more_vert)
            moreButton.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = resources.getDimensionPixelSize(R.dimen.spacing_8)
            moreButton.setPadding(padding, padding, padding, padding)
            addView(moreButton)
        }
        // The button is always constructed, so it is hidden rather than left out when the feature
        // is off.
        moreButton.visibility = if (showMoreButton) View.VISIBLE else View.GONE
    }

    /**
     * Reports the item's click tracking URLs, flint ad and template ad under the "celtraTag"
     * label. Every native action callback below calls this before acting.
     */
    private fun trackCeltraClick() {
        val clickUrls: List<String>? = contentItem.clickTrackingUrls
        val ad = contentItem.flintAd
        val cta = contentItem.dfpNativeCustomTemplateAd
        AdRuntime.trackClickUrls(clickUrls, ad, cta, "celtraTag")
    }

    fun resumeMraid() {
        mraidView.webView.onResume()
    }

    fun stopMraid() = mraidView.stop()

    fun isOffsetConsumed(offset: Int): Boolean {
        return false
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) = bindItem(previousSection, section, item)

    override fun bindItem(previousSection: Section?, section: Section?, item: FeedItem?) {
        // Only the first bind takes effect.
        if (bound) return
        // A null item leaves the view unbound, so a later call can still bind it.
        val item = item ?: return
        contentItem = item
        if (lightBackground) {
            setBackgroundColor(context.resolveAttrData(R.attr.backgroundDefault))
        }
        // The ad size is given in dp and converted to pixels for the MRAID view's layout params.
        // onMeasure later treats these values as the desired size.
        item.size?.apply {
            isTrackingPixel = width == 1 && height == 1
            mraidView.layoutParams.width = DisplayUtils.dpToPx(width.toFloat(), activityOf())
            mraidView.layoutParams.height = DisplayUtils.dpToPx(height.toFloat(), activityOf())
        }
        if (isTrackingPixel) {
            // Removing the overflow padding lets the pixel use the whole container in onMeasure.
            setPadding(0, 0, 0, 0)
        }
        mraidView.setUserAgentFormatter(::formatFlipboardAndroidUserAgent)
        // Only TEL and SMS are declared as supported native features.
        mraidView.setSupportedFeatures(listOf(MraidView.Feature.TEL, MraidView.Feature.SMS))
        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            trackCeltraClick()
            AdRuntime.openUrl(activityOf(), section, contentItem.flintAd, url)
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            trackCeltraClick()
            activityOf().startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))

        }
        mraidView.setMraidNativeFeatureSendSms { url ->
            trackCeltraClick()
            activityOf().startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
        }
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            trackCeltraClick()
            // create a bare-minimum FeedItem with just a Source URL
            val item = FeedItem().apply {
                // The URL doubles as the item id because this item has no other identity.
                id = url
                sourceURL = url
                type = "video"
                dateCreated = System.currentTimeMillis()
            }
            // open the video as an item
            IntentFactory.openItem(activityOf(), item, "layout")
        }

        // Register back button listener when mraid is expanded and unregister when collapsed.
        val backPressedListener = FlipboardActivity.BackPressedListener {
            // Collapses the expanded ad; the listener is only registered while the ad is expanded.
            mraidView.close()

            // true marks the back press as handled
            true
        }

        // onMraidViewLoaded is invoked whether or not a viewability tracker is being created.
        mraidView.setMraidViewLoaded {
            contentItem.flintAd?.let { flintAd ->
                val uxtOn = flintAd.opensdk_preembedded
                // Initializes the viewability tracker, only for pre-embedded flint ads
                if (uxtOn) {
                    FlipboardManager.getInstance().runOnUiThread {
                        // The tracker wraps the MRAID web view and is built on the UI thread.
                        viewabilityTracker = ViewabilityTracker.create(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        // Expand and close report their own metric URLs and register and unregister the same
        // listener instance. Because bindItem runs only once, these always match.
        mraidView.setMraidViewExpanded {
            val url: String? = contentItem.metricValues?.tap_to_expand
            AdRuntime.trackEvent(url, contentItem.flintAd, true, false)
            activityOf().registerOnBackPressedListener(backPressedListener)
        }
        mraidView.setMraidViewClosed {
            val url: String? = contentItem.metricValues?.collapse
            AdRuntime.trackEvent(url, contentItem.flintAd, true, false)
            activityOf().unregisterOnBackPressedListener(backPressedListener)
        }
        // A missing flint ad or flag is treated as not pre-embedded.
        var preEmbedded = contentItem.flintAd?.opensdk_preembedded
        preEmbedded = preEmbedded ?: false
        // A missing script falls back to an empty one.
        mraidView.loadScript(contentItem.script ?: "", preEmbedded)
        bound = true
        // The tint is black on a light background and white otherwise, matching
        // setLightBackground.
        moreButton.imageTintList = ColorStateList.valueOf(context.getColorCompat(if (lightBackground) R.color.black else R.color.white))
        moreButton.setOnClickListener {
            AdHelper.showAdReportDialog(activityOf(), section, item, this)
        }
    }

    override fun getItem(): FeedItem {
        return contentItem
    }

    override fun getView(): MraidAdItemView {
        return this
    }

    fun isDismissable(): Boolean {
        return false
    }

    /**
     * Items without a flint ad are not tracked. Viewability tracking starts on every call, but the
     * impression is only reported while ad.impressionLogged is false.
     */
    override fun trackImpression() {
        val ad: Ad = contentItem.flintAd ?: return
        viewabilityTracker?.startTracking()

        if (!ad.impressionLogged) {
            AdRuntime.trackImpression(ad.getImpressionValue(), AdRuntime.ImpressionEvent.IMPRESSION,
                    ad.impression_tracking_urls, ad, this)
            viewabilityTracker?.recordImpression()
        }
    }

    /**
     * The tracker is kept when no impression has been logged yet, so a later trackImpression can
     * still use it.
     */
    override fun onDetachedFromWindow() {
        val ad: Ad? = contentItem.flintAd
        if (ad?.impressionLogged == true) {
            viewabilityTracker?.stopTracking()
            viewabilityTracker = null
        }
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingStart = paddingLeft
        val paddingTop = paddingTop
        // Despite their names, paddingEnd and paddingBottom hold the right and bottom edges of the
        // content area, not padding sizes.
        val paddingEnd = r - l - paddingRight
        val paddingBottom = b - t - paddingBottom

        // Centers the rendered ad horizontally. For example, a width of 400, no padding and a 240
        // content width give x = (400 - 240) / 2 = 80.
        val measuredContentX = paddingStart + (paddingEnd - paddingStart - measuredContentWidth) / 2
        val measuredContentY = paddingTop + (paddingBottom - paddingTop - measuredContentHeight) / 2

        with(MarginViewGroup) {
            layoutAtTop(mraidView, measuredContentY, measuredContentX, paddingEnd, Gravity.START)
            // The report button is pinned to the bottom end corner of the content area.
            layoutAtBottom(moreButton, paddingBottom, paddingStart, paddingEnd, Gravity.END)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Spec sizes are used whatever the measure mode is, and the view always takes the full
        // size.
        val containerWidth = MeasureSpec.getSize(widthMeasureSpec)
        val containerHeight = MeasureSpec.getSize(heightMeasureSpec)

        if (isTrackingPixel) {
            measuredContentWidth = containerWidth
            measuredContentHeight = containerHeight
            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(containerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(containerHeight, MeasureSpec.EXACTLY)
            )
        } else {

            // These hold the space left inside the padding; the ad must fit within it.
            val minWidth = containerWidth - paddingLeft - paddingRight
            val minHeight = containerHeight - paddingTop - paddingBottom

            // NOTE: width and height are the _desired_ measurements of the ad
            // (set from its AdSize in bindItem), not necessarily the size it
            // actually renders at; the ad is scaled to fit inside that size.
            val desiredAdWidth = mraidView.layoutParams.width
            val desiredAdHeight = mraidView.layoutParams.height

            val ratio = Math.min(
                    when {
                        // Fit to width when the ad is wider than tall and the width-fitted height
                        // still fits. Otherwise fit to the tighter of width and height. The result is capped at 1, so the
                        // ad is only ever shrunk. A 300x250 ad in 240x400 of space gives 240/300 =
                        // 0.8, and 250 * 0.8 = 200 fits within 400, so the ratio is 0.8.
                        desiredAdWidth > desiredAdHeight && minHeight > desiredAdHeight * (minWidth / desiredAdWidth.toFloat()) -> minWidth / desiredAdWidth.toFloat()
                        else -> Math.min(minHeight / desiredAdHeight.toFloat(), minWidth / desiredAdWidth.toFloat())
                    },
                    1f)

            // NOTE: These are the _actual_ measurements of the ad, ie. the size it actually
            // renders at, which will be equal to or less than the "desired" measurements.
            measuredContentWidth = (desiredAdWidth * ratio).toInt()
            // For example, a 300x250 ad at a ratio of 0.8 renders at 240x200.
            measuredContentHeight = (desiredAdHeight * ratio).toInt()

            // scale the ad down to fit the available space

            mraidView.scaleX = ratio
            mraidView.scaleY = ratio

            // By default, scaling shrinks the view around its center. Shifting it by half the size
            // difference moves the scaled ad to the top-left of the laid-out box. At a ratio of
            // 0.8, a 300x250 ad gets translationX = (240 - 300) / 2 = -30 and translationY = -25.
            mraidView.translationX = (measuredContentWidth - desiredAdWidth) / 2f
            mraidView.translationY = (measuredContentHeight - desiredAdHeight) / 2f

            // The view is measured at its full desired size; only the scale set above makes it
            // appear smaller.
            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(desiredAdWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(desiredAdHeight, MeasureSpec.EXACTLY)
            )
        }

        measureChildWithZeroMargins(moreButton, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(containerWidth, containerHeight)
    }

    override fun onPageOffsetChange(active: Boolean): Boolean {
        // Impression timing is delegated to the helper, which calls back through this view's
        // ImpressionListener methods.
        pageOffsetDelegate.onPageOffsetChange(active)
        return active
    }

    /**
     * The tint updates immediately. The background color, however, is only applied by bindItem, so
     * calling this after binding leaves the background unchanged.
     */
    fun setLightBackground(value: Boolean) {
        moreButton.imageTintList = ColorStateList.valueOf(context.getColorCompat(if (value) R.color.black else R.color.white))
        lightBackground = value
    }

}
