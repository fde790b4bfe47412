package flipboard.model;

/** A row of two tiles in the explore grid: the first section's tile and, when one follows, the next one's. */
public class DualBrick extends Brick {
    /** The first tile of the row. */
    public Brick brick;
    /** The second tile; null when the row holds one tile only. */
    public Brick childBrick;

    /** Starts the row with {@code first}: its tile, row size and section. */
    public void setBrick(Brick first) {
        brick = first;
        perRow = first.perRow;
        section = first.section;
    }
}
