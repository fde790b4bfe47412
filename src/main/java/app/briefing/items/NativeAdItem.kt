package app.briefing.items

import flipboard.service.AdRuntime

/**
 * A native ad row: view type 14 for an Ad Manager unified native ad, 15 for the others.
 */
class NativeAdItem(
        adHolder: AdRuntime.AdHolder,
        itemViewType: Int
) : AdItem(adHolder, itemViewType)
