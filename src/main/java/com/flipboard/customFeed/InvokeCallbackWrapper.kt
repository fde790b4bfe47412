/*
 * Wraps a callback as a function object that runs it when invoked.
 */
package com.flipboard.customFeed

private class InvokeCallbackWrapper(
    private val callback: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        callback()
    }
}
