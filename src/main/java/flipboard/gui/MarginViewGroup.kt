package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A ViewGroup whose children carry margins, with the helpers its subclasses lay them out with.
 * Every helper counts a child's margins, skips a null or GONE child (it takes no room) and returns
 * the room the child took along the direction it was placed in. The start/end helpers return that
 * room signed in the direction the next view goes: positive rightwards, negative leftwards.
 */
abstract class MarginViewGroup : ViewGroup {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Measures a child against the whole spec, less its own margins only. */
    fun measureChildWithZeroMargins(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child == null || child.visibility == View.GONE) return
        measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    fun measureChildOnly(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildWithZeroMargins(child, widthMeasureSpec, heightMeasureSpec)

    /** Measures a shown child with the specs as given (its margins are not taken off). */
    fun measureView(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child == null || child.visibility == View.GONE) return
        child.measure(widthMeasureSpec, heightMeasureSpec)
    }

    /** Measures a shown child against the specs less its margins and the room already used. */
    fun measureViewWithMargins(child: View?, widthMeasureSpec: Int, widthUsed: Int, heightMeasureSpec: Int, heightUsed: Int) {
        if (child == null || child.visibility == View.GONE) return
        measureChildWithMargins(child, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
    }

    /** Places a child below [top] (see [layoutAtTop]); returns its height with margins. */
    fun layoutChild(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutAtTop(child, top, left, right, gravity)

    /** Places a child above [bottom] (see [layoutAtBottom]); returns its height with margins. */
    fun layoutChildFromBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int =
        layoutAtBottom(child, bottom, left, right, gravity)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = when (p) {
        is MarginLayoutParams -> MarginLayoutParams(p)
        null -> generateDefaultLayoutParams()
        else -> MarginLayoutParams(p)
    }

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    companion object {
        /** The same helpers, under the names some callers reach them by. */
        val helper: Companion get() = this
        val StackedLayoutHelper: Companion get() = this

        private val View.margins: MarginLayoutParams? get() = layoutParams as? MarginLayoutParams

        private fun View?.isShown(): Boolean = this != null && visibility != View.GONE

        @JvmStatic
        fun getWidthWithMargins(view: View?): Int {
            if (!view.isShown()) return 0
            val lp = view!!.margins
            return view.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
        }

        @JvmStatic
        fun getHeightWithMargins(view: View?): Int {
            if (!view.isShown()) return 0
            val lp = view!!.margins
            return view.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }

        @JvmStatic
        fun widthWithMargins(view: View?): Int = getWidthWithMargins(view)

        @JvmStatic
        fun heightWithMargins(view: View?): Int = getHeightWithMargins(view)

        @JvmStatic
        fun getMeasuredWidthWithMargins(view: View?): Int = getWidthWithMargins(view)

        /** Left edge of [view] inside [left]..[right] for the horizontal part of [gravity] (START/END follow the view's direction). */
        private fun horizontalLeft(view: View, left: Int, right: Int, gravity: Int): Int {
            val lp = view.margins
            return when (Gravity.getAbsoluteGravity(gravity, view.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> right - (lp?.rightMargin ?: 0) - view.measuredWidth
                Gravity.CENTER_HORIZONTAL -> left + (right - left - getWidthWithMargins(view)) / 2 + (lp?.leftMargin ?: 0)
                else -> left + (lp?.leftMargin ?: 0)
            }
        }

        /** Top edge of [view] inside [top]..[bottom] for the vertical part of [gravity]. */
        private fun verticalTop(view: View, top: Int, bottom: Int, gravity: Int): Int {
            val lp = view.margins
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.BOTTOM -> bottom - (lp?.bottomMargin ?: 0) - view.measuredHeight
                Gravity.CENTER_VERTICAL -> top + (bottom - top - getHeightWithMargins(view)) / 2 + (lp?.topMargin ?: 0)
                else -> top + (lp?.topMargin ?: 0)
            }
        }

        private fun place(view: View, left: Int, top: Int) {
            view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
        }

        /** Places [view] just below [top], across [left]..[right] by [gravity]; returns its height with margins. */
        @JvmStatic
        fun layoutAtTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (!view.isShown()) return 0
            place(view!!, horizontalLeft(view, left, right, gravity), top + (view.margins?.topMargin ?: 0))
            return getHeightWithMargins(view)
        }

        @JvmStatic
        fun layoutWithGravity(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutAtTop(view, top, left, right, gravity)

        /** Places [view] just above [bottom], across [left]..[right] by [gravity]; returns its height with margins. */
        @JvmStatic
        fun layoutAtBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (!view.isShown()) return 0
            place(view!!, horizontalLeft(view, left, right, gravity), bottom - (view.margins?.bottomMargin ?: 0) - view.measuredHeight)
            return getHeightWithMargins(view)
        }

        /** Places [view] just right of [left], within [top]..[bottom] by [gravity]; returns its width with margins. */
        @JvmStatic
        fun layoutAtLeft(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (!view.isShown()) return 0
            place(view!!, left + (view.margins?.leftMargin ?: 0), verticalTop(view, top, bottom, gravity))
            return getWidthWithMargins(view)
        }

        /** Places [view] just left of [right], within [top]..[bottom] by [gravity]; returns its width with margins. */
        @JvmStatic
        fun layoutAtRight(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (!view.isShown()) return 0
            place(view!!, right - (view.margins?.rightMargin ?: 0) - view.measuredWidth, verticalTop(view, top, bottom, gravity))
            return getWidthWithMargins(view)
        }

        /** From the start edge [x] inwards: rightwards in LTR (returns +width), leftwards in RTL (returns -width). */
        @JvmStatic
        fun layoutAtStart(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int =
            if (isRtl) -layoutAtRight(view, x, top, bottom, gravity) else layoutAtLeft(view, x, top, bottom, gravity)

        /** From the end edge [x] inwards: leftwards in LTR (returns -width), rightwards in RTL (returns +width). */
        @JvmStatic
        fun layoutAtEnd(view: View?, x: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int =
            if (isRtl) layoutAtLeft(view, x, top, bottom, gravity) else -layoutAtRight(view, x, top, bottom, gravity)

        /** Centres [view] in the box. */
        @JvmStatic
        fun layoutCentered(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (!view.isShown()) return
            place(view!!, horizontalLeft(view, left, right, Gravity.CENTER_HORIZONTAL), verticalTop(view, top, bottom, Gravity.CENTER_VERTICAL))
        }
    }
}

/** Sets the four margins, in the order of [ViewGroup.MarginLayoutParams.setMargins]. */
fun ViewGroup.MarginLayoutParams.applyMargins(left: Int, top: Int, right: Int, bottom: Int) = setMargins(left, top, right, bottom)
