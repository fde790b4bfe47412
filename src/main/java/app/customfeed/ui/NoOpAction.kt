/*
 * A shared Function0 that does nothing, for places that need a callback.
 */
package app.customfeed.ui

object NoOpAction : Function0<Unit> {
    override fun invoke() {}
}
