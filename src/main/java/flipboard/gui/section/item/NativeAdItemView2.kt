/*
 * Wraps a native ad card and, for unified native ads, a Google NativeAdView that contains the
 * card. adView is whichever is outermost, and getView returns it. bind stores the ad item, binds
 * the card and sets up click handling. It also starts verification sessions as the page gains and
 * loses focus, tracks an impression when the card's session begins, and starts open measurement
 * for custom format ads. The visible flag holds the last focus state so sessions start and end
 * only on changes.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import ads.CrashReporter
import ads.findActivity
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.AdRuntime
import flipboard.service.Section
import app.verification.VerificationTracker

/**
 *  A wrapper around native ad cards and Google's native ads (unified and custom format).
 */
class NativeAdItemView2(private val context: Context, isDfpUnifiedNativeAd: Boolean) : FeedItemView {
    /**
     * Both sides and the top use item_space; the bottom uses the overflow spacing.
     */
    private val padding = context.resources.getDimensionPixelSize(R.dimen.item_space)
    private val overflowPadding = context.resources.getDimensionPixelSize(R.dimen.item_space_overflow)

    private lateinit var adItem: FeedItem
    private val adView: ViewGroup
    private val cardView: NativeAdItemView
    /**
     * Null unless the view was built for a unified native ad.
     */
    private val nativeAdView: NativeAdView?
    private var visible = false
    /**
     * Created by initVerification; it stays null when the ad has no flintAd or no vendor scripts,
     * and then focus changes only update visible.
     */
    private var verificationTracker: VerificationTracker? = null

    init {
        cardView = NativeAdItemView.create(context)
        cardView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // When wrapped, the NativeAdView carries this padding instead, so it is not applied twice.
        if (!isDfpUnifiedNativeAd) {
            cardView.setPadding(padding, padding, padding, overflowPadding)
        }

        nativeAdView = if (isDfpUnifiedNativeAd) {
            cardView.attachToNativeAdView().apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setPadding(padding, padding, padding, overflowPadding)
                // Hidden until onSessionBegun reveals it.
                visibility = View.GONE
            }
        } else {
            null
        }
        adView = nativeAdView ?: cardView
    }

    /**
     * The URL opens only if sourceURL is set, but the click is tracked either way.
     */
    private fun onAdClick(section: Section?, contentItem: FeedItem, view: View?) {
        contentItem.sourceURL?.let { AdRuntime.openUrl(cardView.findActivity(), section, contentItem.flintAd, it) }
        AdRuntime.trackClick(contentItem.clickTrackingUrls, contentItem.flintAd)
    }

    /**
     * Replaces any earlier tracker; an early return leaves the old one in place.
     */
    private fun initVerification() {
        val ad = adItem.flintAd ?: return
        val vendorVerificationScripts = ad.vendor_verification_scripts ?: return
        verificationTracker = VerificationTracker.VerificationTrackerFactory.create(cardView, context, vendorVerificationScripts)
    }

    override fun canSwipe(offset: Int) = false

    override fun bind(hostSection: Section?, section: Section, feedItem: FeedItem) {
        feedItem ?: return

        adItem = feedItem

        // the item the ad refers to; nothing to bind without it
        val contentItem: FeedItem = adItem.refersTo ?: return

        val dfpUnifiedNativeAd = adItem.dfpUnifiedNativeAd
        // setNativeAd runs only when both the wrapper exists and the item carries a unified ad.
        if (dfpUnifiedNativeAd != null) {
            nativeAdView?.also {
                it.setNativeAd(dfpUnifiedNativeAd)
            }
        }
        cardView.bindItem(adItem, section)

        // The listener is cleared explicitly, so a rebound view never keeps the previous ad's
        // click handler.
        if (nativeAdView != null || contentItem.isDfpCustomTemplateAd) {
            cardView.setOnClickListener(null)
        } else {
            cardView.setOnClickListener {
                onAdClick(section, contentItem, it)
            }
        }

        // Only changes in focus act: false to true begins a session and logs an impression, true
        // to false ends it and builds a fresh tracker for the next appearance, and repeated values
        // do nothing.
        cardView.onPageOffsetChanged = { pageInFocus ->
            verificationTracker?.apply {
                if (!visible && pageInFocus) {
                    onSessionBegin()
                    onImpressionLogged()
                } else if (visible && !pageInFocus) {
                    onSessionEnd()
                    initVerification()
                }
            }
            visible = pageInFocus
        }
        cardView.onSessionBegun = {
            // Reveal the unified native ad view when the item displays
            nativeAdView?.setVisibility(View.VISIBLE)

            val ad = adItem.flintAd
            if (ad != null && adItem.dfpNativeCustomTemplateAd != null) {
                AdRuntime.trackImpression(ad.getImpressionValue(), AdRuntime.ImpressionEvent.IMPRESSION, ad.impression_tracking_urls, ad, cardView)
            }
        }

        // Verification is skipped for the facebook and native_adx sub types; a null flintAd passes
        // both checks, but initVerification then returns early.
        if (adItem.flintAd?.sub_type != "facebook") {
            if (adItem.flintAd?.sub_type != "native_adx") {
                initVerification()
            }
        }
        val customFormatId = adItem.dfpNativeCustomTemplateAd?.customFormatId

        customFormatId?.let {
            // Open measurement starts for every custom format id except this one. gamOmStarted is
            // set before start, so it stays true even if start throws.
            if (customFormatId != "11863818") {
                try {
                    adItem.flintAd?.gamOmStarted = true
                    adItem.dfpNativeCustomTemplateAd?.displayOpenMeasurement?.apply {

                        setView(adView)

                        start()
                    }
                } catch (e: Exception) {
                    // The report lists each asset as "name : text" joined by "-", followed by the
                    // format id, for example "headline : Hi-body : Yo - 123".
                    adItem.dfpNativeCustomTemplateAd?.also { customFormatAd ->
                        val assetNames = customFormatAd.availableAssetNames?.joinToString(separator = "-") { name ->
                            "$name : ${customFormatAd.getText(name)}"
                        }
                        CrashReporter.reportNonFatal(e, "$assetNames - ${customFormatAd.customFormatId}")
                    }
                }
            }
        }
    }

    override fun isAd() = true

    override fun getItem(): FeedItem = adItem

    /**
     * This is the NativeAdView wrapper for unified ads and the bare card otherwise.
     */
    override fun getView(): ViewGroup = adView
}
