/*
 * Matches when the item_grid_columns integer resource, read through the spec's Context on each
 * call, is at least minColumns; a value of 3 passes minColumns 3 but not 4.
 */
package flipboard.boxer.gui.item;

import flipboard.boxer.app.R;

public class ItemViewLayoutPicker$ScreenColumnCriterion implements ItemViewLayoutPicker$Criterion {

    int minColumns;

    public ItemViewLayoutPicker$ScreenColumnCriterion(int minColumns) {
        this.minColumns = minColumns;
    }

    @Override
    public final boolean matches(ItemViewLayoutPicker$ItemSpec spec) {
        int columnCount = spec.getContext().getResources().getInteger(R.integer.item_grid_columns);
        return columnCount >= minColumns;
    }

}
