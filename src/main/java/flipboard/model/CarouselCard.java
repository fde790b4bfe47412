package flipboard.model;

import java.util.List;

/** The explore tab's spotlight: a carousel of the tiles of the guide's spotlight sections, atop the "new" tab. */
public class CarouselCard implements ContentDrawerListItem {
    /** The spotlight sections, each with its tile. */
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return TYPE_SECTION;
    }
}
