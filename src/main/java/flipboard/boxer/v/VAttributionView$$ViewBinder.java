/*
 * Fills VAttributionView's publisher, timestamp and read-state views from its inflated children.
 * All three are required, so VAttributionView.setItem can use them without null checks.
 */
package flipboard.boxer.v;

import android.view.View;

import butterknife.internal.Utils;

import android.widget.ImageView;
import android.widget.TextView;

import flipboard.boxer.app.R;

public class VAttributionView$$ViewBinder<T extends VAttributionView> {

    public void bind(T target, View source) {
        target.publisher = Utils.findRequiredViewAsType(source, R.id.publisher, "field 'publisher'", TextView.class);
        target.timestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'timestamp'", TextView.class);
        target.readState = Utils.findRequiredViewAsType(source, R.id.read_state, "field 'readState'", ImageView.class);
    }

    public void unbind(T target) {
        target.publisher = null;
        target.timestamp = null;
        target.readState = null;
    }
}
