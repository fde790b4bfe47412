/*
 * Renders one sponsored feed card as a custom view group, covering both the mobile-ads SDK ads
 * (unified native and custom-format) and other native ads. bindItem fills the child views from a
 * FeedItem and the item it refers to, and records the aspect ratio used later. onMeasure and
 * onLayout stack slug, media, title and excerpt from the top and pin a footer row to the bottom.
 * From that layout they precompute offsets and scales that updateSlideLayout applies while the
 * card collapses into a floater. The page-offset and impression callbacks pause, resume and report
 * the SDK video.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import app.boards.AdHelper
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.OnFloaterDismissListener
import flipboard.gui.ImageStyleBase
import flipboard.gui.MarginViewGroup
import flipboard.gui.section.AvatarDrawableFactory
import flipboard.model.FeedItem
import flipboard.service.AdRuntime
import flipboard.service.ConfigSettingsLoader
import flipboard.service.Section
import flipboard.util.ImageManager
import app.util2.getDrawableCompat
import app.util2.inverseLerp
import app.util2.lerp
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import paging.PageOffsetListener
import ads.PageOffsetHelper
import ads.findActivity
import kotlin.math.roundToInt

/**
 * sponsoredSlugOnTop switches between two layouts: slug row above the media, or slug stacked under
 * the advertiser in the footer. A non-null maxHeight caps the measured height and, for non-video
 * custom-template ads, keeps the media at least as wide as it is tall.
 */
