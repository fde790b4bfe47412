package flipboard.model

/**
 * The brand-safety keys of an ad, read from the JSON document its `brandsafety` URL points to: for each
 * key (a category such as "keywords" or "topics"), the values an item next to the ad must not carry.
 */
class BrandSafetyKeys {
    val keys: Map<String, List<String>> = emptyMap()
}
