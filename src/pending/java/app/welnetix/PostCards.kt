/*
 * Builds a PostCard from a FeedItem of type "post" or "video", and returns null for any other
 * type.
 */
package app.welnetix

import flipboard.model.FeedItem
import flipboard.model.author
import flipboard.model.getValidCore
import flipboard.model.postItemCore
import flipboard.model.toValidImage

/**
 * Null when the valid core, postItemCore, its title or flipboardItemURL is missing; the author may
 * be absent.
 */
fun FeedItem.toPostCard(): PostCard? = when (type) {
    "post" -> {
        val validCore = getValidCore(false) ?: return null
        val author = author
        val postItemCore = postItemCore ?: return null
        val title = postItemCore.title ?: return null
        val images = postItemCore.images
        val deepLink = flipboardItemURL ?: return null
        PostCard(
            validCore,
            author,
            title,
            images,
            deepLink
        )
    }
    "video" -> {
        val validCore = getValidCore(false) ?: return null
        val author = author
        val postItemCore = postItemCore ?: return null
        val title = postItemCore.title ?: return null
        // A video uses its poster image as a one-item image list, or null when there is no poster.
        val image = posterImage?.toValidImage()
        val images = image?.let { listOf(it) }
        val deepLink = flipboardItemURL ?: return null
        PostCard(
            validCore,
            author,
            title,
            images,
            deepLink
        )
    }
    else -> null
}
