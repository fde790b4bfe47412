/*
 * A shared one-argument function that discards its argument and does nothing.
 */
package app.customfeed.ui

import y0.o_2

object NoOpResultLambda : Function1<o_2, Unit> {
    override fun invoke(ignored: o_2) {
    }
}
