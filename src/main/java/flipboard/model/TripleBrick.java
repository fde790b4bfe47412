package flipboard.model;

/** A row of up to three tiles in the explore grid: the first section's tile and those of the next one or two. */
public class TripleBrick extends Brick {
    /** The first tile of the row. */
    public Brick brick;
    /** The second and third tiles; null where the row holds fewer. */
    public Brick secondColumn;
    public Brick thirdColumn;

    /** Starts the row with {@code first}: its tile, row size and section. */
    public void setBrick(Brick first) {
        brick = first;
        perRow = first.perRow;
        section = first.section;
    }
}
