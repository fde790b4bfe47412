/*
 * Maps a list index to the selector's result for that element; out-of-range indexes throw.
 */
package com.flipboard.commentary

internal class IndexedItemMapper(
    private val selector: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return selector(items[index])
    }
}
