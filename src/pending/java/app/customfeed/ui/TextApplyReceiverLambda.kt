/*
 * Ignores its scope argument and passes getUrlEntry's result for the held state to callback.
 */
package app.customfeed.ui

import b0.x_2
import k0.k1_2

class TextApplyReceiverLambda(
    private val callback: (String) -> Unit,
    private val state: k1_2<String>
) : Function1<x_2, Unit> {
    override fun invoke(scope: x_2) {
        callback(getUrlEntry(state))
    }
}
