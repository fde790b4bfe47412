package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that says where an item comes from, in light or dark ({@link #setInverted}) colours. A Java
 * interface, so that its views may take the section as nullable or not.
 */
public interface Attributable {
    void bind(Section section, FeedItem item);

    void setInverted(boolean inverted);
}
