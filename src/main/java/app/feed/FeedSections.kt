/*
 * Extension helpers over package items: counting the feed items each package holds, walking those
 * items from an index, resolving a display size, and flattening packages into FeedItems.
 * countItems, forEachItemAt and collectFeedItems each recognise a different set of package types,
 * so a type handled by one may count as zero, or be skipped, in another.
 */
package app.feed

import com.flipboard.data.models.ValidImage

import ads.FullBleedChecker

import flipboard.model.FeedItem
import flipboard.model.toValidItem

import items.ValidItem

fun ValidItem<FeedItem>.resolveSize(image: ValidImage, size: ValidItem.Size, parentWidth: Int, parentHeight: Int) =
    resolveSizeForItem(image, size, parentWidth, parentHeight)

/**
 * Sums countItems over the collection; a provider holding 3 items plus one ItemInfo gives 4.
 */
fun Collection<PackageItem>.totalCount() = sumBy { it.countItems() }

fun PackageItem.countItems() = when (this) {
    is FeedItemsProvider -> items.size
    is ItemInfo<*> -> 1
    else -> 0
}

/**
 * The index only skips items of a FeedItemsProvider. Single-item types call block regardless of
 * index, and a StoryboardAdItem calls it only when toValidItem returns non-null.
 */
fun PackageItem.forEachItemAt(index: Int, block: (ValidItem<FeedItem>) -> Unit) {
    when (this) {
        is FeedItemsProvider -> items.drop(index).forEach(block)
        is ItemInfo<*> -> block(validItem)
        is StoryboardAdItem -> feedItem.toValidItem()?.let(block)
        else -> {
        }
    }
}

/**
    An undefined size becomes full page for a full-bleed image,
    otherwise the default size.
 */
private fun ValidItem<FeedItem>.resolveSizeForItem(image: ValidImage, size: ValidItem.Size, parentWidth: Int, parentHeight: Int) = when {
    size != ValidItem.Size.Undefined -> size
    FullBleedChecker.isFullBleedImage(this, image, parentWidth, parentHeight) -> ValidItem.Size.FullPage
    else -> CardType.DefaultSize.size()
}

/**
 * Unrecognised types map to null and are dropped; the remaining lists are concatenated in
 * collection order.
 */
fun Collection<PackageItem>.collectFeedItems() = mapNotNull { packageItem: PackageItem ->
    when (packageItem) {
        is FeedItemsProvider -> packageItem.items.map { it.feedItem }
        is ItemInfo<*> -> listOf(packageItem.validItem.feedItem)
        is CoverPackageItem -> listOf(packageItem.coverItem.feedItem)
        is ItemsPackage -> packageItem.items.map { it.feedItem }
        else -> null
    }
}.flatten()
