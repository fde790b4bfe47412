package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import androidx.appcompat.app.AlertDialog
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.METValidator

/**
 * An [AlertDialogFragment] that asks for one line of text. The positive button does not close it by
 * itself: the callback reads [editText] and dismisses the dialog when the text is accepted.
 */
class EditTextDialogFragment : AlertDialogFragment() {
    /** Checked in order by [MaterialEditText.validate]; the first that fails shows its message. */
    val validators: MutableList<METValidator> = ArrayList()

    /** The text field, while the dialog exists. */
    var editText: MaterialEditText? = null
        private set

    /** Flags added to [InputType.TYPE_CLASS_TEXT]. */
    fun setInputType(inputType: Int) = args.putInt(INPUT_TYPE, inputType)

    /** At most this many characters can be typed (0: no limit). */
    fun setMaxCharacters(maxCharacters: Int) = args.putInt(MAX_CHARACTERS, maxCharacters)

    /** Shows the count of typed characters against the maximum under the field. */
    fun setCounterEnabled(enabled: Boolean) = args.putBoolean(COUNTER_ENABLED, enabled)

    fun setHint(hint: CharSequence?) = args.putCharSequence(HINT, hint)

    /** The text the field starts with. */
    fun setInitialText(text: CharSequence?) = args.putCharSequence(INITIAL_TEXT, text)

    /** The field grows to at most this many lines (0: one line). */
    fun setMaxLines(maxLines: Int) = args.putInt(MAX_LINES, maxLines)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as AlertDialog
        val maxCharacters = args.getInt(MAX_CHARACTERS)
        val field = MaterialEditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_TEXT or args.getInt(INPUT_TYPE)
            hint = args.getCharSequence(HINT)
            val maxLines = args.getInt(MAX_LINES)
            if (maxLines > 0) {
                isSingleLine = false
                setMaxLines(maxLines)
            }
            if (maxCharacters > 0) {
                filters = arrayOf(InputFilter.LengthFilter(maxCharacters))
                if (args.getBoolean(COUNTER_ENABLED)) setMaxCharacters(maxCharacters)
            }
            this@EditTextDialogFragment.validators.forEach { addValidator(it) }
        }
        args.getCharSequence(INITIAL_TEXT)?.let { text ->
            field.setText(text)
            field.setSelection(field.length())
        }
        editText = field
        dialog.setView(field)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Replaces the button's own handler, which would close the dialog before the text is checked.
        (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            callback?.onPositive(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        editText = null
    }

    private companion object {
        const val INPUT_TYPE = "input_type"
        const val MAX_CHARACTERS = "max_characters"
        const val COUNTER_ENABLED = "counter_enabled"
        const val HINT = "hint"
        const val INITIAL_TEXT = "initial_text"
        const val MAX_LINES = "max_lines"
    }
}
