package links

import android.net.Uri
import flipboard.model.FeedItem
import items.ItemWrapper
import referral.ReferrerHeaders

/** The referrer an item's page is opened with outside the app (a custom tab): as FLWebView sends it. */
fun getReferrer(item: ItemWrapper<FeedItem>): Uri = Uri.parse(ReferrerHeaders.fromUrl(item.url.orEmpty()))
