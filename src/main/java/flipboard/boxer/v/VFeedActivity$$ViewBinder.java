/*
 * Finds the feed screen's intro and flip views by id under a root view, casts each to its widget
 * type and stores it in the activity; unbind nulls both fields.
 */
package flipboard.boxer.v;

import android.view.View;

import butterknife.internal.Utils;

import flipboard.boxer.gui.IntroAnimationView;
import flipboard.flip.FlipView;

import flipboard.boxer.app.R;

public class VFeedActivity$$ViewBinder<T extends VFeedActivity> {
    public void bind(T target, View source) {
        View view;
        view = Utils.findRequiredView(source, R.id.intro, "field 'introView'");
        target.introView = Utils.castView(view, R.id.intro, "field 'introView'", IntroAnimationView.class);
        view = Utils.findRequiredView(source, R.id.flip, "field 'flipView'");
        target.flipView = Utils.castView(view, R.id.flip, "field 'flipView'", FlipView.class);
    }

    public void unbind(T target) {
        target.introView = null;
        target.flipView = null;
    }
}
