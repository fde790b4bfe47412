/*
 * Unbinder for video holders that clears the five player view fields after the inherited ones are
 * released.
 */
package flipboard.boxer.gui.item;

public class VideoItemViewHolder$$ViewBinder$InnerUnbinder<T extends VideoItemViewHolder> extends ItemViewHolder$$ViewBinder$InnerUnbinder<T> {

   protected VideoItemViewHolder$$ViewBinder$InnerUnbinder(T target) {
      super(target);
   }

   @Override
   protected void unbindViews(T target) {
      super.unbindViews(target);
      target.playerContainer = null;
      target.image = null;
      target.gradient = null;
      target.playIcon = null;
      target.spinner = null;
   }
}
