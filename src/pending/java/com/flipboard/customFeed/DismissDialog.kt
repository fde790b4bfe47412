/*
 * Dismiss callback: clears exitFlag without finishing the activity, unlike ConfirmExit.
 */
package com.flipboard.customFeed

import k0.k1_2

internal class DismissDialog(
    private val exitFlag: k1_2<Boolean>
) : () -> Unit {

    override fun invoke() {
        exitFlag.value = false
    }
}
