package messages

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.DrawableCompat

/** Short messages to the user (toasts), keyboard and clipboard helpers, drawable tinting. */
object AppLogger {
    @JvmStatic
    fun showToast(context: Context, message: CharSequence) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(context: Context, @StringRes messageRes: Int) = showToast(context, context.getString(messageRes))

    @JvmStatic
    fun toast(context: Context, message: CharSequence) = showToast(context, message)

    @JvmStatic
    fun toastRes(context: Context, @StringRes messageRes: Int) = showToast(context, messageRes)

    @JvmStatic
    fun showMessage(context: Context, message: CharSequence) = showToast(context, message)

    @JvmStatic
    fun showMessage(context: Context, @StringRes messageRes: Int) = showToast(context, messageRes)

    @JvmStatic
    fun show(context: Context, @StringRes messageRes: Int) = showToast(context, messageRes)

    @JvmStatic
    fun log(context: Context, message: CharSequence) = showToast(context, message)

    @JvmStatic
    fun showError(context: Context, message: CharSequence) = showToast(context, message)

    @JvmStatic
    fun showError(context: Context, @StringRes messageRes: Int) = showToast(context, messageRes)

    @JvmStatic
    fun logError(context: Context, message: CharSequence) = showError(context, message)

    @JvmStatic
    fun showErrorToast(context: Context, @StringRes messageRes: Int) = showToast(context, messageRes)

    /** A tinted copy of [drawable]; the drawable itself is mutated so other users keep their color. */
    @JvmStatic
    fun tint(drawable: Drawable, @ColorInt color: Int): Drawable {
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, color)
        return wrapped
    }

    @JvmStatic
    fun tintDrawable(drawable: Drawable, @ColorInt color: Int): Drawable = tint(drawable, color)

    /** Draws [drawable] blended with [color] by [mode]. */
    @JvmStatic
    fun applyColorFilter(drawable: Drawable, @ColorInt color: Int, mode: BlendModeCompat) {
        drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, mode)
    }

    @JvmStatic
    fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Before a form is sent: the keyboard over [view]'s screen goes away. */
    @JvmStatic
    fun logScreenView(view: View) = hideKeyboard(view)

    @JvmStatic
    fun hideKeyboard(activity: Activity) = hideKeyboard(activity.currentFocus ?: activity.window.decorView)

    @JvmStatic
    fun showKeyboard(view: View) {
        view.requestFocus()
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun showSoftInput(view: View) = showKeyboard(view)

    /** Puts [text] on the clipboard and confirms with [confirmation]. */
    @JvmStatic
    fun copyToClipboard(context: Context, text: String, confirmation: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        showToast(context, confirmation)
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: String, @StringRes confirmationRes: Int) =
        copyToClipboard(context, text, context.getString(confirmationRes))

    /** Writes [view] and the views under it to the log, one line each, indented by depth (a debug aid). */
    @JvmStatic
    fun logView(view: View) {
        fun write(v: View, depth: Int) {
            val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
            Log.d("AppLogger", "  ".repeat(depth) + "${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""} ${v.width}x${v.height}")
            if (v is ViewGroup) for (i in 0 until v.childCount) write(v.getChildAt(i), depth + 1)
        }
        write(view, 0)
    }
}
