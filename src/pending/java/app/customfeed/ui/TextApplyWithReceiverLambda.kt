/*
 * Behaves exactly like TextApplyReceiverLambda: the scope argument is unused and getUrlEntry's
 * value goes to callback.
 */
package app.customfeed.ui

import b0.x_2
import k0.k1_2

class TextApplyWithReceiverLambda(
    private val callback: (String) -> Unit,
    private val state: k1_2<String>
) : Function1<x_2, Unit> {
    override fun invoke(scope: x_2) {
        callback(getUrlEntry(state))
    }
}
