/*
 * Binds a login dialog's sign-in and sign-up buttons from its layout. Each lookup throws if the id
 * is missing or the view is not a Button, and unbind nulls both buttons and refuses a second call.
 */
package flipboard.boxer.gui;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;

public class LoginDialog_ViewBinding implements Unbinder {
    private LoginDialog target;

    public LoginDialog_ViewBinding(LoginDialog target, View source) {
        this.target = target;

        target.signIn = Utils.findRequiredViewAsType(source, R.id.sign_in, "field 'signIn'", Button.class);
        target.signUp = Utils.findRequiredViewAsType(source, R.id.sign_up, "field 'signUp'", Button.class);
    }

    @Override
    public void unbind() {
        // Copied to a local so the field can be cleared before the dialog's own fields are.
        LoginDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.signIn = null;
        target.signUp = null;
    }
}
