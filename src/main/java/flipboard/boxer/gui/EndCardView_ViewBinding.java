/*
 * ButterKnife binding for EndCardView. The constructor looks up the background image, the topic
 * container and the rate-me stub in the source view and stores them in the target's fields; each
 * lookup is required and fails if the id is absent. unbind sets the same three fields back to
 * null.
 */
package flipboard.boxer.gui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.image.BoxerImageView;

public class EndCardView_ViewBinding implements Unbinder {
  private EndCardView target;

  public EndCardView_ViewBinding(EndCardView target, View source) {
    this.target = target;

    target.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", BoxerImageView.class);
    target.topicContainer = Utils.findRequiredViewAsType(source, R.id.topic_container, "field 'topicContainer'", ViewGroup.class);
    target.endCardStub = Utils.findRequiredViewAsType(source, R.id.end_card_rate_me_stub, "field 'endCardStub'", ViewStub.class);
  }

  @Override
  public final void unbind() {
    EndCardView target = this.target;
    // A second unbind throws, because the first call nulls target before clearing the fields
    // through the local copy.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.background = null;
    target.topicContainer = null;
    target.endCardStub = null;
  }
}
