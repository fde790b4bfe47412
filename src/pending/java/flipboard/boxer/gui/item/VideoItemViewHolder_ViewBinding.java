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
    // The super constructor binds the ItemViewHolder fields first, including image. This
    // constructor then assigns image again from feed_item_article_image, so the later value wins.
    super(target, source);

    this.target = target;

    target.playerContainer = Utils.b(source, R.id.player_container, "field 'playerContainer'", FixedAspectRatioFrameLayout.class);
    target.image = Utils.b(source, R.id.feed_item_article_image, "field 'image'", BoxerImageView.class);
    target.gradient = Utils.findRequiredView(source, R.id.player_gradient, "field 'gradient'");
    target.playIcon = Utils.findRequiredView(source, R.id.player_play_icon, "field 'playIcon'");
    target.spinner = Utils.b(source, R.id.player_spinner, "field 'spinner'", ProgressBar.class);
    target.vastFooterLayout = Utils.findRequiredView(source, R.id.vast_video_footer, "field 'vastFooterLayout'");
    target.vastLabel = Utils.b(source, R.id.vast_video_label, "field 'vastLabel'", TextView.class);
    target.captionTextView = Utils.b(source, R.id.vast_video_caption, "field 'captionTextView'", TextView.class);
    target.vastCallToActionButton = Utils.b(source, R.id.vast_call_to_action, "field 'vastCallToActionButton'", TextView.class);
    target.titleTextView = Utils.b(source, R.id.video_title, "field 'titleTextView'", TextView.class);
  }

  @Override
  public final void unbind() {
    VideoItemViewHolder target = this.target;
    // Each level keeps its own target, so this check covers only this level. The chain through
    // super.unbind checks the other levels in turn.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.playerContainer = null;
    target.image = null;
    target.gradient = null;
    target.playIcon = null;
    target.spinner = null;
    target.vastFooterLayout = null;
    target.vastLabel = null;
    target.captionTextView = null;
    target.vastCallToActionButton = null;
    target.titleTextView = null;

    // This chains to ItemViewHolder_ViewBinding.unbind and then to the base, so all three levels
    // clear their fields. image is nulled here and again one level up.
    super.unbind();
  }
}
