/*
 * Six states of the tuning screen, three for loading the filter data and three for sending the
 * feed update.
 */
package com.flipboard.customFeed

sealed class CustomFeedTuningUiState {
    data object DataLoading : CustomFeedTuningUiState()
    data object DataResults : CustomFeedTuningUiState()
    data object DataError : CustomFeedTuningUiState()
    data object UpdateFeedLoading : CustomFeedTuningUiState()
    data object UpdateFeedComplete : CustomFeedTuningUiState()
    data object UpdateFeedError : CustomFeedTuningUiState()
}
