/*
 * Wraps an ad holder as a briefing item, passing the fixed value 18.
 */
package app.briefing.items

import flipboard.service.AdRuntime

class AdBriefingItem(adHolder: AdRuntime.AdHolder) : AdItem(
    adHolder,
    18,
)
