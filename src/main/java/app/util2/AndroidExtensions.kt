package app.util2

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import java.io.File
import java.io.IOException

object AndroidExtensions {
    @JvmStatic
    fun getColorCompat(context: Context, @ColorRes colorRes: Int): Int = context.getColorCompat(colorRes)

    @JvmStatic
    fun getDrawableCompat(context: Context, @DrawableRes drawableRes: Int): Drawable = context.getDrawableCompat(drawableRes)

    @JvmStatic
    fun resolveAttrData(context: Context, @AttrRes attr: Int): Int = context.resolveAttrData(attr)

    /** A boolean theme attribute, or [default] when the theme does not set it. */
    @JvmStatic
    fun resolveBooleanAttr(context: Context, @AttrRes attr: Int, default: Boolean): Boolean {
        val typedValue = TypedValue()
        if (!context.theme.resolveAttribute(attr, typedValue, true)) return default
        return typedValue.data != 0
    }

    /** Where [value] lies between [from] and [to]: 0 at from, 1 at to. */
    @JvmStatic
    fun inverseLerp(value: Float, from: Float, to: Float): Float = app.util2.inverseLerp(value, from, to)

    /** A horizontal shake of the view, used to flag invalid input. */
    @JvmStatic
    fun shakeAnimator(view: View): ObjectAnimator {
        val shift = view.resources.displayMetrics.density * 8
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, shift, -shift, shift, -shift, shift / 2, -shift / 2, 0f)
            .setDuration(400)
    }
}

/** A new empty file ending in ".[extension]" in the app's cache folder, or null when none can be made. */
fun Context.createTempImageFile(extension: String): File? =
    try {
        File.createTempFile("image_", ".$extension", cacheDir)
    } catch (e: IOException) {
        null
    }
