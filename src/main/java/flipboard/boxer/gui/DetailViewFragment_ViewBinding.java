/*
 * Looks up four required views in a fragment's inflated layout and stores them in the fragment's
 * fields; unbind later clears them. The constructor must run first, and unbind may run only once.
 */
package flipboard.boxer.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;

public class DetailViewFragment_ViewBinding implements Unbinder {
    private DetailViewFragment target;

    /**
     * Each lookup throws if its id is missing from source, and the quoted field name appears in
     * the error message.
     */
    public DetailViewFragment_ViewBinding(DetailViewFragment target, View source) {
        this.target = target;

        target.loading = Utils.findRequiredView(source, R.id.loading, "field 'loading'");
        target.loadingHeader = Utils.findRequiredView(source, R.id.loading_header, "field 'loadingHeader'");
        target.loadingHeaderProgressIndicator = Utils.findRequiredView(source, R.id.progress, "field 'loadingHeaderProgressIndicator'");
        target.fixedHeader = Utils.findRequiredView(source, R.id.fixed_header, "field 'fixedHeader'");
    }

    @Override
    public void unbind() {
        DetailViewFragment target = this.target;
        // Because this.target is cleared right after this check, any later call to unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.loading = null;
        target.loadingHeader = null;
        target.loadingHeaderProgressIndicator = null;
        target.fixedHeader = null;
    }
}
