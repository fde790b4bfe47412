/*
 * Binds an ad to a native ad item view and runs its verification session. The holder's root view
 * is the optional NativeAdView wrapper when one is given, otherwise the item view itself. bindAd
 * attaches any DFP unified native ad to the wrapper, binds the item, sets click handling only for
 * ads that are neither DFP unified native nor custom-template ads, and installs session callbacks.
 * Those callbacks read verificationSession when they fire, so the tracker assigned at the end of
 * bindAd is the one they use. A session begin starts the tracker and reports impression URLs, and
 * a session end stops the tracker and clears it.
 */
package app.briefing.items

import ads.findActivity
import app.verification.VerificationTracker
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdRuntime

/**
 * View holder that binds an ad to a native ad item view.
 */
class NativeAdViewHolder(
        val constructedNativeAdItemView: NativeAdItemView,
        private val dfpUnifiedNativeAdView: NativeAdView? = null
) : ListViewHolder(dfpUnifiedNativeAdView ?: constructedNativeAdItemView) {

    /**
     * Created per bind. It is null when the sub type is excluded, when there are no verification
     * scripts, or when the impression was already logged, and it is cleared at session end.
     */
    private var verificationSession: VerificationTracker? = null

    fun bindAd(ad: Ad, adManager: AdManager) {
        // If the item or its refersTo is missing, nothing is rebound, so listeners and the session
        // from an earlier bind remain.
        val item = ad.item ?: return
        val flintAd = item.refersTo ?: return

        val dfpUnifiedNativeAd = item.dfpUnifiedNativeAd
        if (dfpUnifiedNativeAd != null) {
            // The DFP ad is attached only when the holder was built with a wrapper view.
            dfpUnifiedNativeAdView?.setNativeAd(dfpUnifiedNativeAd)
        }

        constructedNativeAdItemView.bindItem(item, BriefingManager.section)

        // The click listener is cleared in the other branch, so a recycled holder does not keep
        // the previous ad's handler. A click opens sourceURL only when it is present, but click
        // tracking always runs.
        if  (item.dfpUnifiedNativeAd == null && !flintAd.isDfpCustomTemplateAd) {
            constructedNativeAdItemView.setOnClickListener {
                flintAd.sourceURL?.let { AdRuntime.openUrl(constructedNativeAdItemView.findActivity(), null, flintAd.flintAd, it) }
                AdRuntime.trackClick(flintAd.clickTrackingUrls, flintAd.flintAd)
            }
        } else {
            constructedNativeAdItemView.setOnClickListener(null)
        }
        // Impressions are reported only when refersTo has a flintAd. The tracker's session begins
        // before that report, and the tracker is passed along with it.
        constructedNativeAdItemView.onSessionBegun = {
            flintAd.flintAd?.let {
                verificationSession?.onSessionBegin()
                adManager.reportTrackingUrls(it, it.impression_tracking_urls, AdRuntime.ImpressionEvent.IMPRESSION, verificationSession, constructedNativeAdItemView)
            }
        }
        // Clearing the tracker means a later session begin without a rebind reports impressions
        // with no tracker.
        constructedNativeAdItemView.onSessionEnded = {
            verificationSession?.onSessionEnd()
            verificationSession = null
        }

        // The facebook and native_adx sub types never get a tracker. Any other ad gets one only
        // when vendor scripts exist and the impression is not yet logged; the scripts are read
        // from item.flintAd, while the logged flag is read from refersTo's flintAd.
        verificationSession = if (item.flintAd?.sub_type == "facebook"
                || item.flintAd?.sub_type == "native_adx") {
            null
        } else {
            val vendorVerificationScripts = item.flintAd?.vendor_verification_scripts
            val impressionLogged = flintAd.flintAd?.impressionLogged ?: false
            if (vendorVerificationScripts != null && !impressionLogged) {
                VerificationTracker.VerificationTrackerFactory.create(constructedNativeAdItemView, constructedNativeAdItemView.context, vendorVerificationScripts)
            } else {
                null
            }
        }
    }
}
