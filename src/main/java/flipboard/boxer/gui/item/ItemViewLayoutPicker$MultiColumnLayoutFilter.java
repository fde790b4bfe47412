/*
 * Compares a layout's ItemViewFactory group size with the spec's column count, or with its item
 * count when no positive column count is given.
 */
package flipboard.boxer.gui.item;

public class ItemViewLayoutPicker$MultiColumnLayoutFilter implements ItemViewLayoutPicker$LayoutFilter {

    int columns;

    public ItemViewLayoutPicker$MultiColumnLayoutFilter() {
        this.columns = 0;
    }

    /**
     * @param columns The minimum number of columns a layout may leave unfilled.
     */
    public ItemViewLayoutPicker$MultiColumnLayoutFilter(int columns) {
        this.columns = columns;
    }

    @Override
    public boolean accepts(ItemViewLayoutPicker$ItemSpec spec, int layoutId) {
        int columnCount = spec.getColumnCount();
        int groupSize = ItemViewFactory.getGroupSize(layoutId);

        if (columnCount > 0) {
            // Example with columns 2 on 4 columns: group size 4 (gap 0) and 2 (gap 2) pass, while
            // 3 (gap 1) fails.
            int gap = columnCount - groupSize;
            return gap == 0 || gap >= columns;
        } else {
            return groupSize == spec.getItems().size();
        }
    }

}
