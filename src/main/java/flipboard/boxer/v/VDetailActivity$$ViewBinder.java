/*
 * Finds the detail screen's five views by id under a root view and stores them in the activity's
 * fields, casting the article view to its widget type; unbind sets the same five fields back to
 * null.
 */
package flipboard.boxer.v;

import android.view.View;

import butterknife.internal.Utils;

import flipboard.eap.gui.FlipmagArticleView;

import flipboard.boxer.app.R;

public class VDetailActivity$$ViewBinder<T extends VDetailActivity> {
    public void bind(T target, View source) {
        View view;
        // The last argument names the target field, so the error raised for an id missing from
        // source says which field failed.
        view = Utils.findRequiredView(source, R.id.flip_mag, "field 'articleView'");
        target.articleView = Utils.castView(view, R.id.flip_mag, "field 'articleView'", FlipmagArticleView.class);
        view = Utils.findRequiredView(source, R.id.loading, "field 'loading'");
        target.loading = view;
        view = Utils.findRequiredView(source, R.id.loading_header, "field 'loadingHeader'");
        target.loadingHeader = view;
        view = Utils.findRequiredView(source, R.id.progress, "field 'loadingHeaderProgressIndicator'");
        target.loadingHeaderProgressIndicator = view;
        view = Utils.findRequiredView(source, R.id.fixed_header, "field 'fixedHeader'");
        target.fixedHeader = view;
    }

    /**
     * Only clears references and touches no views; bind must run again before the fields are used.
     */
    public void unbind(T target) {
        target.articleView = null;
        target.loading = null;
        target.loadingHeader = null;
        target.loadingHeaderProgressIndicator = null;
        target.fixedHeader = null;
    }
}
