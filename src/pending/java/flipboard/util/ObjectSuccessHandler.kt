package flipboard.util

import bo.g_2
import flipboard.model.FlapObjectResult

class ObjectSuccessHandler(private val action: () -> Unit) : g_2<FlapObjectResult> {
    /**
     * The result is ignored; its arrival alone triggers the action.
     */
    override fun accept(t: FlapObjectResult) {
        action()
    }
}
