/*
 * Contract for items whose selected state can be set and read back.
 */
package app.feed

interface Selectable {
    fun setSelected(selected: Boolean)
    fun isSelected(): Boolean
}
