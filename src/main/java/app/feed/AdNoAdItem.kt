/*
 * Feed item for the AD_NO_AD view type that wraps an ad holder and disables both dividers.
 */
package app.feed

import flipboard.service.AdRuntime

class AdNoAdItem(adHolder: AdRuntime.AdHolder) :
    AdItem<AdRuntime.AdHolder>(
        CardType.Type.ItemViewType.AD_NO_AD,
        adHolder,
        allowShowTopDivider = false,
        allowShowBottomDivider = false
    )
