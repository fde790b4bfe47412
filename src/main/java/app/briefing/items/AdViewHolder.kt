/*
 * List row holder that binds an ad into a video ad view, using the briefing section held by
 * BriefingManager.
 */
package app.briefing.items

import flipboard.gui.PersistentVideoAdView
import flipboard.model.Ad
import flipboard.service.AdManager

internal class AdViewHolder(
    private val adView: PersistentVideoAdView,
) : ListViewHolder(adView) {
    fun bind(adManager: AdManager, ad: Ad) {
        adView.bind(adManager, BriefingManager.section, ad, false)
    }
}
