/*
 * Selector that ignores its argument and always returns null, typed as Void?.
 */
package com.flipboard.commentary

internal object NullResultSelector : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
