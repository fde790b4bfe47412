/*
 * Builds a dialog with an accept button and a decline button. Accepting records the choice on the
 * application object, then calls the listener the host set. Declining finishes the host activity
 * and records nothing, so the question comes again. The listener is a plain field, so a fragment
 * the system recreates has no listener until the host sets it again.
 */
package flipboard.boxer.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;

/**
 * Asks, before the older feed loads anything, whether the app may use the network for it. Accepting is kept, so the
 * question comes once; declining closes the screen.
 */
public class DataUseDialogFragment extends DialogFragment {
    private DialogInterface.OnClickListener positiveListener;

    public static DataUseDialogFragment newInstance() {
        DataUseDialogFragment fragment = new DataUseDialogFragment();
        // Not cancellable, so back or a tap outside cannot dismiss it without an answer.
        fragment.setCancelable(false);
        return fragment;
    }

    /** Told after the reader accepted. */
    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_use_title)
                .setMessage(R.string.data_use_message)
                .setPositiveButton(R.string.data_use_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is stored before the listener runs, so whatever the listener
                        // starts already sees it.
                        BoxerApplication.instance.setDataUseAccepted(true);
                        // With no listener set, accepting only stores the choice and closes the
                        // dialog.
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(R.string.data_use_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .create();
    }
}
