package items

/**
 * An item that opens at a web address (an article): the address, and the linked service it comes
 * from when it is not Flipboard itself ([externalServiceId], null for Flipboard's own items).
 */
open class ItemWrapper<T>(
    itemType: String,
    core: ValidCore<T>,
    val url: String?,
    val externalServiceId: String?,
) : ValidItem<T>(itemType, core) {
    val itemId: String get() = id
}

/** An article ("post" item). */
class PostItem<T>(core: ValidCore<T>, url: String?, externalServiceId: String?) :
    ItemWrapper<T>(flipboard.model.FeedItem.TYPE_POST, core, url, externalServiceId)
