package flipboard.remoteservice

import flipboard.service.FlapBaseUrlSettings
import java.net.URLEncoder
import java.util.Locale

/** Where the feed-item provider fetches a section's items: the main API's feed of that one section, in the locale asked for. */
object ContentUrls {
    /** Null when there is no section id. */
    @JvmStatic
    fun buildUrl(sectionId: String, locale: Locale, contentType: FLFeedItemContentProvider.ContentType): String? {
        if (sectionId.isBlank()) return null
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        return FlapBaseUrlSettings.baseUrl.trimEnd('/') + "/v1/users/updateFeed/0?nostream=true" +
            "&sections=" + enc(sectionId) + "&lang=" + enc(locale.language) + "&locale=" + enc(locale.toString()) +
            "&contentType=" + contentType.name.lowercase(Locale.US)
    }
}
