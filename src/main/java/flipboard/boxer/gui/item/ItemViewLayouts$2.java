package flipboard.boxer.gui.item;

final class ItemViewLayouts$2 implements ItemViewLayoutPicker$Criterion {
    ItemViewLayouts$2() {
    }

    @Override
    public boolean matches(ItemViewLayoutPicker$ItemSpec spec) {
        // True when the current layout holds a single item.
        return ItemViewFactory.getGroupSize(spec.getCurrentLayout()) == 1;
    }
}
