/*
 * Wraps an ad holder as a VAST ad item for package lists.
 */
package app.feed

import flipboard.service.AdRuntime

class PackageAdViewHolder(adHolder: AdRuntime.AdHolder) : AdItem<AdRuntime.AdHolder>(CardType.Type.ItemViewType.AD_VAST, adHolder)
