/*
 * Binds and clears InstallFlipboardDialog's installFlipboard button through the ButterKnife binder
 * interfaces. bind finds the required view by id, casts it into the field and returns an unbinder
 * holding the target. unbind nulls the field and then the target, so a second call throws
 * IllegalStateException.
 */
package flipboard.boxer.gui;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.boxer.app.R;

public class InstallFlipboardDialog$$ViewBinder<T extends InstallFlipboardDialog> implements ViewBinder<T> {

    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // findRequiredView fails with the field description in its message when no view has this
        // id.
        view = finder.findRequiredView(source, R.id.install_flipboard, "field 'installFlipboard'");
        target.installFlipboard = finder.castView(view, R.id.install_flipboard, "field 'installFlipboard'");
        return unbinder;
    }

    /**
     * Overridable so a subclass binder can return an unbinder that also clears its own fields.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<T>(target);
    }

    public static class InnerUnbinder<T extends InstallFlipboardDialog> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            T target = this.target;
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            unbindViews(target);

            this.target = null;
        }

        protected void unbindViews(T target) {
            target.installFlipboard = null;
        }
    }
}
