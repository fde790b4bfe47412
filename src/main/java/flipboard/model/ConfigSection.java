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

    public boolean isGroup() {
        return sections != null;
    }

    @Override
    public int getItemType() {
        return TYPE_SECTION;
    }
}
