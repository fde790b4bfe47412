/*
 * Feed row for a constructed native DFP ad, wrapping its ad holder.
 */
package app.feed

import flipboard.service.AdRuntime

internal class DfpAdItem(adHolder: AdRuntime.AdHolder) : AdPackageItem<AdRuntime.AdHolder>(CardType.Type.ItemViewType.AD_CONSTRUCTED_NATIVE_DFP, adHolder)
