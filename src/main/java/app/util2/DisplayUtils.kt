package app.util2

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import java.io.File
import java.io.IOException
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Screen metrics and conversions. [displayMetrics] starts as the system metrics; the application
 * replaces it with its own resources' metrics on create and on configuration changes.
 */
object DisplayUtils {
    @JvmStatic
    var displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics

    @JvmStatic
    val metrics: DisplayMetrics
        get() = displayMetrics

    /** Debug mode: error streams print their stack traces when set. */
    @JvmStatic
    var debug: Boolean = false

    @JvmStatic
    var debugEnabled: Boolean
        get() = debug
        set(value) {
            debug = value
        }

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = dpToPx(context, dp)

    @JvmStatic
    fun dpToPx(dp: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics).toInt()

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Float = px / context.resources.displayMetrics.density

    /** [dip] in pixels, at most [maxHeight]. */
    @JvmStatic
    fun clampToPx(dip: Float, maxHeight: Int): Int = min(dpToPx(dip), maxHeight)

    @JvmStatic
    fun dpToPixels(dp: Float, context: Context): Int = dpToPx(context, dp)

    @JvmStatic
    fun dpToPxRound(dp: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics).roundToInt()

    /** [dip] in pixels, rounded, at most [maxHeight]. */
    @JvmStatic
    fun clampRoundToPx(dip: Float, maxHeight: Int): Int = min(dpToPxRound(dip), maxHeight)

    /** The scale from an image's pixels to the dp it shows at: its own size, shrunk to fit the screen. */
    @JvmStatic
    fun aspectScale(width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) {
            return 1f
        }
        val density = displayMetrics.density
        return min(1f, min(getScreenWidth() / density / width, getScreenHeight() / density / height))
    }

    /** [percent] of the shorter side of [activity]'s screen, in pixels. */
    @JvmStatic
    fun minLengthFor(percent: Float, activity: Activity): Int {
        val metrics = activity.resources.displayMetrics
        return (min(metrics.widthPixels, metrics.heightPixels) * percent / 100).toInt()
    }

    /** Text paint defaults: anti-aliased, with subpixel glyph positions. */
    @JvmStatic
    fun configurePaint(paint: Paint) {
        paint.flags = paint.flags or Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
    }

    @JvmStatic
    fun applyDefaults(paint: Paint) = configurePaint(paint)

    /** Throws when called on the main thread; [operation] names what was attempted. */
    @JvmStatic
    fun assertNotOnMainThread(operation: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("$operation must not run on the main thread")
        }
    }

    /** A new empty file [fileName] in the cache folder [dirName], or null when it cannot be made. */
    @JvmStatic
    fun createFile(context: Context, dirName: String, fileName: String): File? {
        val dir = File(context.cacheDir, dirName)
        if (!dir.isDirectory && !dir.mkdirs()) return null
        return try {
            File(dir, fileName).takeIf { it.exists() || it.createNewFile() }
        } catch (e: IOException) {
            null
        }
    }

    @JvmStatic
    fun getScreenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = displayMetrics.heightPixels

    @JvmStatic
    /** This many pixels in density-independent pixels (dp). */
    fun Int.convertPixelToDp(context: android.content.Context): Int = pxToDp(this, context).toInt()

    fun screenWidth(): Int = getScreenWidth()

    @JvmStatic
    fun screenHeight(): Int = getScreenHeight()

    /** The height of [context]'s screen in pixels. */
    @JvmStatic
    fun screenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /** How many feed rows a screen holds at most: the screen height over the smallest row (a 96 dp card). */
    @JvmStatic
    fun pageSize(): Int = maxOf(1, getScreenHeight() / dpToPx(96f))

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val resources = context.resources
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /** The activity behind [context], unwrapping context wrappers; null when there is none. */
    @JvmStatic
    fun unwrapContext(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    @JvmStatic
    fun findActivity(context: Context?): Activity? = unwrapContext(context)

    /** The color [fraction] of the way from [from] to [to]. */
    @JvmStatic
    fun blendColors(from: Int, to: Int, fraction: Float): Int = ArgbEvaluator().evaluate(fraction, from, to) as Int

    /** [overlay], with its own alpha, laid over the opaque [base]. */
    @JvmStatic
    fun blendColors(overlay: Int, base: Int): Int =
        blendColors(base, overlay or 0xFF000000.toInt(), (overlay ushr 24) / 255f)

    @JvmStatic
    fun isEventInRect(event: MotionEvent, rect: Rect): Boolean = rect.contains(event.rawX.toInt(), event.rawY.toInt())

    @JvmStatic
    fun isEventInView(event: MotionEvent, view: View): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val rect = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        return isEventInRect(event, rect)
    }

    /** Writes into [out] the position of [view] relative to its ancestor [ancestor]. */
    @JvmStatic
    fun getLocationInAncestor(view: View, ancestor: View, out: IntArray) {
        var x = 0
        var y = 0
        var current: View? = view
        while (current != null && current !== ancestor) {
            x += current.left - current.scrollX
            y += current.top - current.scrollY
            current = current.parent as? View
        }
        out[0] = x
        out[1] = y
    }

    /** Whether some activity can handle [intent]. */
    @JvmStatic
    fun canResolveIntent(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean = canResolveIntent(context, intent)

    @JvmStatic
    fun concat(prefix: String, value: String?): String = prefix + value

    @JvmStatic
    fun isViewVisible(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(Rect())

    /** [view] itself or the first descendant of it that is a [type]. */
    @JvmStatic
    fun <T> findViewOfType(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) {
                findViewOfType(view.getChildAt(i), type)?.let { return it }
            }
        }
        return null
    }

    @JvmStatic
    fun invalidInputAnimator(view: View): ObjectAnimator = AndroidExtensions.shakeAnimator(view)

    /** Whether the app came preinstalled on the device's system image rather than from a store. */
    @JvmStatic
    fun isBundledBuild(context: Context): Boolean =
        (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0

    /** Whether the launcher that hosts the briefing page (the Samsung launcher) is installed. */
    @JvmStatic
    fun isLauncherAvailable(context: Context): Boolean = try {
        context.packageManager.getPackageInfo("com.sec.android.app.launcher", 0)
        true
    } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
        false
    }
}
