/*
 * Hosts an ad's prebuilt view inside a plain FrameLayout row. createAdContainer builds the
 * container, sized by whether the ad is full page. bind moves the ad view into that container and
 * gives it the ad manager when it is an MRAID view.
 */
package app.feed

import android.view.ViewGroup
import android.widget.FrameLayout
import app.util2.resolveAttrData
import flipboard.core.R
import flipboard.gui.MraidAdView
import flipboard.service.AdManager
import flipboard.service.Section

/**
 * Wrapper for managed ads that need a separate View container.
 */
internal class AdContainerViewHolder(private val container: ViewGroup, private val adManager: AdManager) :
        FeedItemViewHolder(container) {
    override fun bind(packageItem: PackageItem, section: Section) {
        val adView = (packageItem as MraidAdItem).adHolder.view
        if (adView is MraidAdView) {
            adView.adManager = adManager
        }
        // A View can have only one parent, and addView throws if the ad view is still attached
        // elsewhere, such as a previously bound container, so it is detached first.
        val parent = adView.parent
        (parent as? ViewGroup)?.removeView(adView)

        // Clears whatever ad this recycled container showed before.
        container.removeAllViews()
        container.addView(adView)
    }

    companion object {
        fun createAdContainer(parent: ViewGroup, adManager: AdManager, isFullPageAd: Boolean = false): AdContainerViewHolder {
            val context = parent.context
            val container = FrameLayout(context)
            // Width always fills the parent. Height fills it only for full-page ads and otherwise
            // wraps the ad.
            container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (isFullPageAd) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
            container.setBackgroundColor(resolveAttrData(context, R.attr.backgroundDefault))
            return AdContainerViewHolder(container, adManager)
        }
    }
}
