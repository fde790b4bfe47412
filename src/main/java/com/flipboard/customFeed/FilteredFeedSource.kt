/*
 * Pairs a feed source with a filter type, so the same remote id under two filter types counts as
 * two distinct entries in sets and maps.
 */
package com.flipboard.customFeed

import app.customfeed.ui.FilterType

class FilteredFeedSource(
  remoteId: String,
  title: String,
  imageUrl: String?,
  sourceType: SourceType,
  val filterType: FilterType,
  author: String?,
  metricsDisplay: String?,
  selected: Boolean = false
) : FeedSource(
  remoteId = remoteId,
  title = title,
  imageUrl = imageUrl,
  sourceType = sourceType,
  author = author,
  metricsDisplay = metricsDisplay,
  selected = selected
) {

  /**
   * Copies every field of an existing source, including its current selection, and attaches the
   * given filter type.
   */
  constructor(filterType: FilterType, feedSource: FeedSource) : this(
    feedSource.getRemoteId(),
    feedSource.getTitle(),
    feedSource.getImageUrl(),
    feedSource.getSourceType(),
    filterType,
    feedSource.getAuthor(),
    feedSource.getMetricsDisplay(),
    feedSource.selected
  ) {  }

  /**
   * A match needs the ids to agree after "auth/" normalization and the filter types to be equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other is FilteredFeedSource) {
      return this.matchesRemoteId(other.getRemoteId()) && this.filterType == other.filterType
    }
    return false
  }

  /**
   * Adds the filter type's hash to the normalized-id hash, so both fields used by equals feed into
   * it.
   */
  override fun hashCode(): Int {
    return super.hashCode() + this.filterType.hashCode()
  }
}
