/*
 * Ad item wrapping an AdHolder with view type 6.
 */
package app.briefing.items

import flipboard.service.AdRuntime

class SmallAdItem(
        adHolder: AdRuntime.AdHolder
) : AdItem(adHolder, 6)
