package com.flipboard.customFeed

/** The RSS entry of the sources step: an add request running, or the message of the last one that failed. */
data class AddRssFeedState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
