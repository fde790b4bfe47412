package adtargeting

import flipboard.gui.MraidAdView
import flipboard.service.AdRuntime

/** Frees what the views of an ad hold once it leaves the feed: its web view and its Google ads. */
object AdViewReleaser {
    @JvmStatic
    fun release(adHolder: AdRuntime.AdHolder) {
        (adHolder.mraidAdView as? MraidAdView)?.stopMraid()
        adHolder.ad.item?.let { item ->
            item.dfpUnifiedNativeAd?.destroy()
            item.dfpNativeCustomTemplateAd?.destroy()
        }
    }
}
