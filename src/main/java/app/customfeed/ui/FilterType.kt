/*
 * Marks whether a filtered feed source is included or excluded.
 */
package app.customfeed.ui

enum class FilterType {
    Inclusive,
    Exclusive,
}
