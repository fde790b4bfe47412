/*
 * Binds the profile layout and recycler grid to the profile activity, and attaches debounced click
 * handlers to its up and settings buttons. The two buttons are held by this binding rather than by
 * the activity, so unbind can remove their listeners after clearing the activity's fields. The
 * settings handler passes the clicked view on to the activity; the up handler passes nothing.
 */
package flipboard.boxer.gui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;

public class ProfileActivity_ViewBinding implements Unbinder {
  private ProfileActivity target;

  private View settingsButton;

  private View upButton;

  public ProfileActivity_ViewBinding(final ProfileActivity target, View source) {
    this.target = target;

    target.profile = Utils.b(source, R.id.profile_layout, "field 'profile'", RelativeLayout.class);
    target.recyclerGrid = Utils.b(source, R.id.recycler_grid, "field 'recyclerGrid'", RecyclerView.class);
    upButton = Utils.findRequiredView(source, R.id.up_button, "method 'homeClick'");
    upButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.homeClick();
      }
    });
    settingsButton = Utils.findRequiredView(source, R.id.settings_button, "method 'settingsClick'");
    settingsButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.settingsClick(p0);
      }
    });
  }

  @Override
  public final void unbind() {
    ProfileActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.profile = null;
    target.recyclerGrid = null;

    // Removing the listeners drops the anonymous handlers, which hold the activity through the
    // captured target.
    upButton.setOnClickListener(null);
    upButton = null;
    settingsButton.setOnClickListener(null);
    settingsButton = null;
  }
}
