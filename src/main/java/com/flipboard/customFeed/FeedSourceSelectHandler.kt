/*
 * Adapts a callback that takes only a source to the two-argument (source, checked) handler shape,
 * passing the source to onSelect.
 */
package com.flipboard.customFeed

class FeedSourceSelectHandler(val onSelect: (FeedSource) -> Unit) :
    Function2<FeedSource, Boolean, Unit> {
    override fun invoke(associatedTag: FeedSource, checked: Boolean) {
        onFeedSourceSelected(associatedTag, checked)
    }

    fun onFeedSourceSelected(associatedTag: FeedSource,checked:Boolean) {
        onSelect(associatedTag)
    }
}
