package com.flipboard.customFeed

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.customfeed.ui.AddRssEntryItem

/**
 * Renders the entry field from state.state.value on every call and forwards each edit to
 * onQueryChange.
 */
@Composable
internal fun AddSourcesSearchField(
    state: FeedState2,
    label: String,
    onQueryChange: (String) -> Unit,
) {
    // The add request's state: loading, or the message of the last one that failed.
    val inputValue = state.state.value
    AddRssEntryItem(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        addRssFeedState = AddRssFeedState(inputValue.isLoading, inputValue.errorMessage),
        initialUrlEntry = label,
        onAddSubmitted = onQueryChange,
    )
}
