package items

/**
 * The fields every valid item has: its id and type's service, the item it was made from and what
 * cards show of it.
 */
class ValidCore<T>(
    val id: String,
    val legacyItem: T,
    val service: String,
    val title: String?,
    val domainName: String?,
    /** Seconds since the epoch. */
    val dateCreated: Long,
    /** Behind a paywall: the publisher asks readers to subscribe. */
    val paywalled: Boolean = false,
)

/**
 * An item checked to have what its kind needs, keeping the item it was made from ([legacyItem],
 * also [item]).
 */
open class ValidItem<T>(val itemType: String, private val core: ValidCore<T>) {
    /** The size a card for the item takes; Undefined leaves it to the layout. */
    enum class Size { Undefined, FullPage, Small }

    val id: String get() = core.id
    val legacyItem: T get() = core.legacyItem
    val item: T get() = core.legacyItem
    val feedItem: T get() = core.legacyItem
    val service: String get() = core.service
    val title: String? get() = core.title
    val domainName: String? get() = core.domainName
    val dateCreated: Long get() = core.dateCreated
    val isPaywalled: Boolean get() = core.paywalled
}
