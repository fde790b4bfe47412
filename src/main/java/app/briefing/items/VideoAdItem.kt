package app.briefing.items

import flipboard.service.AdRuntime

/**
 * A video ad row (VAST or Ad Manager video) played in the feed, view type 16.
 */
class ItemViewTypes(
        adHolder: AdRuntime.AdHolder
) : AdItem(adHolder, 16)
