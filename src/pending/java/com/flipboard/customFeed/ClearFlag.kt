/*
 * Callback that resets the given boolean flag to false each time it is invoked.
 */
package com.flipboard.customFeed

import k0.k1_2

internal class ClearFlag(
    private val flag: k1_2<Boolean>
) : () -> Unit {

    override fun invoke() {
        flag.value = false
    }
}
