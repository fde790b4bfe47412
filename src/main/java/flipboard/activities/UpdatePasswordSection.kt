/*
 * Runs a password change screen with two fields. Per-field watchers set inline errors, and a
 * shared watcher enables the submit button only when both fields are filled and error-free.
 * Submitting, by button or keyboard action, calls changePassword off the main thread. On success
 * it hides the keyboard, may save the new credential through SmartLockHelper, then finishes the
 * activity. On failure it shows an error and restores the button, and onActivityResult forwards
 * results to the helper.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.rx.LoggingDisposableObserver
import app.util2.getColorCompat
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import sso.SmartLockHelper
import sso.SocialHelperFactory
import messages.AppLogger as UiUtil

class UpdatePasswordSection(private val activity: FlipboardActivity) : GenericActivity.Presenter {

    override val title = activity.getString(R.string.update_password)
    override val pageName = "update_password"

    @SuppressLint("InflateParams")
    override val view: android.view.View = LayoutInflater.from(activity).inflate(R.layout.update_password, null)

    private val existingInputLayout = view.requireViewById<TextInputLayout>(R.id.update_password_existing_input_layout)
    private val existingInput = view.requireViewById<EditText>(R.id.update_password_existing)
    private val newInputLayout = view.requireViewById<TextInputLayout>(R.id.update_password_new_input_layout)
    private val newInput = view.requireViewById<EditText>(R.id.update_password_new)

    private val submitButton = view.requireViewById<IconButton>(R.id.update_password_button)

    private val grayColor = activity.getColorCompat(R.color.gray_medium)
    private val redColor = activity.getColorCompat(R.color.brand_red)
    private val whiteColor = activity.getColorCompat(R.color.white)
    private val white30Color = activity.getColorCompat(R.color.white_30)

    /**
     * Null when SocialHelperFactory reports no support; the success path then finishes without
     * saving a credential, and onActivityResult does nothing.
     */
    private val helper = if (SocialHelperFactory.isAvailable(activity)) SmartLockHelper(activity) else null

    private val reasonRequired = activity.getString(R.string.fl_account_reason_required)
    /**
     * Formatted once here with the configured minimum length, while the new-password watcher
     * re-reads the config value on every change.
     */
    private val minLengthInfo = activity.getString(
        R.string.password_minimum_length_info_format,
        ConfigSettingsLoader.getConfig().passwordMinLength
    )

    init {
        existingInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                existingInputLayout.error = if (text.isBlank()) reasonRequired else null
            }
        })

        newInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                // For example, with a minimum of 8: blank or whitespace-only text gives
                // reasonRequired, "abc" gives minLengthInfo, and eight or more characters clear
                // the error.
                newInputLayout.error = when {
                    text.isBlank() -> reasonRequired
                    text.length < ConfigSettingsLoader.getConfig().passwordMinLength -> minLengthInfo
                    else -> null
                }
            }
        })

        // Added after the error watchers on each field. TextView calls its watchers in the order
        // added, so the error fields are already updated when this runs.
        val enableWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val hasExisting = !existingInput.text.isBlank()
                val hasNew = !newInput.text.isBlank()
                applySubmitState(hasExisting && hasNew && existingInputLayout.error == null && newInputLayout.error == null)
            }
        }

        existingInput.addTextChangedListener(enableWatcher)
        newInput.addTextChangedListener(enableWatcher)

        // The IME Done action or an Enter key submits only when neither field shows an error, and
        // the event is consumed only then. event is null for plain IME actions, hence the safe
        // call.
        val editorActionListener = TextView.OnEditorActionListener { _, actionId, event ->
            val submit = (actionId == EditorInfo.IME_ACTION_DONE ||
                    event?.keyCode == KeyEvent.KEYCODE_ENTER)
                    && existingInputLayout.error == null
                    && newInputLayout.error == null
            if (submit) {
                submit()
            }
            submit
        }

        existingInput.setOnEditorActionListener(editorActionListener)
        newInput.setOnEditorActionListener(editorActionListener)

        submitButton.setOnClickListener { submit() }

        // No error is set until a field is edited, so this disabled state is what holds back an
        // early submit.
        applySubmitState(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        helper?.onActivityResult(requestCode, data)
    }

    private fun submit() {
        // The keyboard path checks only the error fields, so empty, untouched fields are stopped
        // here by the disabled button.
        if (!submitButton.isEnabled || !submitButton.isClickable) {
            return
        }

        submitButton.showLoading(activity.getString(R.string.updating_account))
        val newPassword = newInput.text.toString()

        // The request runs on the IO scheduler, and its result is handled on the computation
        // scheduler.
        FlipboardManager.instance.apiClient.flapNetwork
            .changePassword(existingInput.text.toString(), newPassword)
            .subscribeOnIo()
            .observeOnComputation()
            .doOnNext {
                if (it.success) {
                    UiUtil.hideKeyboard(newInput)

                    val user = FlipboardManager.instance.currentUser.getAccount("flipboard")
                    val flipboardId = user?.username

                    // Without a flipboard account that has a username, or without the helper, the
                    // screen closes with no credential saved.
                    if (user == null || flipboardId == null || helper == null) {
                        activity.finish()
                        return@doOnNext
                    }

                    // If a credential is already saved for the username, the new one is saved
                    // under the username, otherwise under the email. The screen closes once saving
                    // calls back.
                    helper.checkSavedCredential(flipboardId) { exists ->
                        val currentId = if (exists) user.username else user.email
                        helper.saveCredential(activity, currentId!!, newPassword, 129) {
                            activity.finish()
                        }
                    }
                } else {
                    var message = it.errormessage
                    // Being offline overrides the server's message; otherwise a blank or missing
                    // message falls back to the generic failure title.
                    if (!FlipboardManager.instance.networkManager.isConnected()) {
                        message = activity.getString(R.string.network_not_available)
                    } else if (message.isNullOrBlank()) {
                        message = activity.getString(R.string.updateaccount_failed_title)
                    }

                    UiUtil.showError(activity, message!!)
                    submitButton.hideLoading()
                }
            }
            .doOnError {
                // On a stream error the button also leaves its loading state.
                submitButton.hideLoading()
            }
            .subscribe(LoggingDisposableObserver())
    }

    /**
     * Enabled shows white text on red, disabled shows faded white on gray. All four colors are
     * resolved once at construction.
     */
    private fun applySubmitState(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(whiteColor)
            submitButton.setBackgroundTintColor(redColor)
        } else {
            submitButton.setTextColor(white30Color)
            submitButton.setBackgroundTintColor(grayColor)
        }
    }
}
