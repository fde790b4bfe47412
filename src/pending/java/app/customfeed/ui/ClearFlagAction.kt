/*
 * Calls setRssFormOpen with the held flag and false when invoked.
 */
package app.customfeed.ui

import k0.k1_2

class ClearFlagAction(
    private val flag: k1_2<Boolean>
) : Function0<Unit> {
    override fun invoke() = setRssFormOpen(flag, false)
}
