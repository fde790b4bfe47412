/*
 * Matches when ItemViewFactory.getGroupSize reports that the spec's current layout groups exactly
 * one item.
 */
package flipboard.boxer.gui.item;

final class ItemViewLayouts$AfterSingleColumnCriterion implements ItemViewLayoutPicker$Criterion {
    ItemViewLayouts$AfterSingleColumnCriterion() {
    }

    @Override
    public boolean matches(ItemViewLayoutPicker$ItemSpec spec) {
        return ItemViewFactory.getGroupSize(spec.getCurrentLayout()) == 1;
    }
}
