/*
 * Lists the two orientation values, HEIGHT and WIDTH.
 */
package flipboard.gui.section.item

enum class Orientation {
    HEIGHT,
    WIDTH,
}
