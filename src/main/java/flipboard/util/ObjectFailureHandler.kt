/*
 * Runs the given action on any error and ignores the throwable.
 */
package flipboard.util

import io.reactivex.rxjava3.functions.Consumer

class ObjectFailureHandler(private val action: () -> Unit) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        action()
    }
}
