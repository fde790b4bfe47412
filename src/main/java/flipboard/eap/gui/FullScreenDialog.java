package flipboard.eap.gui;

import android.app.Dialog;
import android.view.View;

/** Shows a web page's full-screen view (a playing video) over the whole screen until it is dismissed. */
class FullScreenDialog extends Dialog {
    FullScreenDialog(View view) {
        super(view.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(view);
    }
}
