package flipboard.model;

/**
 * A content-guide section's tile in the explore grid: its picture, how many tiles share its row, and
 * (once the rows are laid out) the section it opens.
 */
public class Brick extends Image {
    /** How many tiles share a row: 1 (the full width), 2 or 3. */
    public int perRow;
    /** The section the tile opens; set when the tile is taken into a row of tiles. */
    public transient ConfigSection section;
}
