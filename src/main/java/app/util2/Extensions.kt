package app.util2

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

@JvmName("setTextOrHideOn")
fun setTextOrHide(textView: TextView, text: CharSequence?) = textView.setTextOrHide(text)

/** Sets the text and shows the view, or hides it (GONE) when the text is null or blank. */
fun TextView.setTextOrHide(text: CharSequence?) {
    if (text.isNullOrBlank()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}

/** The data of a theme attribute (a color for color attrs), resolved through the context's theme. */
fun Context.resolveAttrData(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    return typedValue.data
}

@JvmName("resolveAttrDataOf")
fun resolveAttrData(context: Context, @AttrRes attr: Int): Int = context.resolveAttrData(attr)

fun Context.getColorCompat(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

@JvmName("getColorCompatOf")
fun getColorCompat(context: Context, @ColorRes colorRes: Int): Int = context.getColorCompat(colorRes)

fun Context.getDrawableCompat(@DrawableRes drawableRes: Int): Drawable = ContextCompat.getDrawable(this, drawableRes)!!

@JvmName("getDrawableCompatOf")
fun getDrawableCompat(context: Context, @DrawableRes drawableRes: Int): Drawable = context.getDrawableCompat(drawableRes)

/** Null when the string is null or blank, else the string itself. */
fun String?.nullIfBlank(): String? = if (isNullOrBlank()) null else this

/** The text typed in a field, or null when it is blank. */
fun CharSequence?.nullIfBlank(): CharSequence? = if (isNullOrBlank()) null else this

@JvmName("nullIfBlankOf")
fun nullIfBlank(value: String?): String? = value.nullIfBlank()

/** The string with the first letter of each word upper-cased ("world news" gives "World News"). */
fun String.toTitle(): String =
    split(" ").joinToString(" ") { word -> word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() } }

/** Whether the collection has elements (false for null). */
@OptIn(ExperimentalContracts::class)
fun Collection<*>?.isNotNullOrEmpty(): Boolean {
    contract { returns(true) implies (this@isNotNullOrEmpty != null) }
    return this != null && isNotEmpty()
}

/** Whether the map has entries (false for null). */
@OptIn(ExperimentalContracts::class)
fun Map<*, *>?.isNotNullOrEmpty(): Boolean {
    contract { returns(true) implies (this@isNotNullOrEmpty != null) }
    return this != null && isNotEmpty()
}

/** Whether the text has characters (false for null). */
@OptIn(ExperimentalContracts::class)
fun CharSequence?.isNotNullOrEmpty(): Boolean {
    contract { returns(true) implies (this@isNotNullOrEmpty != null) }
    return this != null && isNotEmpty()
}

/** The value [fraction] of the way from [from] to [to]. */
fun lerp(fraction: Float, from: Float, to: Float): Float = from + (to - from) * fraction

/** Where [value] lies between [from] and [to]: 0 at from, 1 at to. */
fun inverseLerp(value: Float, from: Float, to: Float): Float = (value - from) / (to - from)

/** This format with [args] filled in, as [StringFormatter] fills them. */
fun String.formatString(vararg args: Any?): String = StringFormatter.format(this, *args)
