/*
 * Sealed base of search list rows, each carrying an integer type.
 */
package app.search

sealed class SearchListItem(val type: Int)
