/*
 * Text field that checks its text against chained validators and moves a short hint onto the
 * enclosing layout while it is focused or filled, showing a longer in-field hint otherwise.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.ArrayList

class FLTextInputEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs) {

    /**
     * Run in insertion order by validate.
     */
    private val validators: MutableList<InputValidator> = ArrayList()

    /**
     * Returns this so that several validators can be chained.
     */
    fun addValidator(validator: InputValidator): FLTextInputEditText {
        validators += validator
        return this
    }

    fun bindHints(parentLayout: TextInputLayout, shortHint: String, longHint: String) {
        hint = longHint
        setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                parentLayout.hint = shortHint    // Show short hint
                hint = " "                  // Hide longer hint
            } else {
                // Only hide short hint if the box is empty
                if (text.isNullOrBlank()) {
                    parentLayout.hint = " "         // Hide short hint
                } else {
                    parentLayout.hint = shortHint
                }

                hint = longHint
            }
        }
    }

    /**
     * Only the first failing validator's message is shown. With no validators it returns true and
     * clears the error, and a null layout skips the display.
     */
    fun validate(parentLayout: TextInputLayout? = null): Boolean {
        val text = text.toString()
        for (v in validators) {
            if (!v.isValid(text)) {
                parentLayout?.error = v.getErrorMessage()
                return false
            }
        }
        parentLayout?.error = null
        return true
    }
}
