/*
 * Narrows a delegate filter with row rules for inside-bleed layouts. The delegate must accept
 * first; the two group bleeds then pass only on even row indexes, and the top-story bleed only
 * after row 0.
 */
package flipboard.boxer.gui.item;

import flipboard.boxer.app.R;

final class ItemViewLayouts$BleedLayoutFilter implements ItemViewLayoutPicker$LayoutFilter {
    final ItemViewLayoutPicker$LayoutFilter delegate;

    ItemViewLayouts$BleedLayoutFilter(ItemViewLayoutPicker$LayoutFilter filter) {
        this.delegate = filter;
    }

    @Override
    public boolean accepts(ItemViewLayoutPicker$ItemSpec spec, int layoutId) {
        boolean result = this.delegate.accepts(spec, layoutId);
        if (result) {
            boolean bleedLayout;
            if (layoutId == R.layout.feed_item_group_1_x_1_1_1_inside_bleed || layoutId == R.layout.feed_item_group_1_x_1_1_inside_bleed) {
                bleedLayout = true;
            } else {
                bleedLayout = false;
            }
            if (bleedLayout) {
                if (spec.getRowIndex() % 2 == 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        // Example: row 0 allows the group bleeds but not the top-story bleed, row 1 the reverse,
        // and row 2 both.
        if (result && ItemViewLayouts.isTopStoryBleed(layoutId)) {
            return spec.getRowIndex() > 0;
        } else {
            return result;
        }
    }
}
