/*
 * Clears the group holder's child view list on unbind, after the base unbinding has run.
 */
package flipboard.boxer.gui.item;

public class ItemViewGroupHolder$$ViewBinder$InnerUnbinder<T extends ItemViewGroupHolder> extends BaseItemViewHolder$$ViewBinder$InnerUnbinder<T> {
  protected ItemViewGroupHolder$$ViewBinder$InnerUnbinder(T target) {
    super(target);
  }

  @Override protected void unbindViews(T target) {
    super.unbindViews(target);
    target.itemViews = null;
  }
}
