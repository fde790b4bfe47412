package flipboard.service;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;

import androidx.lifecycle.Lifecycle;
import dialogs.AlertDialogFragment;
import dialogs.DialogCallback;
import dialogs.ProgressDialogFragment;

/**
 * Dialogs are found again by fragment tag ("loading", "authenticating", "error"), so each tag
 * stands for one dialog per activity.
 */
public class DialogHelper {
    
    /**
     * Dismiss the dialog.
     */
    static void dismissDialog(final FlipboardActivity activity, final String tag) {
        // Whatever fragment is registered under this tag must be a DialogFragment, or the cast
        // throws ClassCastException.
        final DialogFragment previousFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (previousFragment != null) {
            previousFragment.dismiss();
        }
    }
    
    /**
     * Dismiss a visible dialog on the main thread, if the activity is still resumed.
     */
    public static void dismissDialogSafely(final FlipboardActivity activity, final String tag) {
        if (activity == null) {
            return;
        }

        // Posting to the main thread lets callers use this from any thread.
        FlipboardManager manager = FlipboardManager.getInstance2();
        manager.runOnMain(new Runnable() {
            
            @Override
            public void run() {
                // Resumed state is checked when the runnable runs, not when it was posted, because
                // the activity may have paused in between.
                if (isResumed(activity)) {
                    final DialogFragment previousFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                    if (previousFragment != null) {
                        previousFragment.dismiss();
                    }
                }
            }
        });
    }

    /**
     * A null or non-resumed activity counts as having no dialog, so callers go on to post and the
     * runnable re-checks isResumed.
     */
    private static boolean hasDialog(FlipboardActivity activity, String tag) {
        if (activity == null || !isResumed(activity)) {
            return false;
        } else {
            return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
        }
    }

    /**
     * Display a loading dialog to user.
     */
    public static void showLoadingDialog(final FlipboardActivity activity) {
        if (activity == null) {
            return;
        } else if (hasDialog(activity, "loading")) {
            return;
        }

        FlipboardManager manager = FlipboardManager.getInstance2();
        manager.runOnMain(new Runnable() {
            @Override
            public void run() {
                final AlertDialogFragment dialog = new ProgressDialogFragment();
                if (isResumed(activity)) {
                    // The user cannot dismiss it; it stays until dismissed by tag, e.g.
                    // dismissDialogSafely(activity, "loading").
                    dialog.setAllowCancel(false);
                    dialog.setMessage(R.string.loading);
                    dialog.show(activity.getSupportFragmentManager(), "loading");
                }
            }
        });
    }
    
    /**
     * Show a "authenticating" dialog to the user.
     */
    public static void showAuthenticatingDialog(final FlipboardActivity activity) {
        if (activity == null) {
            return;
        } else if (hasDialog(activity, "authenticating")) {
            return;
        }

        FlipboardManager manager = FlipboardManager.getInstance2();
        manager.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (isResumed(activity)) {
                    final AlertDialogFragment dialog = new ProgressDialogFragment();
                    // Unlike the loading dialog, setDismissible is not called, so the dialog's
                    // default applies.
                    dialog.setMessage(R.string.authenticating);
                    dialog.show(activity.getSupportFragmentManager(), "authenticating");
                }
            }
        });
    }

    /**
     * Show an error dialog with an OK button, replacing any error dialog already shown.
     *
     * @param finishOnDismiss if true. finish activity when modal is dismissed.
     */
    public static void showErrorDialog(final FlipboardActivity activity, final String title, final String message, final boolean finishOnDismiss) {
        if (activity == null) {
            return;
        }
        FlipboardManager.getInstance2().runOnMain(new Runnable() {
            @Override
            public void run() {
                if (isResumed(activity)) {
                    // Dismiss any earlier error dialog first so only the newest message is left
                    // under the "error" tag.
                    DialogHelper.dismissDialog(activity, "error");
                    AlertDialogFragment dialog = new AlertDialogFragment();
                    dialog.setTitle(title);
                    dialog.setMessage(message);
                    dialog.setPositiveButton(R.string.ok_button);

                    dialog.setListener(new DialogCallback() {
                        @Override
                        public void onDismiss(DialogFragment dialog) {
                            super.onDismiss(dialog);
                            if (finishOnDismiss) {
                                // This is the dialog's own activity at dismiss time, and it
                                // shadows the parameter; it is null once the dialog is detached.
                                Activity activity = dialog.getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        }
                    });
                    dialog.show(activity.getSupportFragmentManager(), "error");
                }
            }
        });
    }

    /** The activity is in front (resumed): a dialog may be shown or dismissed. */
    private static boolean isResumed(FlipboardActivity activity) {
        return activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }
}
