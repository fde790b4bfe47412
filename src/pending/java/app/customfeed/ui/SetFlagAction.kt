/*
 * Calls setRssFormOpen with the held flag and true when invoked.
 */
package app.customfeed.ui

import k0.k1_2

class SetFlagAction(
    private val flag: k1_2<Boolean>
) : Function0<Unit> {
    override fun invoke() = setRssFormOpen(flag, true)
}
