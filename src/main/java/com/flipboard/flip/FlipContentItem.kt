package com.flipboard.flip

import android.graphics.drawable.Drawable

/**
 * What the flip being composed carries besides its caption: nothing yet, an image being uploaded
 * or uploaded, a link being looked up or found, or the article or status being reflipped.
 * Every state but [Idle] can be cleared by the user ([Clearable]).
 */
sealed class FlipContentItem {

    /** A state the user may clear to start over. */
    sealed interface Clearable

    /** A state still waiting for the server. */
    sealed interface Pending

    /** Content that is sent as the flip's source URL. */
    sealed interface Article {
        val url: String
    }

    /** Content that is sent as the flip's body text. */
    sealed interface Custom {
        val text: String
    }

    object Idle : FlipContentItem()

    object Uploading : FlipContentItem()

    /** A link is being looked up. */
    object Loading : FlipContentItem(), Pending

    object UploadingError : FlipContentItem(), Clearable

    /** The link at [url] could not be looked up. */
    class WebsiteError(val url: String) : FlipContentItem(), Clearable

    /** An image uploaded to [imageUrl]; its URL is the flip's body. */
    class UploadedImage(val imageUrl: String, val drawable: Drawable) : FlipContentItem(), Clearable, Custom {
        override val text: String get() = imageUrl
    }

    /** A page found by a link lookup. [timestamp] is its publish time in milliseconds (0 unknown). */
    class SelectedWebsite(
        override val url: String,
        val authorName: String?,
        val title: String?,
        val subtitle: String?,
        val imageUrl: String?,
        val avatarUrl: String?,
        val siteName: String?,
        val timestamp: Long,
    ) : FlipContentItem(), Clearable, Article

    /** The article being reflipped. [timestamp] is its creation time in milliseconds. */
    class ExistingArticle(
        override val url: String,
        val imageUrl: String?,
        val title: String?,
        val avatarUrl: String?,
        val authorName: String?,
        val subtitle: String?,
        val sectionTitle: String?,
        val socialId: String?,
        val timestamp: Long,
    ) : FlipContentItem(), Clearable, Article

    /** The status (or image post) being reflipped; [url] is its link or image. */
    class ExistingStatus(
        override val url: String,
        val text: String?,
        val hasImage: Boolean,
        val authorName: String?,
        val subtitle: String?,
        val avatarUrl: String?,
        val sectionTitle: String?,
        val socialId: String?,
        val timestamp: Long,
    ) : FlipContentItem(), Clearable, Article {
        val imageUrl: String get() = url
    }
}
