/*
 * A TextInputLayout that checks a username while it is typed and asks the server whether it is
 * free. Each text change runs validateInput and then onStateChanged. Text that fits the 3–15
 * character pattern is debounced by 500 ms and sent to checkUsernameAvailability. A reply that
 * still matches the field is stored in lastResponse, and the field is then checked again. The
 * subscription starts in onFinishInflate, is disposed on detach and restarted on reattach.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.annotation.StringRes
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.widget.textChanges
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import flipboard.core.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import app.rx.LoggingDisposableObserver

class UsernameTextInput(context: Context, attrs: AttributeSet) : TextInputLayout(context, attrs) {
    /**
     * Only replaced by successful replies; validateInput uses it only while its username equals
     * the current text.
     */
    private var lastResponse: CheckUsernameResponse? = null
    private var textChecks: Disposable? = null
    /**
     * True until the first validation runs.
     */
    var hasValidInput: Boolean = true
        private set
    /**
     * Takes effect at once: the field is revalidated and listeners are notified.
     */
    var allowEmptyInput: Boolean = false
        set(value) {
            field = value
            validateInput()
            onStateChanged()
        }
    var onStateChanged: () -> Unit = {}

    /**
     * limitCharLimit shows the message as helper text even when invalid, so the "checking" state
     * does not look like an error.
     */
    private fun showStatus(valid: Boolean, @StringRes description: Int, limitCharLimit: Boolean = false) {
        if (valid || limitCharLimit) {
            helperText = context.getString(description)
            error = null
        } else {
            helperText = null
            error = context.getString(description)
        }
    }

    private fun validateInput(): Boolean {
        val text = editText?.text?.toString() ?: ""
        var valid: Boolean
        val checkUsernameResponse = lastResponse
        // Checked in order, so the user's current username is accepted without a server check.
        // Example: "ab" is too short, "ab-c" has invalid characters, and "abc" with no matching
        // reply shows "checking" and stays invalid.
        when {
            text == FlipboardManager.instance.currentUser.getAccountUsername("flipboard") -> {
                valid = true
                showStatus(valid, R.string.fl_account_username_status_current)
            }
            text.isEmpty() -> {
                valid = allowEmptyInput
                showStatus(valid, if (allowEmptyInput) R.string.optional else R.string.fl_account_reason_required)
            }
            text.length < 3 -> {
                showStatus(false, R.string.fl_account_reason_too_short)
                valid = false
            }
            text.length > 15 -> {
                showStatus(false, R.string.fl_account_reason_too_long)
                valid = false
            }
            !matchesUsernamePattern(text) -> { // Invalid characters
                valid = false
                showStatus(false, R.string.fl_account_reason_invalid_characters)
            }
            text == checkUsernameResponse?.username -> {
                if (checkUsernameResponse.available) {
                    valid = true
                    showStatus(true, R.string.fl_account_username_status_available)
                } else {
                    valid = false
                    showStatus(false, R.string.fl_account_reason_taken)
                }
            }
            else -> {
                // No reply yet for this exact text, so it stays invalid while the check is
                // pending.
                valid = false
                showStatus(false, R.string.fl_account_username_status_checking, true)
            }
        }

        hasValidInput = valid

        return hasValidInput
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val editText = editText ?: return
        editText.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
        textChecks = startTextChecks(editText)
    }

    /**
     * doOnNext comes before the filter so every change, including empty or malformed text, updates
     * the status; only well-formed text reaches the network.
     */
    private fun startTextChecks(editText: EditText): Disposable = editText.textChanges()
                .doOnNext {
                    validateInput()
                    onStateChanged()
                }
                .filter(UsernameNonEmptyFilter)
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMap(UsernameCheckMapper(editText, this))
                .subscribeWith(LoggingDisposableObserver())

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val editText = editText
        // Only restarts a disposed subscription, so the first attach after inflation keeps the one
        // already running.
        if (textChecks?.isDisposed == true && editText != null) {
            textChecks = startTextChecks(editText)
        }
    }

    override fun onDetachedFromWindow() {
        textChecks?.dispose()
        super.onDetachedFromWindow()
    }

    companion object {
        private val USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        private val PARTIAL_USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        private fun matchesUsernamePattern(username: CharSequence): Boolean {
            return !username.isBlank() && USERNAME_PATTERN.matcher(username).matches()
        }

        private class UsernameMatchFilter internal constructor(private val editText: EditText) : Predicate<CheckUsernameResponse> {

            /**
             * Drops replies for text the user has since changed.
             */
            override fun test(response: CheckUsernameResponse) = editText.text.toString() == response.username
        }

        private class UsernameResponseConsumer internal constructor(private val textInput: UsernameTextInput) : Consumer<CheckUsernameResponse> {

            override fun accept(response: CheckUsernameResponse) {
                // A failed reply leaves lastResponse unchanged but still refreshes the status.
                if (response.success) {
                    textInput.lastResponse = response
                }
                textInput.validateInput()
                textInput.onStateChanged()
            }
        }

        private object UsernameNonEmptyFilter : Predicate<CharSequence> {
            override fun test(t: CharSequence): Boolean = matchesUsernamePattern(t)
        }

        private class UsernameCheckMapper internal constructor(private val editText: EditText, private val textInput: UsernameTextInput) : Function<CharSequence, ObservableSource<CheckUsernameResponse>> {

            /**
             * Errors become an empty stream, so one failed request does not end the text-change
             * subscription.
             */
            override fun apply(input: CharSequence): ObservableSource<CheckUsernameResponse> = FlipboardManager.instance
                    .apiClient
                    .service
                    .checkUsernameAvailability(input.toString())
                    .subscribeOnIo()
                    .filter(UsernameMatchFilter(editText))
                    .observeOnComputation()
                    .doOnNext(UsernameResponseConsumer(textInput))
                    .onErrorResumeNext { Observable.empty<CheckUsernameResponse>() }
        }
    }
}
