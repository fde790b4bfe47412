/*
 * Slot data read by specFlags, criteria and filters: items, top-story status, index, row, column
 * count, current layout and Context.
 */
package flipboard.boxer.gui.item;

import android.content.Context;

import flipboard.boxer.model.Item;

import java.util.List;

interface ItemViewLayoutPicker$ItemSpec {
    List<Item> getItems();

    boolean isTopStory();

    int getCurrentLayout();

    int getColumnCount();

    int getIndex();

    Context getContext();

    Item getItem();

    int getRowIndex();
}
