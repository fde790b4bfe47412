/*
 * Lists the two tile shapes that TileAdapter picks its tile view class from.
 */
package flipboard.gui.section.item

enum class AdapterTileType {
    STANDARD_SQUARE,
    TALL
}
