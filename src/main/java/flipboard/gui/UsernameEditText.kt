/*
 * Text field that checks a typed username against local rules and a stored server answer, and
 * shows the outcome as colored helper text. validate tests its rules in a fixed order: current
 * username, empty, length, allowed characters, then lastResponse. The first rule that matches sets
 * isValid and the message. Until lastResponse holds an answer for exactly the current text, the
 * field reports invalid with a gray checking message. Changing allowEmptyInput reruns validate and
 * then calls onStateChanged.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.StringRes
import flipboard.core.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.regex.Pattern

class UsernameEditText(context: Context, attrs: AttributeSet?) : FLEditText(context, attrs) {

    companion object {
        // 3-15 chars, letters, numbers, and underscore only
        private val usernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")

        /**
         * Allows from one character, so "ab" passes this pattern but fails the strict one.
         */
        private val relaxedUsernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        /**
         * A less strict username pattern
         */
        fun getRelaxedPattern(): Pattern {
            return relaxedUsernamePattern
        }

        private fun isValidUsername(username: CharSequence): Boolean {
            // matches() requires the whole text to fit the pattern, so "ab c" fails on the space.
            return !username.isBlank()
                    && usernamePattern.matcher(username).matches()
        }
    }


    /**
     * Lazy because the theme lookup needs the view's context; each color is resolved once, on
     * first use.
     */
    private val colorGray: Lazy<Int> = lazy { ThemeUtil.getColor(context, android.R.attr.textColorSecondary, R.color.gray_darkened_25_percent) }
    private val colorRed: Lazy<Int> = lazy { ThemeUtil.getColor(context, android.R.attr.colorError, R.color.error_dark_red) }

    var onStateChanged: () -> Unit = {}

    /**
     * Cached availability answer; it is used only while its username equals the field text
     * exactly.
     */
    private var lastResponse: CheckUsernameResponse? = null

    private var isValid = false

    var allowEmptyInput = false
        set(value) {
            field = value
            validate()
            onStateChanged()
        }

    override fun validate(): Boolean {
        val usernameText = text.toString()

        val isCurrentUsername = usernameText == FlipboardManager.instance.currentUser.getAccountUsername("flipboard")
        // The current username is checked first, so it is accepted even if it would fail the
        // length or character rules.
        when {
            isCurrentUsername -> {
                isValid = true
                setHelperState(isValid, R.string.fl_account_username_status_current, null)
            }
            usernameText.isEmpty() -> {
                isValid = allowEmptyInput
                setHelperState(isValid, if (allowEmptyInput) R.string.optional else R.string.fl_account_reason_required, null)
            }
            // Length is checked before the pattern, so "ab" reports too short, while "a b c", at
            // five characters, reaches the pattern and reports invalid characters.
            usernameText.length < 3 -> {
                isValid = false
                setHelperState(isValid, R.string.fl_account_reason_too_short, null)
            }
            usernameText.length > 15 -> {
                isValid = false
                setHelperState(isValid, R.string.fl_account_reason_too_long, null)
            }
            !isValidUsername(usernameText) -> {
                isValid = false
                setHelperState(isValid, R.string.fl_account_reason_invalid_characters, null)
            }
            lastResponse != null && usernameText == lastResponse?.username -> {
                // A null availability is treated as taken.
                isValid = lastResponse?.available ?: false
                if (isValid) {
                    setHelperState(isValid, R.string.fl_account_username_status_available, null)
                } else {
                    setHelperState(isValid, R.string.fl_account_reason_taken, null)
                }
            }
            else -> {
                isValid = false
                // Passing gray as an override keeps the checking message from turning red, even
                // though isValid is false.
                setHelperState(false, R.string.fl_account_username_status_checking, colorGray.value)
            }
        }
        return isValid
    }

    private fun setHelperState(isValid: Boolean, @StringRes helperText: Int, colorOverride: Int?) {
        this.setHelperText(context.getString(helperText))
        // A given override wins; otherwise the text is gray when valid and red when invalid.
        setHelperTextColor(colorOverride ?:
        if (isValid) colorGray.value else colorRed.value)
    }
}
