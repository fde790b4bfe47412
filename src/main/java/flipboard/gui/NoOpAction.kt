/*
 * Shared function object whose invocation does nothing.
 */
package flipboard.gui

object NoOpAction : ()->Unit {

    fun doNothing() {}

    override fun invoke() {
        doNothing()
    }
}
