/*
 * Abstract item spec that links a feed position to its ItemViewFactory, so the layout picker can
 * ask which layout the previous position got and build a content key from the items' links.
 */
package flipboard.boxer.gui.item;

import flipboard.boxer.model.Item;

public abstract class ItemViewFactory$ItemSpec implements ItemViewLayoutPicker$ItemSpec {
    final ItemViewFactory factory;

    public ItemViewFactory$ItemSpec(ItemViewFactory factory) {
        this.factory = factory;
    }

    @Override
    public int getCurrentLayout() {
        // Looks up the layout cached for the previous position. On a miss it resolves the previous
        // spec directly, and a null previous spec gives 0.
        Integer layout = factory.layoutCache.get(getPosition() - 1);
        if (layout != null) {
            return layout;
        }
        ItemViewFactory$ItemSpec previousSpec = getPreviousSpec();
        return previousSpec != null ? factory.getLayoutResId(previousSpec) : 0;
    }

    public abstract ItemViewFactory$ItemSpec getPreviousSpec();

    /**
     * Get a combined key for all the links in the ItemGroup
     */
    String getLinksKey() {
        StringBuilder builder = new StringBuilder();
        for (Item item : getItems()) {
            // The trailing separator makes the key unambiguous. For example, links a and b give
            // "a|b|".
            builder.append(item.linkURL).append("|");
        }

        return builder.toString();
    }

    int getPosition() {
        return getIndex();
    }
}
