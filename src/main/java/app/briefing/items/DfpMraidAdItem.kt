package app.briefing.items

import flipboard.service.AdRuntime

/**
 * An Ad Manager banner (MRAID AdX) ad row, view type 12.
 */
class DfpMraidAdItem(
        adHolder: AdRuntime.AdHolder
) : AdItem(adHolder, 12)
