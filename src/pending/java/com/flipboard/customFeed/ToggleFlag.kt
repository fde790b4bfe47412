/*
 * Callback that flips flag, ignoring the boolean argument it receives.
 */
package com.flipboard.customFeed

import k0.k1_2

internal class ToggleFlag(
    private val flag: k1_2<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(expanded: Boolean) {
        flag.value = !flag.value
    }
}
