/*
 * Accepts a filtered source with a checked flag and hands the filtered source to onSelect, which
 * receives it as a plain FeedSource.
 */
package com.flipboard.customFeed

class FilterSourceSelectHandler(val onSelect: (FeedSource) -> Unit) :
    Function2<FilteredFeedSource, Boolean, Unit> {
    override fun invoke(associatedTag: FilteredFeedSource, checked: Boolean) {
        onFilterSourceSelected(associatedTag,checked)
    }

    fun onFilterSourceSelected(associatedTag: FilteredFeedSource,checked:Boolean) {
        onSelect(associatedTag)
    }
}
