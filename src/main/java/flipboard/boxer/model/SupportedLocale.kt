/*
 * Nullable locale entry; toValidLocale returns null unless both name and locale are set.
 */
package flipboard.boxer.model

class SupportedLocale(
        val name: String?,
        val locale: String?
) {
    fun toValidLocale(): ValidLocale? {
        return ValidLocale(name ?: return null, locale ?: return null)
    }
}
