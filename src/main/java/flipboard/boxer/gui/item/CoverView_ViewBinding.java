/*
 * Fills the cover view's fields with views found by id in its layout, then nulls them all when
 * unbind is called. Every lookup here is required, so construction fails at once if any id is
 * missing from the layout. It also fails if a typed view is of a different class, rather than
 * leaving a null field behind. unbind may run only once per binding.
 */
package flipboard.boxer.gui.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.image.BoxerImageView;
import flipboard.boxer.gui.section.BoxerAttributionView;

public class CoverView_ViewBinding implements Unbinder {
  private CoverView target;

  public CoverView_ViewBinding(CoverView target, View source) {
    this.target = target;

    // A required lookup throws, quoting the field name, when the id is absent or the view is not
    // of the requested class.
    target.coverAttribution = Utils.findRequiredViewAsType(source, R.id.feed_attribution, "field 'coverAttribution'", BoxerAttributionView.class);
    target.coverOverlay = Utils.findRequiredView(source, R.id.cover_overlay, "field 'coverOverlay'");
    target.coverImage = Utils.findRequiredViewAsType(source, R.id.cover_image, "field 'coverImage'", BoxerImageView.class);
    target.topBar = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'topBar'", ViewGroup.class);
    target.coverLogo = Utils.findRequiredView(source, R.id.cover_logo, "field 'coverLogo'");
    target.coverHeading = Utils.findRequiredViewAsType(source, R.id.cover_heading, "field 'coverHeading'", TextView.class);
    target.coverSubheading = Utils.findRequiredViewAsType(source, R.id.cover_header_by_flipboard, "field 'coverSubheading'", TextView.class);
    target.coverOverflow = Utils.findRequiredView(source, R.id.cover_overflow, "field 'coverOverflow'");
    target.noNetworkText = Utils.findRequiredView(source, R.id.no_network_text, "field 'noNetworkText'");
  }

  @Override
  public final void unbind() {
    CoverView target = this.target;
    // A second unbind finds target already null and throws, so the binding cannot be released
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.coverAttribution = null;
    target.coverOverlay = null;
    target.coverImage = null;
    target.topBar = null;
    target.coverLogo = null;
    target.coverHeading = null;
    target.coverSubheading = null;
    target.coverOverflow = null;
    target.noNetworkText = null;
  }
}
