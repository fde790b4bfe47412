/*
 * Hosts an MRAID ad inside a padded view group and links the ad's native actions and lifecycle
 * events to tracking. setAd binds one FeedItem: it sizes the inner view, registers the browser,
 * tel, sms, video, load, expand and close callbacks, and then loads the script. onMeasure reads
 * the layout size that setAd writes and stores a scaled size, which onLayout uses to center the
 * ad. Page offset changes go to a PageOffsetHelper, and this view is registered as that helper's
 * ImpressionListener. trackImpression and onImpressionEnded start and end the measurement session
 * that is created when the ad loads.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import ads.AdMeasurementSession
import ads.IntentFactory
import ads.PageOffsetHelper
import ads.findActivity
import ads.formatFlipboardAndroidUserAgent
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.AdRuntime
import flipboard.service.FlipboardManager
import paging.PageOffsetListener
import util.toPixels

class MraidAdView(context: Context, private val maxHeight: Int?) : MarginViewGroup(context), PageOffsetListener,
    PageOffsetHelper.ImpressionListener {
    /**
     * True only for a 1x1 ad size. Such an ad is measured to fill the whole container exactly, and
     * setAd removes its padding.
     */
    private var fixedSize: Boolean = false
    /**
     * Set by setAd. trackClick, trackImpression and onImpressionEnded throw if they run before a
     * non-null ad has been bound.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Size of the ad after scaling. onMeasure writes it and onLayout reads it to center the ad.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    /**
     * Makes setAd bind only once. Later calls return at once, even with a different ad.
     */
    private var adBound = false
    var onMraidViewLoaded: (() -> Unit)? = null

    lateinit var adManager: AdManager
    /**
     * Created only when a preembedded flint ad reports loaded. It is nulled when an impression
     * ends, so onEnded runs once per session.
     */
    private var adCallback: AdMeasurementSession? = null

    private val mraidView: MraidView by findView(R.id.homescreen_mraid_ad_container)

    private val pageOffsetHelper = PageOffsetHelper(this)

    /**
     * The layout is inflated straight into this group. Full width with wrapped height lets
     * onMeasure shrink the height to fit the scaled ad.
     */
    init {
        inflate(context, R.layout.homescreen_mraid_ad_item, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val paddingVertical = resources.getDimensionPixelSize(R.dimen.spacing_20)
        val paddingHorizontal = resources.getDimensionPixelSize(R.dimen.spacing_32)
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
    }

    /**
     * Each native-feature callback in setAd calls this before it opens the target.
     */
    private fun trackClick() {
        AdRuntime.trackClickUrls(
            contentItem.clickTrackingUrls,
            contentItem.flintAd,
            contentItem.dfpNativeCustomTemplateAd,
            "celtraTag"
        )
    }

    /**
     * Used as the back-pressed listener while the ad is expanded. It always returns true.
     */
    private fun closeMraid(): Boolean {
        mraidView.close()
        return true
    }

    fun stopMraid() {
        return mraidView.stop()
    }

    /**
     * After the session is ended and dropped, later trackImpression calls pass a null session,
     * because a new one is created only on load.
     */
    override fun onImpressionEnded(time: Long) {
        contentItem.adMetricValues?.viewed?.let { viewed ->
            AdRuntime.trackViewed(viewed, time, null, null, trackFlintAds = true)
        }
        adCallback?.onEnded()
        adCallback = null
    }

    /**
     * The session is started before the tracking URLs are reported, so the same session object
     * goes along with them.
     */
    override fun trackImpression() {
        adCallback?.onStarted()
        contentItem.flintAd?.let { flintAd ->
            adManager.reportTrackingUrls(flintAd, flintAd.impression_tracking_urls, AdRuntime.ImpressionEvent.IMPRESSION, adCallback, this)
        }
    }

    /**
     * Builds the inner box in local coordinates minus padding, then offsets the left and top to
     * center the ad. Example: width 1000 with 32 padding on each side gives 32..968; a 600-wide ad
     * gets left 32 + (936 - 600) / 2 = 200.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        val bottom = b - t - paddingBottom
        val right = r - l - paddingRight

        MarginViewGroup.layoutWithGravity(
            mraidView,
            top + (bottom - top - measuredHeight) / 2,
            left + (right - left - measuredWidth) / 2,
            right,
            Gravity.START
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        // For ads that are not fixed size, a maxHeight replaces the parent's height spec with an
        // AT_MOST bound.
        maxHeight?.let {
            if (!fixedSize) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(it, View.MeasureSpec.AT_MOST)
            }
        }

        val containerWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        var containerHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        // A fixed-size ad takes the full spec size. Its padding was already cleared in setAd.
        if (fixedSize) {
            measuredWidth = containerWidth
            measuredHeight = containerHeight
            mraidView.measure(
                View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY)
            )
        } else {
            // The ad is measured at its own layout size and then shrunk visually with scale and
            // translation, not remeasured smaller.
            val maxWidth = containerWidth - paddingLeft - paddingRight
            val maxHeight = containerHeight - paddingTop - paddingBottom
            val viewWidth = mraidView.layoutParams.width
            val viewHeight = mraidView.layoutParams.height

            val wScale = maxWidth / viewWidth.toFloat()
            val hScale = maxHeight.toFloat() / viewHeight.toFloat()
            // Uses the height scale when the height is bounded and the ad is portrait or square,
            // or when fitting the width would overflow the height. Otherwise it uses the width
            // scale. Capping at 1 means the ad is never enlarged. Example: a 936x500 box with a
            // 300x600 ad gives wScale 3.12 and hScale 0.833. The ad is portrait, so the scale is
            // 0.833 and the ad measures 250x500.
            val scale =
                Math.min(if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED && (viewWidth <= viewHeight || !(maxHeight.toFloat() > viewHeight.toFloat() * wScale))) hScale else wScale, 1f)

            mraidView.scaleX = scale
            mraidView.scaleY = scale
            measuredWidth = (viewWidth * scale).toInt()
            measuredHeight = (viewHeight * scale).toInt()
            val translationFix = 2f
            // Shifts by half the size lost to scaling. Example: a view 300 wide at scale 0.5
            // measures 150, so translationX is -75.
            mraidView.translationX = (measuredWidth - viewWidth) / translationFix
            mraidView.translationY = (measuredHeight - viewHeight) / translationFix

            mraidView.measure(
                View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY)
            )

            // Only the height shrink-wraps to the scaled ad plus padding. The width stays at the
            // full container width.
            containerHeight = paddingTop + measuredHeight + paddingBottom
        }

        setMeasuredDimension(containerWidth, containerHeight)
    }

    override fun onPageOffsetChange(active: Boolean): Boolean {
        pageOffsetHelper.onPageOffsetChange(active)
        // Echoes the active flag back after forwarding it to the impression helper.
        return active
    }

    fun setAd(ad: FeedItem?) {
        if (adBound) {
            // already been bound
            return
        }

        // A null ad leaves adBound false, so a later call can still bind a real ad.
        ad ?: return
        contentItem = ad

        // With no size, fixedSize and the inner layout params stay as they were. The size values
        // are converted with toPixels against the hosting activity.
        ad.size?.let { size ->
            fixedSize = size.width == 1 && size.height == 1
            mraidView.layoutParams.apply {
                width = size.width.toPixels(findActivity())
                height = size.height.toPixels(findActivity())
            }
        }
        if (fixedSize) {
            setPadding(0, 0, 0, 0)
        }
        mraidView.setUserAgentFormatter(::formatFlipboardAndroidUserAgent)
        // Only TEL and SMS are passed as supported features.
        mraidView.setSupportedFeatures(
            listOf(
                MraidView.Feature.TEL,
                MraidView.Feature.SMS
            )
        )
        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            trackClick()
            AdRuntime.openUrl(findActivity(), null, contentItem.flintAd, url)
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            trackClick()
            Intent(Intent.ACTION_DIAL, Uri.parse(url)).also {
                findActivity().startActivity(it)
            }
        }
        mraidView.setMraidNativeFeatureSendSms { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            findActivity().startActivity(intent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            trackClick()

            // The ad's video URL is wrapped in a new FeedItem of type "video", with the URL as its
            // id and source, so it can be opened like a feed item.
            FeedItem().also { videoAd ->
                videoAd.id = url
                videoAd.sourceURL = url
                videoAd.type = "video"
                videoAd.dateCreated = System.currentTimeMillis()

                IntentFactory.openItem(findActivity(), videoAd, "layout")
            }
        }

        // The same instance must be registered on expand and unregistered on close. Otherwise the
        // unregister would not match.
        val backPressedListener = FlipboardActivity.BackPressedListener { closeMraid() }
        mraidView.setMraidViewLoaded {
            contentItem.flintAd?.let { flintAd ->
                if (flintAd.opensdk_preembedded == true) {
                    // The session is created only for preembedded flint ads, and it is created
                    // through runOnMainFunction.
                    FlipboardManager.instance.runOnMainFunction { adCallback = AdMeasurementSession.create(mraidView.webView) }
                }
            }

            onMraidViewLoaded?.invoke()
        }
        // Expanding tracks tap_to_expand and hooks the back button so that back closes the ad.
        // Closing tracks collapse and unhooks it.
        mraidView.setMraidViewExpanded {
            AdRuntime.trackEvent(
                contentItem.metricValues?.tap_to_expand,
                contentItem.flintAd,
                trackFlintAds = true,
                appendExtraData = true
            )
            findActivity().registerOnBackPressedListener(backPressedListener)
        }
        mraidView.setMraidViewClosed {
            AdRuntime.trackEvent(contentItem.metricValues?.collapse, contentItem.flintAd, trackFlintAds = true, appendExtraData = true)
            findActivity().unregisterOnBackPressedListener(backPressedListener)
        }

        // A missing flint ad counts as not preembedded, and a missing script loads as an empty
        // string.
        val opensdk_preembedded = contentItem.flintAd?.opensdk_preembedded ?: false

        mraidView.loadScript(contentItem.script ?: "", opensdk_preembedded)

        // Set only after every callback is registered and the script load has been started.
        adBound = true
    }
}
