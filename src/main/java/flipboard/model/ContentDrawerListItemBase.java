package flipboard.model;

/**
 * The fields a drawer row shows: title, description and an icon, optionally drawn round.
 */
public abstract class ContentDrawerListItemBase implements ContentDrawerListItem, Cloneable {
    public String title;
    public String description;
    public String icon;
    public boolean clipRound;

    public String getIcon() {
        return icon;
    }

    /** A shallow copy to change the shown fields of without touching the original. */
    public ContentDrawerListItemBase copy() {
        try {
            return (ContentDrawerListItemBase) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
