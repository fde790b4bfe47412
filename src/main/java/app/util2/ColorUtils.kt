package app.util2

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes

object ColorUtils {
    /** A filter that paints the drawn shape in [color]. */
    @JvmStatic
    fun colorFilterFor(@ColorInt color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    @JvmStatic
    fun colorFilterForResource(context: Context, @ColorRes colorRes: Int): ColorFilter =
        colorFilterFor(context.getColorCompat(colorRes))

    /** [color] with its alpha multiplied by [factor]. */
    @JvmStatic
    fun scaleAlpha(@ColorInt color: Int, factor: Float): Int =
        Color.argb((Color.alpha(color) * factor).toInt(), Color.red(color), Color.green(color), Color.blue(color))

    /** [content] with a ripple of [rippleColor] drawn over it on touch. */
    @JvmStatic
    fun withRippleEffect(content: Drawable?, @ColorInt rippleColor: Int): Drawable =
        RippleDrawable(ColorStateList.valueOf(rippleColor), content, null)
}
