/*
 * Fills a short preview of a feed item with its title, or its plain text when it has no title, its
 * author's display name as the source, and its smallest available image, which is loaded by URL;
 * the image view is hidden when the item has no image.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.util.ImageManager

/**
 * The item a comment list is about, in short: its image, title and source.
 */
class SocialItemPreview(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val imageView: ImageView by bindView(R.id.social_item_preview_image)
    private val titleView: TextView by bindView(R.id.social_item_preview_title)
    private val sourceView: TextView by bindView(R.id.social_item_preview_source)

    fun bind(item: FeedItem) {
        titleView.text = item.title ?: item.plainText
        sourceView.text = item.authorDisplayName
        val imageUrl = item.image?.smallestAvailableUrl
        // Visibility is set on both branches because a later bind with an image has to undo the
        // GONE left by an earlier bind without one.
        if (imageUrl != null) {
            imageView.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context)
                    .withUrl(imageUrl)
                    .intoImageView(imageView)
        } else {
            imageView.visibility = View.GONE
        }
    }
}
