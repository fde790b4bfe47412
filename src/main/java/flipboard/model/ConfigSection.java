package flipboard.model;

import java.util.List;

/**
 * An entry of the content guide: a section to open, or a group of such entries.
 */
public class ConfigSection implements ContentDrawerListItem {
    public String remoteid;
    public String title;
    public String subhead;
    public String groupid;
    public String imageURL;
    public List<ConfigSection> sections;
    /** The tile the section is shown with in a grid; null for a plain row. */
    public Brick brick;

    public boolean isGroup() {
        return sections != null;
    }

    /** Whether this is the group with the id given. */
    public boolean isGroup(String id) {
        return isGroup() && id.equals(groupid);
    }

    /** Whether this entry is listed under the subhead given; no subhead counts as "". */
    public boolean isInSubheadGroup(String subhead) {
        return subhead.equals(this.subhead == null ? "" : this.subhead);
    }

    @Override
    public int getItemType() {
        return TYPE_SECTION;
    }
}
