/*
 * Closed set of feed states, where each case fixes its loading flag and error text.
 */
package com.flipboard.customFeed

sealed class FeedState private constructor(
    val isLoading: Boolean,
    val errorMessage: String?
) {
    data object Loading: FeedState(isLoading = true, errorMessage = null)

    data object InitialDisplay: FeedState(isLoading = false, errorMessage = null)

    /**
     * The only state whose errorMessage is non-null.
     */
    class ErrorState(errorMessage: String) : FeedState(isLoading = false, errorMessage = errorMessage)
}
