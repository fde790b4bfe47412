/*
 * Asks the user to sign in or sign up. When BoxerApplication.isFlipboardMissing() is true, both
 * buttons show an optional toast and open the download page through InstallFlipboardDialog.
 * Otherwise they open account screens through FlipboardUtil. Intent extras can request an
 * immediate account switch, a custom title and the toast text. Unless onSignInCancelled ran,
 * onDestroy posts SignInEvent(false) on the application's event bus.
 */
package flipboard.boxer.gui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.util.FlipboardUtil;

/**
 * Show a dialog that prompts the user to sign in.
 */
public class LoginDialog extends BoxerActivity {
    @BindView(R.id.sign_in)
    Button signIn;
    @BindView(R.id.sign_up)
    Button signUp;
    private String toastMessage;

    /**
     * Set only in onSignInCancelled; it stops onDestroy from posting the failure event.
     */
    private boolean signInCompleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean needsSignup = intent.getBooleanExtra("extra_auto_create", false);
        if(needsSignup) {
            FlipboardUtil.openAccountSwitch(this);
            // Clears the flag on the intent so later reads of it see false and do not open the
            // switch again.
            intent.putExtra("extra_auto_create", false);
        }

        setContentView(R.layout.dialog_login);

        toastMessage = intent.getStringExtra("extra_toast_message");
        String customTitle = intent.getStringExtra("extra_title");
        if (!TextUtils.isEmpty(customTitle)) {
            // Looked up directly because the title is not a bound field; this must come after
            // setContentView.
            TextView title = (TextView) findViewById(R.id.login_dialog_title);
            title.setText(customTitle);
        }
        ButterKnife.bind(this);

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BoxerApplication.isFlipboardMissing()) {
                    proceedAfterSignIn();
                } else {
                    FlipboardUtil.openAccountSelection(LoginDialog.this);
                }
            }
        });

        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BoxerApplication.isFlipboardMissing()) {
                    proceedAfterSignIn();
                } else {
                    FlipboardUtil.openAccountSwitch(LoginDialog.this);
                }
            }
        });
    }

    @Override
    protected void onSignInCancelled() {
        super.onSignInCancelled();
        // Prevents onDestroy from posting a failure event after the cancellation has been handled
        // here.
        signInCompleted = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!signInCompleted) {
            // Leaving the dialog any other way reports a failed sign-in to subscribers.
            BoxerApplication.instance.eventBus.post(new SignInEvent(false));
        }
    }

    /**
     * Runs when either button is clicked while isFlipboardMissing is true, using a fixed campaign
     * name for the download link.
     */
    final void proceedAfterSignIn() {
        if (!TextUtils.isEmpty(toastMessage)) {
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }

        InstallFlipboardDialog.openFlipboardDownload(this, BoxerApplication.isChinaConfig(), "briefing_publisher");
    }

    /**
     * Bus event carrying the sign-in outcome; this class only posts false.
     */
    public static class SignInEvent {
        public boolean signedIn;

        public SignInEvent(boolean signedIn) {
            this.signedIn = signedIn;
        }
    }
}
