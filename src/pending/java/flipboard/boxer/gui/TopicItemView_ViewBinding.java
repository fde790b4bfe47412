/*
 * Stores the topic item's image, colour, title, drag handle, check, check box and fold views on
 * the item view, and clears every one of them on unbind. No click handlers are attached here, so
 * unbind has only fields to clear.
 */
package flipboard.boxer.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;

public class TopicItemView_ViewBinding implements Unbinder {
  private TopicItemView target;

  public TopicItemView_ViewBinding(TopicItemView target, View source) {
    this.target = target;

    target.topicImage = Utils.b(source, R.id.topic_image, "field 'topicImage'", ImageView.class);
    // Views kept as plain View go through the required lookup, which throws naming the field if
    // the id is missing from the item layout.
    target.topicColor = Utils.findRequiredView(source, R.id.topic_color, "field 'topicColor'");
    target.title = Utils.b(source, R.id.title, "field 'title'", TextView.class);
    target.dragHandle = Utils.findRequiredView(source, R.id.drag_handle, "field 'dragHandle'");
    target.check = Utils.b(source, R.id.check, "field 'check'", ImageView.class);
    target.checkBox = Utils.findRequiredView(source, R.id.check_box, "field 'checkBox'");
    target.fold = Utils.findRequiredView(source, R.id.fold, "field 'fold'");
    target.foldImage = Utils.b(source, R.id.fold_image, "field 'foldImage'", ImageView.class);
    target.foldText = Utils.b(source, R.id.fold_text, "field 'foldText'", TextView.class);
  }

  @Override
  public final void unbind() {
    TopicItemView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call throw instead of running again.
    this.target = null;

    target.topicImage = null;
    target.topicColor = null;
    target.title = null;
    target.dragHandle = null;
    target.check = null;
    target.checkBox = null;
    target.fold = null;
    target.foldImage = null;
    target.foldText = null;
  }
}
