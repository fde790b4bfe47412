package flipboard.boxer.v;

import butterknife.ButterKnife;

import flipboard.boxer.app.R;

public class VAttributionView$$ViewBinder<T extends VAttributionView> implements ButterKnife.ViewBinder<T> {

    /**
     * All three attribution views are required. A layout missing any of them throws when bound.
     */
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.publisher = finder.castView(finder.findRequiredView(source, R.id.publisher, "field 'publisher'"), R.id.publisher, "field 'publisher'");
        target.timestamp = finder.castView(finder.findRequiredView(source, R.id.timestamp, "field 'timestamp'"), R.id.timestamp, "field 'timestamp'");
        target.readState = finder.castView(finder.findRequiredView(source, R.id.read_state, "field 'readState'"), R.id.read_state, "field 'readState'");
    }

    /**
     * Clears every view reference VAttributionView holds.
     */
    @Override
    public void unbind(T target) {
        target.publisher = null;
        target.timestamp = null;
        target.readState = null;
    }
}
