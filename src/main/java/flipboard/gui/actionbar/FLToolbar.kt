package flipboard.gui.actionbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

/**
 * The app's toolbar: an AppCompat toolbar that hands a menu click to each listener added until one
 * handles it (then to the one set), and can draw a divider along its bottom edge.
 */
open class FLToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs) {
    private val menuItemClickListeners = ArrayList<OnMenuItemClickListener>()
    private var primaryListener: OnMenuItemClickListener? = null
    private var dividerEnabled = false
    private val dividerPaint = Paint().apply { color = 0x1f000000 }
    private val dividerHeight = resources.displayMetrics.density

    init {
        super.setOnMenuItemClickListener { item ->
            menuItemClickListeners.toList().any { it.onMenuItemClick(item) } || primaryListener?.onMenuItemClick(item) == true
        }
    }

    /** The listener a caller sets (an action bar made of this toolbar) hears the clicks the added ones leave. */
    override fun setOnMenuItemClickListener(listener: OnMenuItemClickListener?) {
        primaryListener = listener
    }

    fun addMenuItemClickListener(listener: OnMenuItemClickListener) {
        menuItemClickListeners.add(listener)
    }

    fun setDividerEnabled(enabled: Boolean) {
        dividerEnabled = enabled
        setWillNotDraw(!enabled)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dividerEnabled) canvas.drawRect(0f, height - dividerHeight, width.toFloat(), height.toFloat(), dividerPaint)
    }
}
