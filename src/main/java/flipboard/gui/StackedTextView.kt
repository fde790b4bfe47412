package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A view group that stacks its text lines one below the other; its subclasses measure each line with
 * [measureChildView] and lay them out in [onLayout] with [layoutText].
 */
abstract class StackedTextView : ViewGroup {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /** Measures [child] within this view's width less its padding, at the height its text needs. */
    protected fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child.visibility == View.GONE) return
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        child.measure(MeasureSpec.makeMeasureSpec(maxOf(0, width), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
    }

    companion object {
        /** The height [view] takes in the stack: none when it is gone. */
        @JvmStatic
        fun measureText(view: View): Int = if (view.visibility == View.GONE) 0 else view.measuredHeight

        /**
         * Lays [view] out at [y] between [left] and [right] by the horizontal [gravity] (start, centre or end),
         * and returns the height it took.
         */
        @JvmStatic
        fun layoutText(view: View, y: Int, left: Int, right: Int, gravity: Int): Int {
            if (view.visibility == View.GONE) return 0
            val width = view.measuredWidth
            val x = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> left + (right - left - width) / 2
                Gravity.RIGHT, Gravity.END -> right - width
                else -> left
            }
            view.layout(x, y, x + width, y + view.measuredHeight)
            return view.measuredHeight
        }
    }
}
