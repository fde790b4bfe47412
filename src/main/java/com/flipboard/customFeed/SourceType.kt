/*
 * Classifies a feed source from a type string and its id, and returns Unknown for null or
 * unrecognized strings.
 */
package com.flipboard.customFeed

enum class SourceType {
  Unknown,
  Topic,
  Domain,
  Magazine,
  Profile,
  RssFeed,
  Source;

  companion object {
    /**
     * A "topic" whose id has the topic prefix is a Domain. A "feed" counts only when its id is an
     * RSS id.
     */
    fun parse(string: String?, id: String?): SourceType {
      return when (string) {
        "source" -> Source
        "topic" -> if (FeedSource.isTopicId(id)) {
          Domain
        } else {
          Topic
        }

        "magazine" -> Magazine
        "rss" -> RssFeed
        "profile" -> Profile
        "feed" -> if (FeedSource.isRssId(id)) {
          RssFeed
        } else {
          Unknown
        }

        else -> Unknown
      }
    }
  }
}
