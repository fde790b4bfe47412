package flipboard.service

import flipboard.model.FeedItem

/**
 * The name of the service an item comes from when it is not Flipboard's own ("mastodon",
 * "bluesky", ...); null for Flipboard's own items.
 */
fun getDomainName(item: FeedItem): String? = item.service.takeIf { item.isFromThirdPartyService }

/** The service whose actions an item gets: the third-party service it comes from, else none (Flipboard's). */
val FeedItem.socialServiceLabel: String?
    get() = getDomainName(this)
