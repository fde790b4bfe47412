package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * A dialog with a title, a message and up to three buttons. Texts are kept in the arguments, so
 * they survive the fragment being recreated; the [DialogCallback] hears which button was chosen.
 */
open class AlertDialogFragment : DialogFragment() {
    protected var callback: DialogCallback? = null
        private set

    protected val args: Bundle
        get() = arguments ?: Bundle().also { arguments = it }

    private fun text(key: String): CharSequence? =
        args.getCharSequence(key) ?: args.getInt("${key}_id").takeIf { it != 0 }?.let { getText(it) }

    fun setTitle(title: CharSequence?) = args.putCharSequence(TITLE, title)

    fun setTitle(@StringRes titleId: Int) = args.putInt("${TITLE}_id", titleId)

    fun setTitleId(@StringRes titleId: Int) = setTitle(titleId)

    fun setMessage(message: CharSequence?) = args.putCharSequence(MESSAGE, message)

    fun setMessage(@StringRes messageId: Int) = args.putInt("${MESSAGE}_id", messageId)

    fun setMessageResource(@StringRes messageId: Int) = setMessage(messageId)

    fun setMessageId(@StringRes messageId: Int) = setMessage(messageId)

    fun setPositiveButton(@StringRes textId: Int) = args.putInt("${POSITIVE}_id", textId)

    fun setPositiveButtonId(@StringRes textId: Int) = setPositiveButton(textId)

    fun setPositiveButtonText(text: CharSequence?) = args.putCharSequence(POSITIVE, text)

    fun setNegativeButton(@StringRes textId: Int) = args.putInt("${NEGATIVE}_id", textId)

    fun setNegativeButtonId(@StringRes textId: Int) = setNegativeButton(textId)

    fun setNegativeButtonText(text: CharSequence?) = args.putCharSequence(NEGATIVE, text)

    fun setNeutralButton(@StringRes textId: Int) = args.putInt("${NEUTRAL}_id", textId)

    fun setNeutralButtonText(text: CharSequence?) = args.putCharSequence(NEUTRAL, text)

    fun setAllowCancel(allowCancel: Boolean) {
        isCancelable = allowCancel
    }

    /** Whether a touch outside the dialog closes it (it does unless this is set to false). */
    fun setCancelOnTouchOutside(cancel: Boolean) = args.putBoolean(CANCEL_ON_TOUCH_OUTSIDE, cancel)

    /** A list of which one item is checked ([checkedItem], or -1 for none); a choice goes to onItemSelected. */
    fun setSingleChoiceItems(items: Array<String>, checkedItem: Int) {
        args.putStringArray(SINGLE_CHOICES, items)
        args.putInt(CHECKED_ITEM, checkedItem)
    }

    fun setCallback(callback: DialogCallback?) {
        this.callback = callback
    }

    fun setListener(callback: DialogCallback?) = setCallback(callback)

    fun show(activity: FragmentActivity, tag: String?) = show(activity.supportFragmentManager, tag)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        text(TITLE)?.let { builder.setTitle(it) }
        text(MESSAGE)?.let { builder.setMessage(it) }
        text(POSITIVE)?.let { builder.setPositiveButton(it) { _, _ -> callback?.onPositive(this) } }
        text(NEGATIVE)?.let { builder.setNegativeButton(it) { _, _ -> callback?.onNegative(this) } }
        text(NEUTRAL)?.let { builder.setNeutralButton(it) { _, _ -> callback?.onNeutral(this) } }
        args.getStringArray(SINGLE_CHOICES)?.let { items ->
            builder.setSingleChoiceItems(items, args.getInt(CHECKED_ITEM)) { _, which -> callback?.onItemSelected(this, which) }
        }
        return builder.create().apply { setCanceledOnTouchOutside(args.getBoolean(CANCEL_ON_TOUCH_OUTSIDE, true)) }
    }

    override fun onStart() {
        super.onStart()
        callback?.onDialogStarted(this)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback?.onDismiss(this)
    }

    private companion object {
        const val TITLE = "title"
        const val MESSAGE = "message"
        const val POSITIVE = "positive"
        const val NEGATIVE = "negative"
        const val NEUTRAL = "neutral"
        const val CANCEL_ON_TOUCH_OUTSIDE = "cancel_on_touch_outside"
        const val SINGLE_CHOICES = "single_choices"
        const val CHECKED_ITEM = "checked_item"
    }
}

typealias SimpleDialogFragment = AlertDialogFragment
