/*
 * Binds and clears LoginDialog's signIn and signUp buttons through the ButterKnife binder
 * interfaces. bind finds each required view by id, casts it into its field and returns an unbinder
 * holding the target. unbind nulls both fields and then the target, so a second call throws
 * IllegalStateException.
 */
package flipboard.boxer.gui;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.boxer.app.R;

public class LoginDialog$$ViewBinder<T extends LoginDialog> implements ViewBinder<T> {

    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // Both buttons are required; a missing id fails here with the field description in the
        // message.
        view = finder.findRequiredView(source, R.id.sign_in, "field 'signIn'");
        target.signIn = finder.castView(view, R.id.sign_in, "field 'signIn'");
        view = finder.findRequiredView(source, R.id.sign_up, "field 'signUp'");
        target.signUp = finder.castView(view, R.id.sign_up, "field 'signUp'");
        return unbinder;
    }

    /**
     * Overridable so a subclass binder can return an unbinder that also clears its own fields.
     */
    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<T>(target);
    }

    public static class InnerUnbinder<T extends LoginDialog> implements Unbinder {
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

        /**
         * Clears both fields so the activity keeps no references to the views after unbinding.
         */
        protected void unbindViews(T target) {
            target.signIn = null;
            target.signUp = null;
        }
    }
}
