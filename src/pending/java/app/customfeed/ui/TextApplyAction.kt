/*
 * On invoke, passes getUrlEntry's value for the held state to callback.
 */
package app.customfeed.ui

import k0.k1_2

class TextApplyAction(private val callback: (String) -> Unit, private val state: k1_2<String>) :
    Function0<Unit> {
    override fun invoke() = callback(getUrlEntry(state))
}
