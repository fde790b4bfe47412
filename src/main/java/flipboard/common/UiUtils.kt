package flipboard.common

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.util2.getDrawableCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

/** Helpers for views. */
object UiUtils {
    /** [observable] delivered on the main thread, where views may be touched. */
    @JvmStatic
    fun <T : Any> toMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    /** The colour of the resource [colorId] in the context's theme. */
    @JvmStatic
    fun color(context: Context, colorId: Int): Int = ContextCompat.getColor(context, colorId)

    /** The drawable of the resource [drawableId]. */
    @JvmStatic
    fun drawable(context: Context, drawableId: Int): Drawable = context.getDrawableCompat(drawableId)
}
