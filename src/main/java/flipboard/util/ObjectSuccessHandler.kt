/*
 * Runs the given action for each object result and ignores its contents.
 */
package flipboard.util

import io.reactivex.rxjava3.functions.Consumer
import flipboard.model.FlapObjectResult

class ObjectSuccessHandler(private val action: () -> Unit) : Consumer<FlapObjectResult<*>> {
    override fun accept(t: FlapObjectResult<*>) {
        action()
    }
}
