/*
 * Ad item wrapping an AdHolder with view type 8.
 */
package app.briefing.items

import flipboard.service.AdRuntime

class LargeAdItem(
        adHolder: AdRuntime.AdHolder
) : AdItem(adHolder, 8)
