/*
 * Adapts a callback that takes only a source to the two-argument (source, checked) handler shape,
 * passing the source to onToggle.
 */
package com.flipboard.customFeed

class FeedSourceToggleHandler(private val onToggle: (FeedSource) -> Unit) :
    Function2<FeedSource, Boolean, Unit> {
    override fun invoke(associatedTag: FeedSource, checked: Boolean) {
        onFeedSourceToggled(associatedTag, checked)
    }

    fun onFeedSourceToggled(associatedTag: FeedSource, checked: Boolean) {
        onToggle(associatedTag)
    }
}
