/*
 * Base for briefing list entries that carry an ad holder and a view type.
 */
package app.briefing.items

import flipboard.service.AdRuntime

sealed class AdItem(val adHolder: AdRuntime.AdHolder, itemViewType: Int) :
    BriefingItem(itemViewType)
