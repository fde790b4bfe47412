/*
 * Adds the video player views to an article item binding. The superclass constructor runs first,
 * so these lookups overwrite anything it set for the same fields. unbind is final here and ends by
 * passing control to the item and base unbinds.
 */
package flipboard.boxer.gui.item;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.FixedAspectRatioFrameLayout;
import flipboard.boxer.gui.image.BoxerImageView;

public class VideoItemViewHolder_ViewBinding extends ItemViewHolder_ViewBinding {
  private VideoItemViewHolder target;

  public VideoItemViewHolder_ViewBinding(VideoItemViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.playerContainer = Utils.findRequiredViewAsType(source, R.id.player_container, "field 'playerContainer'", FixedAspectRatioFrameLayout.class);
    // The superclass already bound image as optional. Binding it again as required makes a video
    // layout without feed_item_article_image fail at construction.
    target.image = Utils.findRequiredViewAsType(source, R.id.feed_item_article_image, "field 'image'", BoxerImageView.class);
    target.gradient = Utils.findRequiredView(source, R.id.player_gradient, "field 'gradient'");
    target.playIcon = Utils.findRequiredView(source, R.id.player_play_icon, "field 'playIcon'");
    target.spinner = Utils.findRequiredViewAsType(source, R.id.player_spinner, "field 'spinner'", ProgressBar.class);
  }

  @Override
  public final void unbind() {
    VideoItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.playerContainer = null;
    target.image = null;
    target.gradient = null;
    target.playIcon = null;
    // Clearing image here is repeated by the item unbind, which nulls it again harmlessly.
    target.spinner = null;

    super.unbind();
  }
}
