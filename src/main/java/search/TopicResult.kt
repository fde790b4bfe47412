package search

import com.flipboard.networking.flap.response.Image

/**
 * A topic (or a domain, as a "source" topic) a search or a board names; the custom feed builder
 * turns it into a selectable source. [kind] is its type by name: "topic", "source", "magazine"...
 */
interface TopicResult {
    fun kind(): Enum<*>?

    fun remoteId(): String

    fun title(): String

    fun image(): Image?
}
