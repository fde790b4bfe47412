/*
 * Holds one feed source that the user can select. Its identity is the remote id alone, so equality
 * and hashing ignore the title, image, type and selection. Both compare ids only after adding the
 * "auth/" prefix when it is missing. The companion builds topic ids and recognizes topic and RSS
 * ids by their prefixes.
 */
package com.flipboard.customFeed

open class FeedSource(
  private val remoteId: String,
  private val title: String,
  private val imageUrl: String?,
  private val sourceType: SourceType,
  private val author: String? = null,
  private val metricsDisplay: String? = null,
  var selected: Boolean = false
) {

  fun getImageUrl() = imageUrl

  fun getTitle() = title

  fun getRemoteId() = remoteId

  fun getSourceType() = sourceType

  fun getAuthor() = author

  /**
   * Adds "auth/" only when it is missing, so "x" and "auth/x" normalize to the same id.
   */
  private fun normalizeRemoteId(originalRemoteId: String): String {
    val prefix = "auth/"
    return if (originalRemoteId.startsWith(prefix)) {
      originalRemoteId
    } else {
      prefix + originalRemoteId
    }
  }

  fun matchesRemoteId(remoteIdComparison: String): Boolean {
    val normalizedRemoteId = normalizeRemoteId(this.remoteId)
    val normalizedIdComparison = normalizeRemoteId(remoteIdComparison)
    return normalizedRemoteId == normalizedIdComparison
  }

  fun getMetricsDisplay() = metricsDisplay

  override fun equals(other: Any?): Boolean {
    return if (other is FeedSource) {
      this.matchesRemoteId(other.remoteId)
    } else {
      false
    }
  }

  /**
   * Hashes the normalized id, so sources that are equal under equals also share a hash.
   */
  override fun hashCode(): Int {
    return normalizeRemoteId(remoteId).hashCode()
  }

  companion object {
    fun makeTopicId(sourceDomain: String): String {
      return "flipboard/topic%2Fs:${sourceDomain}"
    }

    fun isTopicId(id: String?): Boolean {
      return id?.startsWith("flipboard/topic%2Fs:") ?: false
    }

    fun isRssId(id: String?): Boolean {
      return id?.startsWith("flan/rss") ?: false
    }
  }
}
