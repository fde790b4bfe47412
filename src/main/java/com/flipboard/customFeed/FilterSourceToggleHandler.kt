/*
 * Accepts a filtered source with a checked flag and hands the filtered source to onToggle, which
 * receives it as a plain FeedSource.
 */
package com.flipboard.customFeed

class FilterSourceToggleHandler(private val onToggle: (FeedSource) -> Unit) :
    Function2<FilteredFeedSource, Boolean, Unit> {
    override fun invoke(associatedTag: FilteredFeedSource, checked: Boolean) {
        onFilterSourceToggled(associatedTag,checked)
    }

    fun onFilterSourceToggled(associatedTag: FilteredFeedSource,checked:Boolean) {
        onToggle(associatedTag)
    }
}
