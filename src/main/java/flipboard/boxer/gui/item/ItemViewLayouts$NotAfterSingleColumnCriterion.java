/*
 * Matches when no current layout is set (id 0) or when ItemViewFactory.getGroupSize reports that
 * it groups more than one item.
 */
package flipboard.boxer.gui.item;

final class ItemViewLayouts$NotAfterSingleColumnCriterion implements ItemViewLayoutPicker$Criterion {
    ItemViewLayouts$NotAfterSingleColumnCriterion() {
    }

    @Override
    public boolean matches(ItemViewLayoutPicker$ItemSpec spec) {
        return spec.getCurrentLayout() == 0 || ItemViewFactory.getGroupSize(spec.getCurrentLayout()) > 1;
    }
}
