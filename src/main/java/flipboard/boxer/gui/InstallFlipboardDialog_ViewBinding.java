/*
 * Finds the install button in a dialog's layout, requiring it to be a Button, and assigns it to
 * the dialog; unbind nulls it and throws on a second call.
 */
package flipboard.boxer.gui;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.boxer.app.R;

public class InstallFlipboardDialog_ViewBinding implements Unbinder {
    private InstallFlipboardDialog target;

    public InstallFlipboardDialog_ViewBinding(InstallFlipboardDialog target, View source) {
        this.target = target;

        target.installFlipboard = Utils.findRequiredViewAsType(source, R.id.install_flipboard, "field 'installFlipboard'", Button.class);
    }

    @Override
    public void unbind() {
        InstallFlipboardDialog target = this.target;
        // A null target means unbind already ran.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.installFlipboard = null;
    }
}
