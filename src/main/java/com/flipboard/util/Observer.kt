package com.flipboard.util

/**
 * Told by an [Observable] of each message it sends: the sender, the message and its argument.
 */
fun interface Observer<E, M, A> {
    fun notify(sender: E, message: M, argument: A)
}
