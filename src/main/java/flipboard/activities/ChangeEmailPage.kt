/*
 * Builds the change-email screen as a presenter. It inflates the form, shows the email of the
 * current "flipboard" account, and validates the new-email and password fields as the user types.
 * Per-field watchers set error text on the input layouts, and a shared watcher then reads those
 * errors to enable or disable the save button. Saving, from the button or a keyboard action, sends
 * the new email and password to the API. On success the user's services are refreshed, the
 * SmartLock credential is swapped for the new email where possible, and the activity finishes; on
 * failure an error is logged and the button is restored.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import sso.SmartLockHelper
import sso.SocialHelperFactory
import org.apache.commons.lang3.StringUtils
import messages.AppLogger
import app.util2.getColorCompat
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import app.rx.LoggingDisposableObserver

internal class ChangeEmailPage(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    override val title: String? = activity.getString(R.string.change_email)
    override val pageName: String = "change_email"
    @SuppressLint("InflateParams")
    private val root: View = LayoutInflater.from(activity).inflate(R.layout.change_email, null)
    private val currentEmailView: TextView = root.requireViewById(R.id.change_email_current)
    private val newEmailLayout: TextInputLayout = root.requireViewById(R.id.change_email_new_input_layout)
    private val newEmailField: TextView = root.requireViewById(R.id.change_email_new)
    private val passwordLayout: TextInputLayout = root.requireViewById(R.id.change_email_password_input_layout)
    private val passwordField: TextView = root.requireViewById(R.id.change_email_password)
    private val saveButton: IconButton = root.requireViewById(R.id.change_email_button)
    private val grayColor: Int = activity.getColorCompat(R.color.gray_medium)
    private val redColor: Int = activity.getColorCompat(R.color.brand_red)
    private val whiteColor: Int = activity.getColorCompat(R.color.white)
    private val white30Color: Int = activity.getColorCompat(R.color.white_30)
    /**
     * Null when the factory reports SmartLock as unavailable; every use below checks for null, so
     * credential handling is skipped in that case.
     */
    private val socialHelper: SmartLockHelper? = if (SocialHelperFactory.isAvailable(activity)) SmartLockHelper(activity) else null

    /**
     * Read once at construction. The new-email validation and the credential deletion after saving
     * both use this snapshot, not the account as refreshed by the server.
     */
    private val currentAccountEmail = FlipboardManager.instance.currentUser.getAccount("flipboard")?.email

    override val view: View
        get() = root

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards every activity result to the helper when it exists; the result code itself is
        // not passed on.
        socialHelper?.onActivityResult(requestCode, data)
    }

    init {
        currentEmailView.text = currentAccountEmail

        // Wire up error checking for input fields
        val requiredMessage = activity.getString(R.string.fl_account_reason_required)
        val invalidEmailMessage = activity.getString(R.string.fl_account_reason_invalid_email)
        newEmailField.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val newEmail = editable.toString()
                newEmailLayout.error = when {
                    StringUtils.isBlank(newEmail) -> {
                        requiredMessage
                    }
                    !Patterns.EMAIL_ADDRESS.matcher(newEmail).matches() -> {
                        invalidEmailMessage
                    }
                    newEmail == currentAccountEmail -> {
                        invalidEmailMessage
                    }
                    else -> {
                        null
                    }
                }
            }
        })
        passwordField.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val password = editable.toString()
                passwordLayout.error = if (StringUtils.isBlank(password)) requiredMessage else null
            }
        })

        // Enable the save button only if both fields are filled out and there isn't an error
        val textWatcher = object : SimpleTextWatcher() {
            // Text watchers on a field run in the order they were added, so the per-field watcher
            // above has already set or cleared its error when this one reads the layouts.
            override fun afterTextChanged(s: Editable) {
                val filledOut = !StringUtils.isBlank(newEmailField.text) && !StringUtils.isBlank(passwordField.text)
                val valid = newEmailLayout.error == null && passwordLayout.error == null
                updateButtonState(filledOut && valid)
            }
        }
        newEmailField.addTextChangedListener(textWatcher)
        passwordField.addTextChangedListener(textWatcher)

        // Submit on enter or done keys
        val listener = TextView.OnEditorActionListener { _, actionId, event ->
            val filledOut = !StringUtils.isBlank(newEmailField.text) && !StringUtils.isBlank(passwordField.text)
            val valid = newEmailLayout.error == null && passwordLayout.error == null
            val isEnterKey = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
            // Submits only for the Done action or a hardware Enter key event, and only under the
            // same conditions that enable the button. Returning false otherwise lets the keyboard
            // handle the action normally.
            val go = filledOut && valid && (actionId == EditorInfo.IME_ACTION_DONE || isEnterKey)
            if (go) {
                submitChange()
            }
            go
        }
        newEmailField.setOnEditorActionListener(listener)
        passwordField.setOnEditorActionListener(listener)

        saveButton.setOnClickListener { submitChange() }

        // The button starts disabled; only a text change in one of the fields can enable it.
        updateButtonState(false)
    }

    private fun submitChange() {
        // Keyboard submission also passes through this check, so it is refused whenever the button
        // is not clickable.
        if (!saveButton.isClickable) {
            return
        }

        AppLogger.logScreenView(root)

        saveButton.showLoading(activity.getString(R.string.updating_account))

        val password = passwordField.text.toString()
        // The request is subscribed on the IO scheduler and its result is handled on the
        // computation scheduler. The captured password is reused below for the SmartLock save.
        FlipboardManager.instance.apiClient.service.updateUserEmail(newEmailField.text.toString(), password)
                .subscribeOnIo()
                .observeOnComputation()
                .doOnNext { updateAccountResponse ->
                    if (updateAccountResponse.success) {
                        // Replaces the user's services with those returned by the server, then
                        // reads the "flipboard" account again so its email reflects the update.
                        val newAccount = FlipboardManager.instance.let {
                            it.currentUser.updateServices(updateAccountResponse.myServices)
                            it.currentUser.getAccount("flipboard")
                        }

                        val newEmail = newAccount?.email

                        // Credentials are swapped only when the helper exists and both the old and
                        // new emails are non-blank; otherwise the activity finishes at once.
                        if (socialHelper != null && currentAccountEmail != null && !StringUtils.isBlank(currentAccountEmail) &&
                                newEmail != null && !StringUtils.isBlank(newEmail)) {
                            // The new credential is saved only after the old one has been deleted.
                            // The activity finishes from the save callback, or right away if the
                            // deletion reports failure.
                            socialHelper.deleteCredential(currentAccountEmail) { result: Boolean ->
                                if (result) {
                                    // After old credential has been deleted from SmartLock, save the new credential
                                    socialHelper.saveCredential(activity, newEmail, password, 3000) { activity.finish() }
                                } else {
                                    activity.finish()
                                }
                            }
                        } else {
                            activity.finish()
                        }
                    } else {
                        var errormessage: String? = updateAccountResponse.errormessage
                        // Being offline overrides any server message. Otherwise a missing or blank
                        // server message falls back to the generic failure title.
                        if (!FlipboardManager.instance.networkManager.isConnected()) {
                            errormessage = activity.getString(R.string.network_not_available)
                        } else if (errormessage == null || StringUtils.isBlank(errormessage)) {
                            errormessage = activity.getString(R.string.updateaccount_failed_title)
                        }
                        AppLogger.logError(activity, errormessage)
                        saveButton.hideLoading()
                    }
                }
                .doOnError { saveButton.hideLoading() }
                .subscribe(LoggingDisposableObserver())
    }

    /**
     * Sets the enabled state and swaps colours: white text on brand red when enabled, faded white
     * text on gray when disabled.
     */
    private fun updateButtonState(enabled: Boolean) {
        saveButton.isEnabled = enabled
        if (enabled) {
            saveButton.setTextColor(whiteColor)
            saveButton.setBackgroundTintColor(redColor)
        } else {
            saveButton.setTextColor(white30Color)
            saveButton.setBackgroundTintColor(grayColor)
        }
    }
}
