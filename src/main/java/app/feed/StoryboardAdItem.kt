/*
 * Feed row for a storyboard native ad, exposing the referred item, or else the ad item, and the
 * section tile image.
 */
package app.feed

import flipboard.service.AdRuntime

internal class StoryboardAdItem(adHolder: AdRuntime.AdHolder) :
        AdPackageItem<AdRuntime.AdHolder>(CardType.Type.ItemViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, adHolder) {
    val feedItem = adHolder.ad.item.refersTo ?: adHolder.ad.item
    val image = adHolder.ad.item.section?.tileImage
}
