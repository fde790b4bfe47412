/*
 * Binds a FeedItemGroup by giving each HomeScreenPostItemView child the item at its own index,
 * with two hints computed once per group: allImages when every item has an image, else allText
 * when every item has excerpt text.
 */
package app.briefing.items

import android.view.ViewGroup
import flipboard.boxer.homescreen.HomeScreenPostItemView
import flipboard.model.FeedItem

class BriefingGroupViewHolder(private val view: ViewGroup, private val itemClicked: (FeedItem, String) -> Unit) : ListViewHolder(view) {

    fun bind(itemWrapper: FeedItemGroup) {
        val items = itemWrapper.feedItems
        val allImages = items.all { it.availableImage != null }
        val allText = !allImages && items.all { !it.strippedExcerptText.isNullOrBlank() }
        for (index in 0 until view.childCount) {
            val child = view.getChildAt(index)
            if (child is HomeScreenPostItemView) {
                child.bind(items[index], false, itemWrapper.navFrom, itemWrapper.itemViewType, itemClicked, allImages, allText)
            }
        }
    }

}
