package commentary2

/**
 * What the comment sheet shows: its comments, its likes or its flips. An intent carries it by
 * ordinal, so the order is part of the intent's format.
 */
enum class EmbeddedItem {
    COMMENTS,
    LIKES,
    FLIPS,
}
