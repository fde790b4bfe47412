package flipboard.model;

/** A header row of the drawer, with an optional action label. */
public class ContentDrawerListItemHeader implements ContentDrawerListItem {
    public final String title;
    public final String actionTitle;

    public ContentDrawerListItemHeader(String title, String actionTitle) {
        this.title = title;
        this.actionTitle = actionTitle;
    }

    @Override
    public int getItemType() {
        return TYPE_HEADER;
    }
}
