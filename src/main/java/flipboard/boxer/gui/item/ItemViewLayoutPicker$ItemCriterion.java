/*
 * Adapts Criterion to a test on spec.getItem() alone; subclasses implement matchesItem, and the
 * final matches only forwards to it.
 */
package flipboard.boxer.gui.item;

import flipboard.boxer.model.Item;

public abstract class ItemViewLayoutPicker$ItemCriterion implements ItemViewLayoutPicker$Criterion {

    @Override
    public final boolean matches(ItemViewLayoutPicker$ItemSpec spec) {
        return matchesItem(spec.getItem());
    }

    public abstract boolean matchesItem(Item item);
}
