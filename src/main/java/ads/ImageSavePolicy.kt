/*
 * Decides whether a feed item's image may be saved: item and image must both allow it, and the
 * source host must not be blacklisted.
 */
package ads

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingsLoader
import java.util.Locale

fun FeedItem.canSaveImage(): Boolean {
    val image = availableImage
    val canSaveImage = canSaveImage && (image != null && image.getCanSaveImage())
    // No source URL means false, even if the image allows saving.
    val url = sourceURL ?: return false
    // An unparseable URL skips the blacklist and returns the combined flag.
    val host = url.toHttpUrlOrNull()?.host ?: return canSaveImage
    for (blackListedDomain in ConfigSettingsLoader.getConfig().photoSaveDomainBlacklist) {
        if (host.lowercase(Locale.getDefault()) == ("www.").toRegex().replace(blackListedDomain, "")) {
            return false
        }
    }
    return canSaveImage
}
