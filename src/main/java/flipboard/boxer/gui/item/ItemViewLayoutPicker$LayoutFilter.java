/*
 * Decides, for each candidate layout id, whether pickLayout may draw it for a spec.
 */
package flipboard.boxer.gui.item;

public interface ItemViewLayoutPicker$LayoutFilter {

    boolean accepts(ItemViewLayoutPicker$ItemSpec spec, int layoutId);

}
