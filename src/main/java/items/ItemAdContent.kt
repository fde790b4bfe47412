package items

/**
 * An item that may be sponsored: [adLabel] names the sponsor (null for an editorial item); [sectionLink] is the
 * section it comes from (a video's channel, an ad's advertiser).
 */
interface ItemAdContent {
    val adLabel: String?
    val sectionLink: com.flipboard.data.models.ValidSectionLink?
}
