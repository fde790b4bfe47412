/*
 * Feed row for an MRAID ad. The ad item's isMraidFullBleed flag picks the full-page or regular
 * view type and is also passed on as the row's full-bleed flag.
 */
package app.feed

import flipboard.service.AdRuntime

class MraidAdItem(adHolder: AdRuntime.AdHolder) : AdPackageItem<AdRuntime.AdHolder>(typeFor(adHolder), adHolder, isFullBleed(adHolder)) {
    companion object {
        fun typeFor(adHolder: AdRuntime.AdHolder): CardType.Type.ItemViewType {
            return if (isFullBleed(adHolder)) CardType.Type.ItemViewType.AD_MRAID_FULL_PAGE else CardType.Type.ItemViewType.AD_MRAID
        }

        fun isFullBleed(adHolder: AdRuntime.AdHolder): Boolean {
            return adHolder.ad.item.isMraidFullBleed
        }
    }
}
