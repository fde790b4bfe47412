package flipboard.boxer.model

/**
 * Counterpart of [SupportedLocale] whose name and locale are known to be non-null, while those of
 * [SupportedLocale] may still be null when read from JSON.
 */
class ValidLocale(val name: String, val locale: String)
