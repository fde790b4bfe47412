/*
 * Matches an item whose type equals the stored string; equals is called on the stored string, so a
 * null item type fails.
 */
package flipboard.boxer.gui.item;

import flipboard.boxer.model.Item;

public class ItemViewLayoutPicker$TypeCriterion extends ItemViewLayoutPicker$ItemCriterion {

    String type;

    public ItemViewLayoutPicker$TypeCriterion(String type) {
        this.type = type;
    }

    @Override
    public boolean matchesItem(Item item) {
        return type.equals(item.type);
    }
}
