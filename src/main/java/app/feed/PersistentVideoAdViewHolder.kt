/*
 * Hosts a persistent video ad view as the holder's root and, on bind, hands it the ad manager, the
 * section given to bind and the ad from the package item. create builds that view from the
 * persistent_video_ad_ngl layout.
 */
package app.feed

import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.PersistentVideoAdView
import flipboard.service.AdManager
import flipboard.service.Section

class PersistentVideoAdViewHolder(
    private val persistentVideoAdView: PersistentVideoAdView, // Root view of this view holder
    private val adManager: AdManager, private val section: Section
) : FeedItemViewHolder(persistentVideoAdView) {
    override fun bind(packageItem: PackageItem, section: Section) {
        val ad = (packageItem as PackageAdViewHolder).adHolder.ad
        // The bind parameter section shadows the constructor property, so the section passed to
        // bind is used; a null ad throws here.
        persistentVideoAdView.fromInlineFeed(adManager, section, ad!!)
    }

    companion object Factory {
        fun create(parent: ViewGroup, adManager: AdManager, section: Section): PersistentVideoAdViewHolder {
            val context = parent.context
            val persistentVideoAdView = PersistentVideoAdView(context, R.layout.persistent_video_ad_ngl)
            return PersistentVideoAdViewHolder(persistentVideoAdView, adManager, section)
        }
    }
}
