/*
 * Lists the two module styles, CAROUSEL and GRID.
 */
package flipboard.gui.section.item

enum class ModuleStyle {
    CAROUSEL,
    GRID,
}
