/*
 * Progress dialog showing a message that, once shown, moves its window by the configured offsets
 * and gravity. The value -1 in offsetY, offsetX or gravity means unset: an unset offsetY shifts
 * the window up by a quarter of the display height, while unset offsetX and gravity keep the
 * window's own values.
 */
package flipboard.eap.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import flipboard.eap.R;

public class FLProgressDialog extends Dialog {

    protected int offsetY = -1;
    protected int offsetX = -1;
    protected int gravity = -1;

    long shownTime;

    private final ImageButton dismissButton;

    public FLProgressDialog(Activity context, String message) {
        super(context, R.style.ProgressDialog);
        setContentView(R.layout.progress_layout);
        ((TextView) findViewById(R.id.text)).setText(message);
        dismissButton = (ImageButton) findViewById(R.id.dimiss_button);
        setCancelable(true);
    }

    public FLProgressDialog(Activity context, int resId) {
        this(context, context.getResources().getString(resId));
    }

    @Override
    public void show() {
        try {
            super.show();

            WindowManager.LayoutParams params = getWindow().getAttributes();
            if (offsetY == -1) {
                // A display 1920 pixels high gives y = -480.
                params.y = - ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() / 4;
            } else {
                params.y = offsetY;
            }
            if (offsetX != -1)
                params.x = offsetX;
            if (gravity != -1)
                params.gravity = gravity;
            getWindow().setAttributes(params);
        } catch (IllegalStateException | WindowManager.BadTokenException e) {
        }
        // Set even when showing failed, since the exceptions above are swallowed.
        shownTime = System.currentTimeMillis();
    }

}
