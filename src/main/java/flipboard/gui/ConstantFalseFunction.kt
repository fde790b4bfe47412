/*
 * A string predicate that rejects every URL by always returning false.
 */
package flipboard.gui

internal object ConstantFalseFunction : (String) -> Boolean {
    override fun invoke(url: String): Boolean {
        return false
    }
}
