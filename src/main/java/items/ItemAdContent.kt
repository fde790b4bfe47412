package items

/**
 * An item that may be sponsored: [adLabel] names the sponsor (null for an editorial item).
 */
interface ItemAdContent {
    val adLabel: String?
}
