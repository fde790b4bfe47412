/*
 * Zero-argument function value that runs the wrapped action once per invoke.
 */
package com.flipboard.customFeed

class ZeroArgForwarder(private val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        action()
    }
}
