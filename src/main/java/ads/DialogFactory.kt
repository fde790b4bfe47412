/*
 * Every helper here ends in one of the two withTitle overloads, which call setTitle on the builder
 * and return that same builder so callers can keep chaining. Which overload runs depends on
 * whether a string resource id or a CharSequence is passed.
 */
package ads

import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

/** Starts dialogs from a builder with their title set; the builder is returned for the rest. */
object DialogFactory {
    @JvmStatic
    fun withTitle(builder: MaterialAlertDialogBuilder, @StringRes titleId: Int): MaterialAlertDialogBuilder =
        builder.setTitle(titleId)

    @JvmStatic
    fun withTitle(builder: MaterialAlertDialogBuilder, title: CharSequence?): MaterialAlertDialogBuilder =
        builder.setTitle(title)

    /**
     * Returns the titled builder, not a dialog; the caller still creates or shows it.
     */
    @JvmStatic
    fun create(builder: MaterialAlertDialogBuilder, @StringRes titleId: Int) = withTitle(builder, titleId)

    @JvmStatic
    fun create(builder: MaterialAlertDialogBuilder, title: CharSequence?) = withTitle(builder, title)

    @JvmStatic
    fun setTitle(builder: MaterialAlertDialogBuilder, @StringRes titleId: Int) = withTitle(builder, titleId)

    @JvmStatic
    fun setTitle(builder: MaterialAlertDialogBuilder, title: CharSequence?) = withTitle(builder, title)

    @JvmStatic
    fun setTitleRes(builder: MaterialAlertDialogBuilder, @StringRes titleId: Int) = withTitle(builder, titleId)

    @JvmStatic
    fun setTitleText(builder: MaterialAlertDialogBuilder, title: CharSequence?) = withTitle(builder, title)

    @JvmStatic
    fun applyTitle(builder: MaterialAlertDialogBuilder, title: CharSequence?) = withTitle(builder, title)

    @JvmStatic
    fun createDialog(builder: MaterialAlertDialogBuilder, title: CharSequence?) = withTitle(builder, title)

    @JvmStatic
    fun dismissSnackbar(snackbar: Snackbar) = snackbar.dismiss()
}

/**
 * Extension forms for Kotlin callers. They delegate to DialogFactory, so any change to titling
 * there applies to both forms.
 */
fun MaterialAlertDialogBuilder.withTitle(title: CharSequence?): MaterialAlertDialogBuilder = DialogFactory.withTitle(this, title)

fun MaterialAlertDialogBuilder.withTitle(@StringRes titleId: Int): MaterialAlertDialogBuilder = DialogFactory.withTitle(this, titleId)
