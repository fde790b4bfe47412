package com.flipboard.commentary

/** Whether the comment sheet has an error to show once: none, or the [error] a request ended with. */
sealed class CommentaryErrorState {
    object None : CommentaryErrorState()

    data class Error(val error: Throwable) : CommentaryErrorState()
}
