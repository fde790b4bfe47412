/*
 * Wraps a (String) -> Unit lambda and forwards each invoke to it.
 */
package com.flipboard.flip_compose.viewmodel

internal class StringCallback(private val callback: (String) -> Unit) : (String) -> Unit {
    override operator fun invoke(value: String) {
        callback(value)
    }
}
