/*
 * Sealed base for list items, each built with a fixed integer type.
 */
package app.briefing.items

sealed class ListItem2(val type: Int) {
    companion object
}