class NativeAdItemView(
        context: Context,
        layoutResId: Int,
        private val sponsoredSlugOnTop: Boolean,
        private val maxHeight: Int?) : MarginViewGroup(context), PageOffsetListener, PageOffsetHelper.ImpressionListener {

    private val titleView: TextView
    private val promotedTextView: TextView
    private val callToActionView: TextView
    private val overflowButton: View
    private val mediaView: FLMediaView
    private val excerptView: TextView
    private val advertiserView: TextView
    /**
     * Holds the SDK MediaView and is the only child that is scaled and moved by collapse progress,
     * so its pivot and offsets are set in onMeasure and onLayout.
     */
    private val dfpWrapper: View
    private val dfpMediaView: MediaView
    private val choicesContainer: ViewGroup
    private val publisherLogoContainer: View
    private val publisherLogo: ImageView
    private val playButton: ImageView
    private val muteButton: ImageView
    private val dismissButton: View
    private val backgroundView: View
    private val adChoicesIcon: ImageView

    /**
     * Both are assigned by bindItem; the click listeners and impression callbacks read them, so
     * any of those firing before the first bindItem throws UninitializedPropertyAccessException.
     */
    private lateinit var adItem: FeedItem
    private lateinit var contentItem: FeedItem

    init {
        // The layout is inflated straight into this view group, so every findViewById below must
        // resolve or the !! throws during construction.
        View.inflate(context, layoutResId, this)
        setBackgroundColor(context.resolveAttrData(R.attr.backgroundDefault))

        titleView = findViewById<TextView>(R.id.constructed_native_ad_title)!!
        promotedTextView = findViewById<TextView>(R.id.constructed_native_ad_promoted_text)!!
        callToActionView = findViewById<TextView>(R.id.constructed_native_ad_call_to_action)!!
        overflowButton = findViewById<View>(R.id.constructed_native_ad_overflow_button)!!
        mediaView = findViewById<FLMediaView>(R.id.constructed_native_ad_image)!!
        excerptView = findViewById<TextView>(R.id.constructed_native_ad_excerpt)!!
        advertiserView = findViewById<TextView>(R.id.constructed_native_ad_advertiser)!!
        dfpWrapper = findViewById<View>(R.id.constructed_native_ad_dfp_wrapper)!!
        dfpMediaView = findViewById<MediaView>(R.id.constructed_native_ad_dfp_mediaview)!!
        choicesContainer = findViewById<ViewGroup>(R.id.constructed_native_ad_choices_container)!!
        publisherLogoContainer = findViewById<View>(R.id.constructed_native_ad_publisher_logo_container)!!
        publisherLogo = findViewById<ImageView>(R.id.constructed_native_ad_publisher_logo)!!
        playButton = findViewById<ImageView>(R.id.dfp_mediaview_play_button)!!
        muteButton = findViewById<ImageView>(R.id.dfp_mediaview_mute_button)!!
        // Starts hidden and fully transparent; only updateSlideLayout fades it in, over the last
        // tenth of collapse progress.
        dismissButton = findViewById<View>(R.id.persistent_video_ad_dismiss)!!.apply {
            visibility = INVISIBLE
            alpha = 0F
            setOnClickListener {
                adItem.flintAd?.let {
                    onDismissListener?.dismissFloater(it.position)
                }
            }
        }
        backgroundView = findViewById<View>(R.id.constructed_native_ad_background)!!

        // Built once in code and reused by every bindItem, which removes it from choicesContainer
        // before it may be added again.
        adChoicesIcon = ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                    resources.getDimensionPixelSize(R.dimen.ad_choices_icon_width),
                    resources.getDimensionPixelSize(R.dimen.ad_choices_icon_height))
            setOnClickListener {
                val activity = findActivity()
                contentItem.adChoicesClickUrl?.let { AdRuntime.openUrl(activity, null, contentItem.flintAd, it) }
            }
        }
    }

    /**
     * Views that bindItem set to GONE stay GONE; otherwise alpha 0 becomes INVISIBLE, and any
     * other alpha makes the view VISIBLE, so faded views stop taking clicks.
     */
    private fun View.setAlphaAndVisibility(alpha: Float) {
        if (visibility != GONE) {
            this.alpha = alpha
            visibility = if (alpha == 0f) {
                INVISIBLE
            } else {
                VISIBLE
            }
        }
    }

    /**
     * The play and mute buttons are shown only when the SDK reports custom controls enabled; the
     * lifecycle callbacks are installed in every case, so isVideoPlaying and the end-of-video
     * dismiss work either way.
     */
    private fun bindVideoController(controller: VideoController) {
        if (controller.isCustomControlsEnabled) {
            muteButton.visibility = VISIBLE
            muteButton.setOnClickListener {
                // The icon is picked from the state before the toggle: a muted video shows
                // ic_sound_on and then gets unmuted.
                muteButton.setImageDrawable(context.getDrawableCompat(if (controller.isMuted) R.drawable.ic_sound_on else R.drawable.ic_sound_off))
                controller.mute(!controller.isMuted)
            }

            playButton.visibility = VISIBLE
            playButton.setOnClickListener {
                // Relies on isVideoPlaying kept by the lifecycle callbacks below, not on a query
                // to the controller.
                if (isVideoPlaying) {
                    controller.pause()
                } else {
                    controller.play()
                }
            }
        }

        controller.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoPause() {
                isVideoPlaying = false
                playButton.setImageDrawable(context.getDrawableCompat(R.drawable.ic_play))
                super.onVideoPause()
            }

            override fun onVideoPlay() {
                isVideoPlaying = true
                playButton.setImageDrawable(context.getDrawableCompat(R.drawable.ic_pause))
                super.onVideoPlay()
            }

            override fun onVideoStart() {
                isVideoPlaying = true
                super.onVideoStart()
            }

            // A finished video asks the floater listener to dismiss at the ad's position, the same
            // call the dismiss button makes.
            override fun onVideoEnd() {
                isVideoPlaying = false
                playButton.setImageDrawable(context.getDrawableCompat(R.drawable.ic_play))
                adItem.flintAd?.let {
                    onDismissListener?.dismissFloater(it.position)
                }
                super.onVideoEnd()
            }
        }
    }

    /**
     * Opens the content's source URL, sends the click-tracking URLs, then reports the click on the
     * named asset to the SDK, in that order.
     */
    private fun reportAssetClick(ad: NativeCustomFormatAd, assetName: String) {
        val activity = findActivity()
        contentItem.sourceURL?.let { AdRuntime.openUrl(activity, null, adItem.flintAd, it) }
        AdRuntime.trackClick(contentItem.clickTrackingUrls, contentItem.flintAd)
        ad.performClick(assetName)
    }

    /**
     * Targets and current progress for the collapse animation; onLayout and onMeasure compute the
     * offsets and scales, and updateSlideLayout reads them.
     */
    private var slideOffset = 0f
    private var imageOffset = 0f
    private var ctaOffset = 0f
    private var overflowOffset = 0f
    private var ctaScale = 1f
    private var overflowScale = 1f
    private var promotedScale = 1f
    private var promotedOffsetX = 0f
    private var promotedOffsetY = 0f

    /**
     * Applies collapse progress, where 0 is the expanded card and 1 is fully collapsed. An
     * unchanged offset returns at once, so repeated progress callbacks cost nothing.
     */
    private fun updateSlideLayout(offset: Float) {
        if (slideOffset == offset) {
            return
        }
        slideOffset = offset
        val scale = lerp(offset, 1F, 0.5F)
        // Clamping makes outgoingAlpha vary only while offset is at most 0.1 and stay fixed beyond
        // that; incomingAlpha likewise varies only from 0.9 up.
        val outgoingAlpha = 1F - inverseLerp(offset.coerceAtMost(0.1F), 0F, 0.1F)
        val incomingAlpha = inverseLerp(offset.coerceAtLeast(0.9F), 0.9F, 1F)
        // Slug, call-to-action and overflow use outgoingAlpha near 0, incomingAlpha near 1, and
        // are fully transparent for any offset strictly between 0.1 and 0.9.
        val alpha = if (offset in 0F..0.1F) {
            outgoingAlpha
        } else if (offset in 0.9F..1F) {
            incomingAlpha
        } else {
            0F
        }

        // The pivot was set to the top-left corner in onMeasure, and imageOffset is
        // collapseDistance minus the wrapper's top, so at offset 1 the wrapper's top sits at
        // collapseDistance.
        dfpWrapper.run {
            scaleX = scale
            scaleY = scale
            translationY = imageOffset * offset
        }

        titleView.setAlphaAndVisibility(outgoingAlpha)
        excerptView.setAlphaAndVisibility(outgoingAlpha)
        publisherLogoContainer.setAlphaAndVisibility(outgoingAlpha)
        advertiserView.setAlphaAndVisibility(outgoingAlpha)

        promotedTextView.run {
            // No interpolation here: at 0.5 or below the slug keeps its laid-out place, and above
            // 0.5 it jumps to the target next to the dismiss button computed in onLayout.
            translationX = if (offset <= 0.5) 0F else promotedOffsetX
            translationY = if (offset <= 0.5) 0F else promotedOffsetY
            scaleX = if (offset <= 0.5) 1F else promotedScale
            scaleY = if (offset <= 0.5) 1F else promotedScale
            this.alpha = alpha
        }

        // The call-to-action scale is applied at every offset, while its translation switches at
        // the halfway point like the slug.
        if (callToActionView.visibility != GONE) {
            callToActionView.run {
                translationY = if (offset <= 0.5) 0F else ctaOffset
                scaleX = ctaScale
                scaleY = ctaScale
                this.alpha = alpha
            }
        }

        overflowButton.run {
            translationY = if (offset <= 0.5) 0F else overflowOffset
            scaleX = overflowScale
            scaleY = overflowScale
            this.alpha = alpha
        }
        // The buttons sit on the media's bottom edge, so they follow the wrapper by
        // playButtonOffset, which accounts for its shrinking height.
        if (playButton.visibility != GONE) {
            playButton.translationY = playButtonOffset * offset
        }
        if (muteButton.visibility != GONE) {
            muteButton.translationY = offset * playButtonOffset
        }

        // Reuses the GONE check in setAlphaAndVisibility so the dismiss button stays invisible and
        // unclickable until the last tenth of progress.
        dismissButton.setAlphaAndVisibility(incomingAlpha)
    }

    /**
     * Reset at the start of each bindItem and read by imageOrVideoAspectRatio during measure.
     */
    private var isVideoAd = false
    private var minAspectRatio = 0f
    private var aspectRatio = 1.91F

    /**
     * Width-to-height ratio used to size the media. A ratio of 0 (no size known) falls back to
     * 1.77 for video and 1.91 otherwise.
     */
    private val imageOrVideoAspectRatio: Float
        get() {
            var aspectRatio = this.aspectRatio

            if (aspectRatio == 0f) {
                // fall back to a default ratio when the media has none
                aspectRatio = when {
                    isVideoAd -> 1.77F
                    else -> 1.91F
                }
            }

            // minAspectRatio acts as a floor: with it set to 1, a portrait image of 0.8 is
            // measured at 1, so its height never exceeds its width; with 0 the ratio passes
            // through.
            return Math.max(minAspectRatio, aspectRatio)
        }

    /**
     * The wrapper when visible, otherwise mediaView even if that is GONE, so measure and layout
     * always have one media child to size.
     */
    private val imageOrVideoView: View
        get() = when (dfpWrapper.visibility) {
            VISIBLE -> dfpWrapper
            else -> mediaView
        }

    /**
     * Both are written in onMeasure or onLayout and read during collapse; collapseDistance is also
     * exposed through the floater adapter.
     */
    private var playButtonOffset = 0F
    private var collapseDistance = 0

    /**
     * Adapts this view to ImageStyleBase so a floater can drive collapse progress and dismissal
     * through it.
     */
    private inner class Rivet : ImageStyleBase<ViewGroup> {
        /**
         * Captured once when the adapter is created: call asFloater after attachToNativeAdView to
         * get the NativeAdView wrapper, otherwise the adapter keeps this view itself.
         */
        override val view: ViewGroup = nativeAdView ?: this@NativeAdItemView

        override val collapseDistance: Int
            get() = this@NativeAdItemView.collapseDistance

        /**
         * Forwards progress directly; all the visual work happens in updateSlideLayout.
         */
        override fun onCollapseProgress(progress: Float) {
            this@NativeAdItemView.updateSlideLayout(progress)
        }

        override var onFloaterDismissListener: OnFloaterDismissListener?
            get() = onDismissListener
            set(dismissListener) {
                this@NativeAdItemView.setOnFloaterDismissListener(dismissListener)
            }
    }

    private var isVideoPlaying = false
    private var nativeAdView: NativeAdView? = null
    private var onDismissListener: OnFloaterDismissListener? = null

    /**
     * Each call returns a new adapter, reading nativeAdView at that moment.
     */
    fun asFloater(): ImageStyleBase<ViewGroup> = Rivet()

    private fun setOnFloaterDismissListener(dismissListener: OnFloaterDismissListener?) {
        onDismissListener = dismissListener
    }

    /**
     * Fills the card from an ad item and the item it refers to. Every visibility and aspect field
     * is reset first, then one of three paths turns views back on: unified native, custom
     * template, or plain native.
     */
    fun bindItem(item: FeedItem, section: Section?) {
        adItem = item
        // With no referred item, the method returns after storing adItem, leaving views and
        // contentItem from any earlier bind untouched.
        contentItem = item.refersTo ?: return

        // Both SDK ad kinds share one path; within it, the unified and custom-template blocks run
        // independently, so the last one to assign aspectRatio wins.
        val isDfpAd = adItem.dfpUnifiedNativeAd != null || contentItem.isDfpCustomTemplateAd
        val authorDisplayName: CharSequence? = when {
            isDfpAd -> contentItem.authorDisplayName
            item.isNativeAd -> contentItem.sponsor
            else -> AvatarDrawableFactory.formatAttribution(context, null, contentItem,
                    context.resolveAttrData(R.attr.textTertiary), true, false, true)
        }

        // Clears values from an earlier bind so a reused view does not keep a video flag or an old
        // ratio.
        isVideoAd = false
        minAspectRatio = 0f
        aspectRatio = 1.91F

        // A cap on height plus a non-video custom-template ad floors the ratio at 1 (square or
        // wider); video ads and unbounded cards keep no floor.
        if (contentItem.isDfpCustomTemplateAd && maxHeight != null) {
            val flintAd = adItem.flintAd
            if (flintAd != null && !flintAd.isDfpVideoAd) {
                minAspectRatio = 1F
            }
        }

        titleView.setTextOrHide(contentItem.strippedTitle)
        excerptView.setTextOrHide(contentItem.strippedExcerptText ?: contentItem.subtitle)
        callToActionView.setTextOrHide(contentItem.callToActionText)
        promotedTextView.text = context.getString(
                if (contentItem.isDfpCustomTemplateAd) R.string.sponsored_title else R.string.advertisement_slug)

        // Every optional view is hidden here and each branch below makes visible only what its ad
        // supplies.
        mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER)
        mediaView.reset()
        mediaView.visibility = GONE
        dfpWrapper.visibility = GONE
        publisherLogoContainer.visibility = GONE
        advertiserView.visibility = GONE
        // The reused adChoicesIcon still has this container as parent from a previous bind;
        // removing all children first keeps the later addView from throwing for a view that
        // already has a parent.
        choicesContainer.removeAllViews()
        choicesContainer.visibility = GONE
        muteButton.visibility = GONE
        playButton.visibility = GONE
        backgroundView.visibility = GONE
        overflowButton.visibility = if (showOverflowButton) VISIBLE else GONE

        val availableImage = contentItem.availableImage
        // The report dialog gets the whole ad item and this view, whatever type of ad is bound.
        overflowButton.setOnClickListener {
            AdHelper.showAdReportDialog(findActivity(), section, item, this)
        }

        if (isDfpAd) {
            advertiserView.setTextOrHide(authorDisplayName)

            val dfpUnifiedNativeAd = adItem.dfpUnifiedNativeAd
            if (dfpUnifiedNativeAd != null) {
                val mediaContent = dfpUnifiedNativeAd.mediaContent
                // Video content binds the controller and shows the wrapper; its ratio comes from
                // the media, else from the image, else stays 0 so the getter substitutes 1.77.
                if (mediaContent != null && mediaContent.hasVideoContent()) {
                    isVideoAd = true
                    bindVideoController(mediaContent.videoController)
                    dfpWrapper.visibility = VISIBLE
                    aspectRatio = if (mediaContent.aspectRatio == 0F) {
                        availableImage?.aspectRatio() ?: 0F
                    } else {
                        mediaContent.aspectRatio
                    }
                } else {
                    // Non-video unified ads still show the wrapper, taking the image ratio when
                    // there is an image and keeping 1.91 otherwise.
                    dfpWrapper.visibility = VISIBLE
                    if (availableImage != null) {
                        aspectRatio = availableImage.aspectRatio()
                    }
                }

                dfpUnifiedNativeAd.icon?.uri?.let { uri ->
                    publisherLogoContainer.visibility = VISIBLE
                    ImageManager.createRequestBuilder(context).withUrl(uri.toString()).intoImageView(publisherLogo)
                }
            }

            val dfpNativeCustomTemplateAd = adItem.dfpNativeCustomTemplateAd
            if (dfpNativeCustomTemplateAd != null) {
                val content = dfpNativeCustomTemplateAd.mediaContent
                if (content != null && content.hasVideoContent()) {
                    isVideoAd = true
                    bindVideoController(content.videoController)
                    dfpWrapper.visibility = VISIBLE
                    // Only custom-template video assigns mediaContent here; unified ads rely on
                    // attachToNativeAdView registering dfpMediaView with the NativeAdView.
                    dfpMediaView.mediaContent = content
                    aspectRatio = if (content.aspectRatio == 0F) {
                        availableImage?.aspectRatio() ?: 0F
                    } else {
                        content.aspectRatio
                    }
                } else if (availableImage != null) {
                    // Non-video custom templates show the image in mediaView instead of the
                    // wrapper, so imageOrVideoView picks mediaView for them.
                    mediaView.visibility = VISIBLE
                    ImageManager.createRequestBuilder(context).placeholderResource(R.drawable.light_gray_box).withImage(availableImage).intoMediaView(mediaView)
                    aspectRatio = availableImage.aspectRatio()
                    mediaView.setOnClickListener { reportAssetClick(dfpNativeCustomTemplateAd, "image") }
                }

                contentItem.authorImage?.let { authorImage ->
                    ImageManager.createRequestBuilder(context).withImage(authorImage).intoImageView(publisherLogo)
                    publisherLogoContainer.visibility = VISIBLE
                    publisherLogo.setOnClickListener { reportAssetClick(dfpNativeCustomTemplateAd, "logo") }
                }

                // Each tappable part reports its own asset name through reportAssetClick; the
                // background reports as the headline so a tap on the card's blank space counts as
                // a headline click.
                titleView.setOnClickListener { reportAssetClick(dfpNativeCustomTemplateAd, "headline") }
                callToActionView.setOnClickListener { reportAssetClick(dfpNativeCustomTemplateAd, "call_to_action") }
                excerptView.setOnClickListener { reportAssetClick(dfpNativeCustomTemplateAd, "body") }
                advertiserView.setOnClickListener { reportAssetClick(dfpNativeCustomTemplateAd, "advertiser") }
                backgroundView.setOnClickListener { reportAssetClick(dfpNativeCustomTemplateAd, "headline") }
            }

            // The config flag decides whether the background stays VISIBLE to catch taps on blank
            // space; attachToNativeAdView reads the same flag to pick its headline view.
            backgroundView.visibility =
                    if (ConfigSettingsLoader.getConfig().disableWhitespaceTapsInDFPNativeAds) GONE else VISIBLE
        } else {
            advertiserView.setTextOrHide(authorDisplayName)

            if (availableImage != null) {
                mediaView.visibility = VISIBLE
                ImageManager.createRequestBuilder(context).placeholderResource(R.drawable.light_gray_box).withImage(availableImage).intoMediaView(mediaView)
                aspectRatio = availableImage.aspectRatio()
            }

            // Only non-SDK ads show the ad-choices icon; tapping it opens the referred item's
            // ad-choices URL.
            contentItem.adChoicesImage?.let { adChoicesImage ->
                choicesContainer.visibility = VISIBLE
                choicesContainer.addView(adChoicesIcon)
                ImageManager.createRequestBuilder(context).withImage(adChoicesImage).intoImageView(adChoicesIcon)
            }

            contentItem.logoUrl?.let { logoUrl ->
                ImageManager.createRequestBuilder(context).withUrl(logoUrl).intoImageView(publisherLogo)
                publisherLogoContainer.visibility = VISIBLE
            }
        }
    }

    /**
     * Wraps this view in an SDK NativeAdView with 16dp padding and registers the asset views. Call
     * it after bindItem, since it reads the media and logo visibility that bindItem set.
     */
    fun attachToNativeAdView(): NativeAdView {
        // The wrapper draws the background colour now, so this view's own background is removed to
        // avoid drawing it twice.
        setBackgroundResource(0)
        val nativeAdView = NativeAdView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            with(context.resources.getDimensionPixelSize(R.dimen.spacing_16)) {
                setPadding(this, this, this, this)
            }
            setBackgroundColor(context.resolveAttrData(R.attr.backgroundDefault))
            addView(this@NativeAdItemView)

            // Mirrors bindItem: when blank-space taps are on, the background acts as headline;
            // otherwise only the title does.
            if (!ConfigSettingsLoader.getConfig().disableWhitespaceTapsInDFPNativeAds) {
                headlineView = backgroundView
            } else {
                headlineView = titleView
            }

            callToActionView = this@NativeAdItemView.callToActionView
            bodyView = this@NativeAdItemView.excerptView

            // dfpMediaView is registered only when the wrapper is showing, and the icon only when
            // the logo is, which ties registration to what bindItem made visible.
            if (dfpWrapper.visibility == VISIBLE) {
                mediaView = this@NativeAdItemView.dfpMediaView
            }

            advertiserView = this@NativeAdItemView.advertiserView

            if (publisherLogoContainer.visibility == VISIBLE) {
                iconView = this@NativeAdItemView.publisherLogo
            }
        }

        // Stored so a Rivet created afterwards uses the wrapper as its view.
        this.nativeAdView = nativeAdView

        return nativeAdView
    }

    /**
     * shouldResumeVideo starts true, so the first impression autoplays. visibleOnPage is set by
     * the factory from shouldHandleVideoPlayAndPause and gates both pause and resume.
     */
    var shouldResumeVideo = true
    private var visibleOnPage = true

    /**
     * Pauses the SDK video, flagging it for resume only if it was playing, then reports the viewed
     * metric with the timestamp before firing onSessionEnded.
     */
    override fun onImpressionEnded(timestamp: Long) {
        if (visibleOnPage) {
            adItem.dfpMediaContent?.videoController?.pause()
            if (isVideoPlaying) {
                shouldResumeVideo = true
            }
        }

        contentItem.adMetricValues?.viewed?.let {
            AdRuntime.trackViewed(it, timestamp, null, null, false)
        }

        onSessionEnded()
    }

    /**
     * Plays the video if a resume is pending, then always clears the flag so a later impression
     * does not restart a video the user paused.
     */
    override fun trackImpression() {
        if (shouldResumeVideo && visibleOnPage) {
            adItem.dfpMediaContent?.videoController?.play()
        }
        shouldResumeVideo = false
        onSessionBegun()
    }

    /**
     * Passes the change to the impression helper and the external callback and returns the flag
     * unchanged.
     */
    override fun onPageOffsetChange(active: Boolean): Boolean {
        pageOffsetHandler.onPageOffsetChange(active)
        onPageOffsetChanged(active)
        return active
    }

    /**
     * These initializers run after the init block, since Kotlin runs them in source order, so code
     * in init must not read them.
     */
    private val spacing = resources.getDimensionPixelSize(R.dimen.spacing_16)
    var onPageOffsetChanged: (Boolean) -> Unit = {}
    var onSessionBegun: () -> Unit = {}
    var onSessionEnded: () -> Unit = {}

    private val pageOffsetHandler = PageOffsetHelper(this)
    /**
     * Read once per view; bindItem shows the overflow button from it and onLayout reserves its
     * width in the footer only when it is true.
     */
    private val showOverflowButton = AdHelper.isAdReportButtonEnabled()

    /**
     * Stacks the children from the top, pins the footer row to the bottom, places the dismiss
     * button at collapseDistance, then derives the collapse targets from the resulting bounds.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val helper = MarginViewGroup
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        var currentTop = paddingTop
        val left = paddingLeft
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom

        val rtlOrLtrLeft = if (isRtl) right else left

        helper.layoutAtTop(backgroundView, currentTop, left, right, Gravity.CENTER_HORIZONTAL)

        val imageOrVideoView = imageOrVideoView
        val imageOrVideoLayoutParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        // Slug on top: slug at the start and ad-choices at the end of the same row, and the row's
        // height pushes everything below it down.
        if (sponsoredSlugOnTop) {
            val promotedHeight = helper.layoutAtTop(promotedTextView, currentTop, left, right, Gravity.START)
            helper.layoutAtTop(choicesContainer, currentTop, left + promotedTextView.measuredWidth, right, Gravity.END)
            currentTop += promotedHeight
        } else {
            // Otherwise ad-choices overlaps the media, offset by the media's top margin so it
            // lines up with the media's top edge.
            helper.layoutAtTop(choicesContainer, currentTop + imageOrVideoLayoutParams.topMargin, left, right, Gravity.END)
        }

        currentTop += helper.layoutAtTop(imageOrVideoView, currentTop, left, right, Gravity.CENTER_HORIZONTAL)

        // Play and mute sit on the media's bottom edge, mute directly after play.
        helper.layoutAtBottom(playButton, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.START)
        helper.layoutAtBottom(muteButton, imageOrVideoView.bottom, playButton.right, imageOrVideoView.right, Gravity.START)

        currentTop += helper.layoutAtTop(titleView, currentTop, left, right, Gravity.START)
        helper.layoutAtTop(excerptView, currentTop, left, right, Gravity.START)

        // The footer is as tall as its tallest item, ends at the bottom padding, and centers each
        // item vertically: logo and advertiser from the start, overflow and call-to-action from
        // the end.
        if (sponsoredSlugOnTop) {
            val footerHeight = maxOf(
                    helper.getHeightWithMargins(publisherLogoContainer),
                    helper.getHeightWithMargins(advertiserView),
                    helper.getHeightWithMargins(callToActionView),
                    helper.getHeightWithMargins(overflowButton))

            var footerRight = right
            var footerLayoutLeft = rtlOrLtrLeft
            val footerTop = bottom - footerHeight
            val footerBottom = bottom

            helper.layoutAtStart(publisherLogoContainer, footerLayoutLeft, footerTop, footerBottom, Gravity.CENTER_VERTICAL, isRtl)
                .let { footerLayoutLeft += it }
            helper.layoutAtStart(advertiserView, footerLayoutLeft, footerTop, footerBottom, Gravity.CENTER_VERTICAL, isRtl)

            // In right-to-left layout the end side is the left edge, so layoutAtEnd is given left
            // as its anchor.
            if (isRtl) {
                footerRight = left
            }

            helper.layoutAtEnd(overflowButton, footerRight, footerTop, footerBottom, Gravity.CENTER_VERTICAL, isRtl)
            // The call-to-action moves inward by the overflow width only when the overflow is
            // shown; in RTL the negative width moves the anchor rightward.
            if (showOverflowButton) {
                footerRight -= if (isRtl) -(overflowButton.width) else overflowButton.width
            }
            helper.layoutAtEnd(callToActionView, footerRight, footerTop, footerBottom, Gravity.CENTER_VERTICAL, isRtl)
        } else {
            val footerHeight = maxOf(
                    helper.getHeightWithMargins(publisherLogoContainer),
                    helper.getHeightWithMargins(advertiserView) + helper.getHeightWithMargins(promotedTextView),
                    helper.getHeightWithMargins(callToActionView),
                    helper.getHeightWithMargins(overflowButton))

            var footerRight = right
            var footerLayoutLeft = rtlOrLtrLeft
            val footerTop = bottom - footerHeight
            val footerBottom = bottom

            helper.layoutAtStart(publisherLogoContainer, footerLayoutLeft, footerTop, footerBottom, Gravity.CENTER_VERTICAL, isRtl)
                .let { footerLayoutLeft += it }

            // Centers the advertiser and slug as a pair: footer 48, advertiser 16, slug 14 gives
            // (48 − 16 − 14) / 2 = 9, so the advertiser starts 9 below the footer top and the slug
            // ends 9 above its bottom.
            val centeringMargin = (footerHeight -
                    helper.getHeightWithMargins(advertiserView) -
                    helper.getHeightWithMargins(promotedTextView)) / 2
            helper.layoutAtStart(advertiserView, footerLayoutLeft, footerTop + centeringMargin, footerBottom, Gravity.TOP, isRtl)
            helper.layoutAtStart(promotedTextView, footerLayoutLeft, footerTop, footerBottom - centeringMargin, Gravity.BOTTOM, isRtl)

            if (isRtl) {
                footerRight = left
            }

            helper.layoutAtEnd(overflowButton, footerRight, footerTop, footerBottom, Gravity.CENTER_VERTICAL, isRtl)
            if (showOverflowButton) {
                footerRight -= if (isRtl) -(overflowButton.width) else overflowButton.width
            }
            helper.layoutAtEnd(callToActionView, footerRight, footerTop, footerBottom, Gravity.CENTER_VERTICAL, isRtl)
        }

        // The dismiss button is centred in a row at collapseDistance whose height is the taller of
        // the slug and the button; its gravity is RIGHT regardless of direction.
        val slugRowHeight = Math.max(promotedTextView.height, dismissButton.height)
        currentTop = collapseDistance + (slugRowHeight - dismissButton.height) / 2
        helper.layoutAtTop(dismissButton, currentTop, left, right, Gravity.RIGHT)

        // The collapse targets below are computed from the bounds just laid out, so
        // updateSlideLayout must not be called meaningfully before the first layout.
        imageOffset = (collapseDistance - dfpWrapper.top).toFloat()
        ctaOffset = (b - t - callToActionView.bottom).toFloat()
        // Room beside the half-width collapsed media: width 1080, wrapper 1000 and spacing 48
        // leave 1080 − 500 − 48 = 532, so a 600-wide call-to-action scales to 532 / 600 ≈ 0.89;
        // wider room keeps scale 1.
        ctaScale = (r - l - dfpWrapper.width * 0.5F - spacing).let {
            when {
                it < callToActionView.width -> it / callToActionView.width
                else -> 1F
            }
        }
        overflowOffset = (b - t - overflowButton.bottom).toFloat()
        overflowScale = (r - l - dfpWrapper.width * 0.5F - spacing).let {
            when {
                it < overflowButton.width -> it / overflowButton.width
                else -> 1F
            }
        }
        // Moves the slug so its right edge ends one spacing before the dismiss button and its
        // center lines up with the dismiss row.
        promotedOffsetX = (dismissButton.left - spacing - promotedTextView.right).toFloat()
        promotedOffsetY = (collapseDistance + (slugRowHeight - promotedTextView.height) / 2 - promotedTextView.top).toFloat()
        promotedScale = (dismissButton.left - spacing - dfpWrapper.width * 0.5F - spacing).let {
            when {
                it < promotedTextView.width -> it / promotedTextView.width
                else -> 1F
            }
        }

        // The wrapper's top moves by imageOffset, and subtracting half its height accounts for the
        // wrapper's bottom edge rising as it shrinks toward half size.
        playButtonOffset = imageOffset - dfpWrapper.height * 0.5F
    }

    @Suppress("NAME_SHADOWING")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A non-null maxHeight replaces the parent's height spec with AT_MOST maxHeight.
        val heightMeasureSpec = maxHeight?.let { View.MeasureSpec.makeMeasureSpec(it, View.MeasureSpec.AT_MOST) } ?: heightMeasureSpec
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val innerWidth = widthSize - paddingLeft - paddingRight
        val innerHeight = heightSize - paddingTop - paddingBottom

        // Fixed-size pieces are measured first; the title is measured with no height used yet and
        // its height seeds usedHeight.
        measureChildWithZeroMargins(choicesContainer, widthMeasureSpec, heightMeasureSpec)
        measureChildWithMargins(muteButton, widthMeasureSpec, widthMeasureSpec, heightMeasureSpec, 0)
        measureChildWithMargins(playButton, widthMeasureSpec, widthMeasureSpec, heightMeasureSpec, 0)
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0)

        val helper = MarginViewGroup
        var usedHeight = helper.getHeightWithMargins(titleView)
        var footerHeight: Int

        measureChildWithMargins(publisherLogoContainer, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
        measureChildWithMargins(callToActionView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
        measureChildWithMargins(overflowButton, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)

        // With the slug on top, the slug row counts toward usedHeight and the footer holds only
        // logo, advertiser, call-to-action and overflow.
        if (sponsoredSlugOnTop) {
            measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
            usedHeight += helper.getHeightWithMargins(promotedTextView)

            // Despite its name, this is the width taken by logo, call-to-action and overflow,
            // passed as used width so the advertiser and slug only get what remains of the row.
            val titleWidth = helper.getWidthWithMargins(publisherLogoContainer)
                .plus(helper.getWidthWithMargins(callToActionView))
                .plus(helper.getWidthWithMargins(overflowButton))

            measureChildWithMargins(advertiserView, widthMeasureSpec, titleWidth, heightMeasureSpec, usedHeight)

            footerHeight = maxOf(
                    helper.getHeightWithMargins(publisherLogoContainer),
                    helper.getHeightWithMargins(advertiserView),
                    helper.getHeightWithMargins(callToActionView),
                    helper.getHeightWithMargins(overflowButton))
        } else {
            val titleWidth = helper.getWidthWithMargins(publisherLogoContainer)
                .plus(helper.getWidthWithMargins(callToActionView))
                .plus(helper.getWidthWithMargins(overflowButton))

            measureChildWithMargins(advertiserView, widthMeasureSpec, titleWidth, heightMeasureSpec, usedHeight)
            measureChildWithMargins(promotedTextView, widthMeasureSpec, titleWidth, heightMeasureSpec, usedHeight)

            footerHeight = maxOf(
                    helper.getHeightWithMargins(publisherLogoContainer),
                    helper.getHeightWithMargins(advertiserView) +
                            helper.getHeightWithMargins(promotedTextView),
                    helper.getHeightWithMargins(callToActionView),
                    helper.getHeightWithMargins(overflowButton))
        }

        usedHeight += footerHeight

        // Height comes from the inner width and aspect ratio, rounded: 1000 at 1.91 gives 523.56 →
        // 524. A bounded spec caps it at the space left after title, slug and footer.
        var dfpHeight = (innerWidth / imageOrVideoAspectRatio).roundToInt()
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            val dfpLayoutParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
            val availableHeight = innerHeight - usedHeight - dfpLayoutParams.topMargin - dfpLayoutParams.bottomMargin
            dfpHeight = Math.min(availableHeight, dfpHeight)
        }

        imageOrVideoView.measure(
                View.MeasureSpec.makeMeasureSpec(innerWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dfpHeight, View.MeasureSpec.EXACTLY))

        usedHeight += helper.getHeightWithMargins(imageOrVideoView)

        // measure excerpt view
        when {
            // Unbounded height lets the excerpt take its natural height; otherwise it gets as many
            // whole lines as fit in the remaining space.
            View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED -> {
                measureChildWithZeroMargins(excerptView, widthMeasureSpec, heightMeasureSpec)
                usedHeight += helper.getHeightWithMargins(excerptView)
            }
            else -> {
                val excerptLayoutParams = excerptView.layoutParams as ViewGroup.MarginLayoutParams
                val excerptHeight = innerHeight - usedHeight - excerptLayoutParams.topMargin - excerptLayoutParams.bottomMargin
                // Integer division: 130 pixels left with a 40-pixel line height gives 3 lines;
                // under one line the excerpt becomes GONE.
                val maxLines = excerptHeight / excerptView.lineHeight
                if (maxLines < 1) {
                    excerptView.visibility = GONE
                } else {
                    excerptView.maxLines = maxLines
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                    usedHeight += helper.getHeightWithMargins(excerptView)
                }
            }
        }

        measureChildWithZeroMargins(dismissButton, widthMeasureSpec, heightMeasureSpec)

        // resolveSize respects the spec, so under AT_MOST maxHeight the result never exceeds the
        // cap even if the content is taller.
        val height = View.resolveSize(usedHeight + paddingTop + paddingBottom, heightMeasureSpec)

        // The collapse stops where half the wrapper's height remains above the bottom: height 900
        // with a 524-high wrapper gives 900 − 262 = 638.
        collapseDistance = height - (dfpWrapper.measuredHeight * 0.5F).toInt()

        // Top-left pivot for the wrapper keeps its corner fixed while it scales; call-to-action
        // and overflow scale toward their bottom-right corners, and the slug toward its right
        // edge's middle. These use width and height from the last layout pass.
        dfpWrapper.pivotX = 0F
        dfpWrapper.pivotY = 0F
        callToActionView.pivotX = callToActionView.width.toFloat()
        callToActionView.pivotY = callToActionView.height.toFloat()
        overflowButton.pivotX = overflowButton.width.toFloat()
        overflowButton.pivotY = overflowButton.height.toFloat()

        promotedTextView.pivotX = promotedTextView.width.toFloat()
        promotedTextView.pivotY = promotedTextView.height / 2F

        // The background is measured to the final height so it covers the whole card and catches
        // taps anywhere on it.
        measureChildWithZeroMargins(backgroundView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))

        setMeasuredDimension(widthSize, height)
    }

    /**
     * The usual way to build the view: full width, wrapped height, optional layout, slug
     * placement, video handling and height cap.
     */
    companion object FACTORY {
        fun create(context: Context, @LayoutRes layoutResId: Int = R.layout.constructed_native_ad_item,
                   sponsoredSlugOnTop: Boolean = false, shouldHandleVideoPlayAndPause: Boolean = false, maxHeight: Int? = null): NativeAdItemView {
            return NativeAdItemView(context, layoutResId, sponsoredSlugOnTop, maxHeight)
                    .apply {
                        layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)

                        // Enables the pause and resume logic in the impression callbacks; when
                        // false, those callbacks never touch the video controller.
                        visibleOnPage = shouldHandleVideoPlayAndPause
                    }
        }
    }
}
