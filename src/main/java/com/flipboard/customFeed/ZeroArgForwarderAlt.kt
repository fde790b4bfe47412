/*
 * Zero-argument function value; every invoke runs the wrapped action exactly once.
 */
package com.flipboard.customFeed

class ZeroArgForwarderAlt(private val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        action()
    }
}
