package adtargeting

/**
 * What brand safety knows about the items next to an ad slot, sent with the ad query so only ads
 * safe beside them are placed: their tags, keywords and topics, their URLs, and whether the first
 * neighbouring item was judged clean.
 */
data class BrandSafetyTargeting(
    val tags: List<String> = emptyList(),
    val keywords: List<String> = emptyList(),
    val adjacentTopics: List<String> = emptyList(),
    val contentUrls: List<String> = emptyList(),
    val firstUrlClean: Boolean? = null,
)
