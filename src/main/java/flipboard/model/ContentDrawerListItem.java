package flipboard.model;

import java.util.List;

/**
 * A row of the content drawer (explore, accounts): a header, a service, a folder of sections or a
 * section. The item type tells them apart.
 */
public interface ContentDrawerListItem {
    int TYPE_HEADER = 0;
    int TYPE_SERVICE = 1;
    int TYPE_FOLDER = 3;
    int TYPE_SECTION = 4;

    int getItemType();

    /** The rows a folder holds; null for other rows. */
    default List<? extends ContentDrawerListItem> getChildren() {
        return null;
    }
}
