/*
 * Binds native ad items into a feed card. The Factory builds a NativeAdItemView. For DFP ads it
 * wraps that view in a NativeAdView, which then becomes the holder's root; otherwise the
 * constructed view is the root. bind takes the ad out of the item's AdRuntime.AdHolder, hands any
 * DFP native ad to the wrapper, binds the ad into the constructed view and attaches
 * AdEventListener callbacks to it.
 */
package app.feed

import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.core.R
import flipboard.service.AdRuntime
import flipboard.gui.section.item.NativeAdItemView
import flipboard.service.Section

/**
 * [FeedItemViewHolder] for native ad items.
 */
class NativeAdItemViewHolder private constructor(
    private val constructedNativeAdItemView: NativeAdItemView,
    private val dfpUnifiedNativeAdView: NativeAdView?,
    private val adEventHandler: SectionFeedView.AdEventListener
) : FeedItemViewHolder(dfpUnifiedNativeAdView ?: constructedNativeAdItemView) {

    override fun bind(packageItem: PackageItem, section: Section) {
        packageItem as AdItem<*>
        // The cast assumes that adHolder is an AdRuntime.AdHolder; any other holder throws
        // ClassCastException.
        val item = (packageItem.adHolder as AdRuntime.AdHolder).ad
        val ad = item.item
        val refersTo = ad.refersTo
        // Returning here leaves the view as the previous bind left it, including any listeners set
        // at that time.
        if (refersTo == null) {
            // Nothing to show.
            return
        }

        val dfpAd = ad.dfpUnifiedNativeAd
        // The DFP ad is handed over only when the ad carries one and the holder was also built
        // with a NativeAdView.
        if (dfpAd != null) {
            dfpUnifiedNativeAdView?.setNativeAd(dfpAd)
        }
        val adItemView = constructedNativeAdItemView
        adEventHandler.onAdClicked(item, itemView)
        adItemView.bindItem(ad, section)
        if (dfpUnifiedNativeAdView == null && !refersTo.isDfpCustomTemplateAd) {
            adItemView.setOnClickListener { _ ->
                adEventHandler.onAdShown(item)
            }
        }

        adItemView.onSessionBegun = {
            adEventHandler.onAdFailed(item)
        }
        adItemView.onSessionEnded = {
            adEventHandler.onAdDismissed(item)
        }
    }

    companion object Factory {

        /**
         * Creates the view holder. For DFP ads the holder's view is the [NativeAdView] obtained from the item view.
         */
        fun create(parent: ViewGroup, adEventHandler: SectionFeedView.AdEventListener, isDfp: Boolean, maxHeight: Int?): NativeAdItemViewHolder {

            val resources = parent.context.resources
            val tinyMargin = resources.getDimensionPixelSize(R.dimen.spacing_16)
            val smallMargin = resources.getDimensionPixelSize(R.dimen.spacing_12)

            val adItemView = NativeAdItemView.FACTORY.create(
                parent.context,
                layoutResId = R.layout.constructed_native_ad_item_ngl,
                maxHeight = maxHeight
            )

            // Padding goes on whichever view is the outermost, so it is applied exactly once. That
            // is the constructed view without DFP and the NativeAdView with DFP. The sides and
            // bottom get tinyMargin, and the top gets smallMargin.
            if (!isDfp) {
                adItemView.setPadding(tinyMargin, smallMargin, tinyMargin, tinyMargin)
            }
            val nativeAdView = if (isDfp) {
                val view = adItemView.attachToNativeAdView()
                view.setPadding(tinyMargin, smallMargin, tinyMargin, tinyMargin)
                view
            } else {
                null
            }
            return NativeAdItemViewHolder(adItemView, nativeAdView, adEventHandler)
        }
    }
}
