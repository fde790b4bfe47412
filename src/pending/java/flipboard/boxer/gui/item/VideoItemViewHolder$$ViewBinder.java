/*
 * Binds a video holder's player container, cover image, gradient, play icon and spinner by id
 * after the inherited fields, returning the unbinder that later clears them.
 */
package flipboard.boxer.gui.item;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.FixedAspectRatioFrameLayout;
import flipboard.boxer.gui.image.BoxerImageView;

public class VideoItemViewHolder$$ViewBinder<T extends VideoItemViewHolder> extends ItemViewHolder$$ViewBinder<T> {

   @Override
   public Unbinder bind(final Finder finder, final T target, Object source) {
      // The superclass binds inherited views and returns the unbinder from createUnbinder, so it
      // is this class's subclass type and the cast holds.
      VideoItemViewHolder$$ViewBinder$InnerUnbinder unbinder = (VideoItemViewHolder$$ViewBinder$InnerUnbinder)super.bind(finder, target, source);
      // Each lookup fails when its id is missing; the quoted field name goes into that error, and
      // castView checks the type.
      target.playerContainer = (FixedAspectRatioFrameLayout)finder.castView((View)finder.findRequiredView(source, R.id.player_container, "field \'playerContainer\'"), R.id.player_container, "field \'playerContainer\'");
      target.image = (BoxerImageView)finder.castView((View)finder.findRequiredView(source, R.id.feed_item_article_image, "field \'image\'"), R.id.feed_item_article_image, "field \'image\'");
      target.gradient = (View)finder.findRequiredView(source, R.id.player_gradient, "field \'gradient\'");
      target.playIcon = (View)finder.findRequiredView(source, R.id.player_play_icon, "field \'playIcon\'");
      target.spinner = (ProgressBar)finder.castView((View)finder.findRequiredView(source, R.id.player_spinner, "field \'spinner\'"), R.id.player_spinner, "field \'spinner\'");
      return unbinder;
   }

   @Override
   protected VideoItemViewHolder$$ViewBinder$InnerUnbinder<T> createUnbinder(T target) {
      return new VideoItemViewHolder$$ViewBinder$InnerUnbinder<>(target);
   }
}
