package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import ads.SignInManager
import app.onboarding.LoginResult
import flipboard.core.R

/**
 * The screen that signs the user in to a Flipboard account (email or username and password), or
 * creates one (with a full name) when started for sign-up. It ends with RESULT_OK once the server
 * accepted the account, telling in [EXTRA_LOGGED_INTO_EXISTING_ACCOUNT] whether it was an existing
 * one; going back ends it with RESULT_CANCELED. The launcher functions hand the outcome to a
 * callback as a [LoginResult].
 */
class AccountLoginActivity : AccountLoginActivityBase() {

    private lateinit var nameInput: EditText
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var errorText: TextView
    private lateinit var submitButton: Button
    private lateinit var busyView: ProgressBar
    private var isSignUp = false

    override fun getScreenName(): String = "account_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_login)
        isSignUp = intent.getBooleanExtra(EXTRA_IS_SIGN_UP, false)
        nameInput = findViewById(R.id.account_login_name)!!
        emailInput = findViewById(R.id.account_login_email)!!
        passwordInput = findViewById(R.id.account_login_password)!!
        errorText = findViewById(R.id.account_login_error)!!
        submitButton = findViewById(R.id.account_login_submit)!!
        busyView = findViewById(R.id.account_login_busy)!!
        showMode()
        submitButton.setOnClickListener { submit() }
        // The first launch's sign-in also lets a new user create an account.
        findViewById<TextView>(R.id.account_login_create)!!.apply {
            visibility = if (!isSignUp && intent.getBooleanExtra(EXTRA_SHOW_FIRST_LAUNCH, false)) View.VISIBLE else View.GONE
            setOnClickListener { isSignUp = true; visibility = View.GONE; showMode() }
        }
    }

    private fun showMode() {
        findViewById<TextView>(R.id.account_login_title)!!.setText(if (isSignUp) R.string.account_login_sign_up_title else R.string.account_login_title)
        nameInput.visibility = if (isSignUp) View.VISIBLE else View.GONE
        submitButton.setText(if (isSignUp) R.string.account_sign_up_button else R.string.account_login_button)
    }

    private fun submit() {
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.account_login_missing_fields))
            return
        }
        errorText.visibility = View.GONE
        setBusy(true)
        val listener = object : SignInManager.SignInResultListener {
            override fun onSignInSuccess(signInMethod: SignInManager.SignInMethod, newUser: Boolean, credentials: SignInManager.Credentials?) {
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_LOGGED_INTO_EXISTING_ACCOUNT, !isSignUp))
                finish()
            }

            override fun onSignInError(errorMsg: String?, credentials: SignInManager.Credentials?) {
                setBusy(false)
                showError(errorMsg ?: getString(R.string.account_login_failed))
            }
        }
        if (isSignUp) {
            val fullName = nameInput.text.toString().trim().takeIf { it.isNotEmpty() }
            SignInManager.signInWithPassword(email, password, fullName, null, listener)
        } else {
            SignInManager.signInWithEmail(email, password, null, true, listener)
        }
    }

    private fun setBusy(busy: Boolean) {
        busyView.visibility = if (busy) View.VISIBLE else View.GONE
        submitButton.isEnabled = !busy
    }

    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    /** The sign-in screen's view model, which the dependency component makes with the app's Branch provider. */
    class AccountLoginViewModel(val branchProvider: branch.BranchProvider) : androidx.lifecycle.ViewModel()

    companion object Launcher {
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_IS_SIGN_UP = "extra_is_sign_up"
        const val EXTRA_SHOW_FIRST_LAUNCH = "extra_show_first_launch"
        const val EXTRA_ENTER_MAGAZINE_FROM_ONBOARDING = "extra_enter_magazine_from_onboarding"
        const val EXTRA_TOPIC_NAME = "extra_topic_name"
        const val EXTRA_LOGGED_INTO_EXISTING_ACCOUNT = "extra_logged_into_existing_account"
        const val REQUEST_CODE_LOGIN = 7001

        @JvmStatic
        fun createIntent(context: Context, navFrom: String, isSignUp: Boolean): Intent =
            Intent(context, AccountLoginActivity::class.java)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_IS_SIGN_UP, isSignUp)

        /**
         * Opens the login screen ([isLogin]) or the sign-up screen ([isSignUp]) and calls [onResult]
         * with how it ended.
         */
        @JvmStatic
        fun startLoginFlow(
            activity: FlipboardActivity,
            navFrom: String,
            isSignUp: Boolean = false,
            shouldShowFirstLaunch: Boolean = false,
            isLogin: Boolean = !isSignUp,
            shouldEnterMagazineFromOnboarding: Boolean = false,
            requestCode: Int = REQUEST_CODE_LOGIN,
            onResult: (LoginResult) -> Unit,
        ) {
            val intent = createIntent(activity, navFrom, isSignUp && !isLogin)
                .putExtra(EXTRA_SHOW_FIRST_LAUNCH, shouldShowFirstLaunch)
                .putExtra(EXTRA_ENTER_MAGAZINE_FROM_ONBOARDING, shouldEnterMagazineFromOnboarding)
            start(activity, intent, requestCode, onResult)
        }

        /**
         * Asks the user to sign in before an action (such as following [topicNavTarget]'s topic)
         * and calls [onComplete] with how the sign-in ended.
         */
        @JvmStatic
        fun startWithAction(
            activity: FlipboardActivity,
            fromUsageNav: String,
            topicNavTarget: TopicTarget?,
            onComplete: (LoginResult) -> Unit,
        ) {
            val intent = createIntent(activity, fromUsageNav, false)
                .putExtra(EXTRA_TOPIC_NAME, topicNavTarget?.topicName)
            start(activity, intent, REQUEST_CODE_LOGIN, onComplete)
        }

        private fun start(activity: FlipboardActivity, intent: Intent, requestCode: Int, onResult: (LoginResult) -> Unit) {
            activity.startActivityWithCallback(intent, requestCode) { _, resultCode, data ->
                val success = resultCode == Activity.RESULT_OK
                onResult(
                    LoginResult(
                        resultCode,
                        success,
                        success,
                        data?.getBooleanExtra(EXTRA_LOGGED_INTO_EXISTING_ACCOUNT, false) ?: false,
                        data,
                    )
                )
            }
        }
    }
}
