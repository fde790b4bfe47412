/*
 * Replaces any error with the count 0, so a failure still emits a value.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Function

internal object ErrorCountMapper : Function<Throwable, Int> {
    override fun apply(error: Throwable): Int {
        return 0
    }
}
