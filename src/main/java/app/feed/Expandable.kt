package app.feed

/**
 * A feed row that stands for more content than it shows (a package's "see more" card).
 */
interface Expandable {
    val hasMore: Boolean
}
