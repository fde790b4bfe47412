/*
 * Clears every view field of a single-item holder on unbind, after the base unbinding, so the
 * holder no longer refers to the layout's views.
 */
package flipboard.boxer.gui.item;

public class ItemViewHolder$$ViewBinder$InnerUnbinder<T extends ItemViewHolder> extends BaseItemViewHolder$$ViewBinder$InnerUnbinder<T> {
  protected ItemViewHolder$$ViewBinder$InnerUnbinder(T target) {
    super(target);
  }

  @Override protected void unbindViews(T target) {
    super.unbindViews(target);
    target.image = null;
    target.title = null;
    target.excerpt = null;
    target.attributionContainer = null;
    target.avatar = null;
    target.topicLabel = null;
    target.name = null;
    target.middot = null;
    target.updated = null;
    target.stateIndicator = null;
    target.emptySpace = null;
  }
}
