/*
 * Draws the screen where sources can be picked for exclusion from a custom feed.
 * TuneCustomFeedScreen lays out a title row with a close icon, an instruction line, a crossfading
 * middle area and a bottom action button, all driven by the CustomFeedTuningUiState passed in. The
 * middle area shows LoadingContent while data loads, FilterContent once data exists and
 * ErrorContent when loading failed. No composable here keeps tuning state. Filter clicks, retry,
 * close and update all go back to the caller through callbacks, and the caller moves the screen on
 * by passing a new state.
 */
package com.flipboard.customFeed

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.customfeed.ui.defaultSourceTypes
import app.customfeed.ui.filterFlowGrid
import app.customfeed.ui.DomainLoadingItem
import app.customfeed.ui.TopicLoadingItem
import app.ui.textview.ButtonStyles
import app.ui.textview.SectionStyles
import com.flipboard.ui.core.R
import ui.button.flButtonWithLoading
import ui.button.flIconButton
import ui.button.flOutlineButton

@Composable
fun TuneCustomFeedScreen(
    customFeedTuningUiState: CustomFeedTuningUiState,
    filters: List<FilteredFeedSource>,
    onFilterSelected: (FilteredFeedSource, isAdding: Boolean) -> Unit,
    onReloadContentClicked: () -> Unit,
    onBackButtonClicked: () -> Unit,
    onDoneClicked: () -> Unit,
) {
    // The column fills the screen, so the weighted spacer further down can take all the leftover
    // height.
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = "Tune your custom feed",
                modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(R.color.text_primary),
                style = SectionStyles.title()
            )
            // The weight takes the row's leftover width, which pushes the close icon to the far
            // end whatever the title length.
            Spacer(modifier = Modifier.weight(1f))
            flIconButton(
                Icons.Filled.Close,
                onBackButtonClicked,
                color = colorResource(R.color.text_primary)
            )
        }

        Text(
            text = "Select topics, profiles, and websites you don't want to see",
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
            color = colorResource(R.color.text_primary),
            style = ButtonStyles.primary()
        )
        // Keyed on the state object, so each change fades between branches. The four update and
        // results states share one branch, which keeps the filter grid on screen while an update
        // runs, fails or completes.
        Crossfade(
            targetState = customFeedTuningUiState,
            label = "feed tuning content"
        ) { state ->
            when (state) {
                CustomFeedTuningUiState.DataLoading -> {
                    LoadingContent()
                }

                CustomFeedTuningUiState.UpdateFeedError,
                CustomFeedTuningUiState.UpdateFeedLoading,
                CustomFeedTuningUiState.UpdateFeedComplete,
                CustomFeedTuningUiState.DataResults -> {
                    FilterContent(filters, onFilterSelected)
                }

                // Retry here calls onReloadContentClicked to load the data again, not
                // onDoneClicked.
                CustomFeedTuningUiState.DataError -> {
                    ErrorContent(onReloadContentClicked)
                }
            }
        }

        // Takes the column's leftover height, which keeps the action button at the bottom however
        // short the middle area is.
        Spacer(modifier = Modifier.weight(1f))
        // The button accepts clicks only in DataResults and UpdateFeedError. In every other state it
        // is disabled whatever label it shows, and UpdateFeedLoading also shows a spinner.
        flButtonWithLoading(
            text = when (customFeedTuningUiState) {
                // For example, UpdateFeedComplete reads Done! yet stays disabled, while
                // UpdateFeedError reads Try again and stays clickable so the update can be sent
                // again.
                CustomFeedTuningUiState.UpdateFeedComplete -> "Done!"
                CustomFeedTuningUiState.UpdateFeedError -> "Try again"
                else -> "Update"
            },
            onClick = onDoneClicked,
            modifier = Modifier.fillMaxWidth().height(36.dp),
            loading = customFeedTuningUiState == CustomFeedTuningUiState.UpdateFeedLoading,
            enabled = customFeedTuningUiState == CustomFeedTuningUiState.DataResults ||
                customFeedTuningUiState == CustomFeedTuningUiState.UpdateFeedError
        )
    }
}

@Composable
fun FilterContent(
    filters: List<FilteredFeedSource>,
    onFilterSelected: (FilteredFeedSource, isAdding: Boolean) -> Unit,
) {
    // The grid sits inside a LazyColumn, so it scrolls vertically when it is taller than the space
    // it is given.
    LazyColumn(
        modifier = Modifier.fillMaxWidth()
    ) {
        // Only sources whose type is in defaultSourceTypes reach the grid. Other entries in
        // filters are not shown.
        filterFlowGrid(
            null,
            filters.filter { it.getSourceType() in defaultSourceTypes },
            true,
            false,
            onExpandClicked = null,
            onFilterClick = onFilterSelected
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoadingContent(numberOfTopics: Int = 10, sizeRange: IntRange = 50..100) {
    // Random placeholder heights, picked once and kept across recompositions
    var heights by remember { mutableStateOf(List(numberOfTopics) { sizeRange.random() }) }
    FlowRow(
        modifier = Modifier.padding(16.dp)
    ) {
        repeat(numberOfTopics) {
            // A height entry of 73 becomes a 73 dp placeholder, and the index runs from 0 to
            // numberOfTopics minus 1.
            TopicLoadingItem(heights[it].dp)
        }
        // Fixed at 75 dp and added once, after all topic placeholders.
        DomainLoadingItem(75.dp)
    }
}

@Composable
fun ErrorContent(onTryAgainClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Something went wrong...",
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
            color = colorResource(R.color.text_primary),
            style = ButtonStyles.secondary()
        )

        flOutlineButton(
            "Try again",
            onTryAgainClick
        )
    }
}

/**
 * Ten fixed topic names, private to this file.
 */
private val suggestedTopics = listOf(
    "Technology",
    "Space",
    "AI",
    "World News",
    "Soccer",
    "Golf",
    "Astronomy",
    "Gardening",
    "Tiny Homes",
    "Cats",
)
