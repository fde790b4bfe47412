/*
 * Turns search results, section lookup items, RSS feed responses and sections into FeedSource
 * values. Each source type comes from SourceType.parse, which reads a type string and the id. Most
 * mappers collapse whitespace in the title, but the RSS mapper keeps the title as it is.
 */
package com.flipboard.customFeed

import ads.collapseWhitespace
import com.flipboard.networking.flap.data.SearchItemResult
import flipboard.service.Section
import board.SectionLookupItem
import com.flipboard.networking.flap.response.RssFeedResponse
import flipboard.model.FeedItem

fun SearchItemResult.searchItemToFeedSource(): FeedSource {
  // Only profile, magazine, rss and feed results get a display handle, and magazines use their
  // magazine handle; every other type gets null.
  val metricsDisplay = when (type) {
    "profile" -> handle
    "magazine" -> magazineHandle
    "rss" -> handle
    "feed" -> handle
    else -> null
  }
  // A missing id or title falls back to a fixed placeholder string instead of failing, but the
  // type is parsed from the raw id, which may be null.
  return FeedSource(
    remoteId = remoteId ?: "Bad RemoteID",
    title = title?.collapseWhitespace() ?: "Bad Title",
    imageUrl = imageUrl,
    sourceType = SourceType.parse(type, remoteId),
    author = author,
    metricsDisplay = metricsDisplay
  )
}

fun SectionLookupItem.fromTopic(initiallySelected: Boolean = true): FeedSource {
  val sourceType = SourceType.parse(feedType, id)
  // Domain titles lose a leading "S:" before whitespace is collapsed, so "S:example.com" becomes
  // "example.com".
  val title = if (sourceType == SourceType.Domain) {
    title.removePrefix("S:")
  } else {
    title
  }.collapseWhitespace()

  return FeedSource(
    remoteId = id,
    title = title,
    imageUrl = imageUrl,
    sourceType = sourceType,
    selected = initiallySelected
  )
}

fun RssFeedResponse.fromRssFeed(): FeedSource {
  return FeedSource(
    remoteId = remoteid.orEmpty(),
    title = title.orEmpty(),
    imageUrl = image?.largestAvailableUrl,
    sourceType = SourceType.RssFeed
  )
}

fun Section.fromSection(): FeedSource? {
  val remoteId = this.remoteId
  // A section without a title maps to null.
  val title = title?.collapseWhitespace() ?: return null
  // The image falls back in order: the first loaded item's image, then the section's own image,
  // then its table-of-contents image.
  val imageUrl =
    feedItem()?.availableImage?.largestAvailableUrl ?: imageUrl ?: defaultImageUrl()

  val sourceType = SourceType.parse(feedType, remoteId)
  // Unknown types are dropped, so callers must handle a null result as well as the missing-title
  // case.
  if (sourceType == SourceType.Unknown) {
    // We don't know this source, don't include it.
    return null
  } else {
    return FeedSource(
      remoteId = remoteId,
      title = title,
      imageUrl = imageUrl,
      sourceType = sourceType
    )
  }
}

/** The section's first loaded item, whose image stands for the section. */
private fun Section.feedItem(): FeedItem? = items.firstOrNull()

/** The image of the section's table of contents entry. */
private fun Section.defaultImageUrl(): String? = tocSection.image?.largestAvailableUrl
