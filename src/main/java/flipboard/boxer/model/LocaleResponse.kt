/*
 * Holds the list of supported locales read from a locale response.
 */
package flipboard.boxer.model

class LocaleResponse(val locales: List<SupportedLocale>)
