package flipboard.gui

import android.content.Context
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * The name of the service [item] comes from, as an attribution shows it: the configured name of
 * another service (e.g. "Mastodon", else its id), none for Flipboard's own items. [context] is the view's.
 */
fun getServiceDisplayName(context: Context, item: FeedItem): String? {
    val service = item.service ?: return null
    if (service == "flipboard") return null
    return FlipboardManager.instance.getConfigService(service)?.name?.takeIf { it.isNotBlank() } ?: service
}
