/*
 * Asks the user to confirm logging out in a dialog and reports the outcome as the activity result.
 * The result starts as RESULT_CANCELED, so leaving without confirming reports a cancel. The
 * negative button finishes the activity. Confirming sets RESULT_OK, dismisses the dialog and
 * passes this activity to the manager's logout.
 */
package flipboard.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.util2.StringFormatter;

import flipboard.core.R;
import flipboard.service.FlipboardManager;

import dialogs.AlertDialogFragment;

import dialogs.DialogCallback;

public class LogOutActivity extends FlipboardActivity {
    @Override
    public String getScreenName() {
        return "logout";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(Activity.RESULT_CANCELED);

        AlertDialogFragment confirmDialogFragment = new AlertDialogFragment();
        confirmDialogFragment.setTitle(StringFormatter.format(getString(R.string.confirm_log_out_title_format), "Pagefold"));
        confirmDialogFragment.setPositiveButton(R.string.log_out);
        confirmDialogFragment.setNegativeButton(R.string.cancel_button);
        confirmDialogFragment.setMessage(R.string.confirm_sign_out_msg_flipboard);
        confirmDialogFragment.setListener(new DialogCallback() {
            @Override
            public void onConfirm(DialogFragment currentDialog) {
                // RESULT_OK is set before logout starts, so it is already in place whenever this
                // activity finishes.
                setResult(Activity.RESULT_OK);
                currentDialog.dismiss();

                FlipboardManager.getInstance2().logoutWithActivity(LogOutActivity.this);
            }

            @Override
            public void onNegative(DialogFragment currentDialog) {
                super.onNegative(currentDialog);
                finish();
            }
        });
        confirmDialogFragment.show(getSupportFragmentManager(), "sign_out");
    }
}
