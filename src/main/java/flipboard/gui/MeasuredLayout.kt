package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A helper class for doing custom layout via overridden onMeasure and onLayout.
 *
 * Concrete implementations must override onMeasure and onLayout.
 * Within onLayout, use the static layout helper methods in the companion object.
 */
abstract class MeasuredLayout : ViewGroup {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Every helper skips null or GONE children and then casts their params to
     * ViewGroup.MarginLayoutParams, which throws for absent or other params. Skipped children
     * report 0, so sizes can be summed without checks.
     */
    companion object {
        /** The layout helpers, under the name subclasses call them by. */
        val helper: Companion get() = this

        /**
         * Measure the given child, if not null or Gone, without regard to its margins or any padding within this
         * view itself.
         */
        fun measureChildOnly(view: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
            // Used space is zero here, but measureChildInBounds still subtracts the child's
            // margins.
            measureChildInBounds(view, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
        }

        /** Measure the given child, allowing for space consumed for sibling views and margins, but not padding. */
        fun measureChildInBounds(
            view: View?,
            parentWidthMeasureSpec: Int,
            widthUsed: Int,
            parentHeightMeasureSpec: Int,
            heightUsed: Int
        ) {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as ViewGroup.MarginLayoutParams
                // Margins plus used space act as padding. Example: parent EXACTLY 500, margins 10
                // and 10, widthUsed 100: MATCH_PARENT gives EXACTLY 380, WRAP_CONTENT gives
                // AT_MOST 380. If the deduction exceeds the parent size, 0 is left.
                val childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(
                    parentWidthMeasureSpec, lp.leftMargin + lp.rightMargin + widthUsed, lp.width
                )
                val childHeightMeasureSpec = ViewGroup.getChildMeasureSpec(
                    parentHeightMeasureSpec, lp.topMargin + lp.bottomMargin + heightUsed, lp.height
                )
                view.measure(childWidthMeasureSpec, childHeightMeasureSpec)
            }
        }

        @SuppressLint("RtlHardcoded")
        private fun computeHorizontalPosition(
            child: View,
            childLp: ViewGroup.MarginLayoutParams,
            childWidth: Int,
            leftBound: Int,
            rightBound: Int,
            gravity: Int
        ): Int {
            var gravity = gravity
            // Resolves START and END by the child's layout direction into LEFT or RIGHT.
            gravity = Gravity.getAbsoluteGravity(gravity, child.layoutDirection)
            val childLeft: Int
            // Matches the whole value, so only a bare LEFT or RIGHT anchors; any other bits,
            // vertical ones included, give centering.
            when (gravity) {
                Gravity.LEFT -> childLeft = leftBound + childLp.leftMargin
                Gravity.RIGHT -> childLeft = rightBound - childLp.rightMargin - childWidth
                else // center horizontally
                -> {
                    // Example: bounds 0..100, margins 10 and 10, width 40 gives avail 40 and
                    // childLeft 30. Integer division drops an odd pixel; a child wider than the
                    // room gets a negative avail and overflows both sides equally.
                    val avail = rightBound - leftBound - childLp.leftMargin - childWidth - childLp.rightMargin
                    childLeft = leftBound + childLp.leftMargin + avail / 2
                }
            }
            return childLeft
        }

        private fun computeVerticalPosition(
            childLp: ViewGroup.MarginLayoutParams,
            childHeight: Int,
            topBound: Int,
            bottomBound: Int,
            gravity: Int
        ): Int {
            val childTop: Int
            // Only vertical bits count; anything but TOP or BOTTOM, no gravity included, centers.
            when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> childTop = topBound + childLp.topMargin
                Gravity.BOTTOM -> childTop = bottomBound - childLp.bottomMargin - childHeight
                else // center vertically
                -> {
                    // Example: bounds 0..60, margins 5 and 5, height 20 gives avail 30 and
                    // childTop 20.
                    val avail = bottomBound - topBound - childLp.topMargin - childHeight - childLp.bottomMargin
                    childTop = topBound + childLp.topMargin + avail / 2
                }
            }
            return childTop
        }

        /**
         * To call after measuring a view, gets the height of the given view, if not null or Gone, including its margins
         * but not any padding.
         */
        @JvmStatic
        fun getHeightWithMargins(child: View?): Int {
            var height = 0
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                // Valid only after measure(); before that the measured size is 0 or from an
                // earlier pass.
                height = child.measuredHeight + lp.topMargin + lp.bottomMargin
            }
            return height
        }

        /**
         * To call after measuring a view, gets the width of the given view, if not null or Gone, including its margins
         * but not any padding.
         */
        @JvmStatic
        fun getWidthWithMargins(child: View?): Int {
            var width = 0
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                width = child.measuredWidth + lp.leftMargin + lp.rightMargin
            }
            return width
        }

        /**
         * To call after measuring a view, lays out the given child, if not null or not Gone. Centers the given view
         * within the available space, not taking its own margins into account.
         */
        fun layoutCentered(child: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val measuredWidth = child.measuredWidth
                val measuredHeight = child.measuredHeight
                // Margins do not shrink the space, but the left and top margins shift the result.
                // Example: left 0, right 100, width 40, leftMargin 10 gives cLeft 40.
                val cLeft = left + lp.leftMargin + (right - left - measuredWidth) / 2
                val cTop = top + lp.topMargin + (bottom - top - measuredHeight) / 2
                child.layout(cLeft, cTop, cLeft + measuredWidth, cTop + measuredHeight)
            }
        }

        /**
         * To call after measuring a view, lays out the given child, if not null or not Gone, at the bottom of the
         * rect between leftBound and rightBound above bottom.  The given bottom position does not account for the
         * bottom margin.  The given left and right bounds do not account for left and right margins.  Returns the
         * height of the child including margins.
         *
         *
         * Offers a choice of whether to anchor the child horizontally at left, right or center (horizontal gravity).
         */
        @JvmStatic
        fun layoutAtBottom(child: View?, bottom: Int, leftBound: Int, rightBound: Int, gravity: Int): Int {
            var consumes = 0
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val measuredWidth = child.measuredWidth
                val measuredHeight = child.measuredHeight
                val cLeft = computeHorizontalPosition(
                    child, lp, measuredWidth, leftBound, rightBound, gravity
                )
                val cBottom = bottom - lp.bottomMargin
                val cTop = cBottom - measuredHeight
                child.layout(cLeft, cTop, cLeft + measuredWidth, cBottom)
                // Both margins count, so subtracting the result from bottom gives the next child's
                // bottom.
                consumes = measuredHeight + lp.topMargin + lp.bottomMargin
            }
            return consumes
        }

        /**
         * To call after measuring a view, lays out the given child, if not null or not Gone, on the side appropriate
         * to "end". "End" is at right for LTR layouts and at left for RTL layouts.  Uses layoutAtRight or layoutAtLeft.
         * Returns the horizontal space it consumes.
         */
        fun layoutAtEnd(
            child: View?,
            end: Int,
            topBound: Int,
            bottomBound: Int,
            gravity: Int,
            isLayoutRtl: Boolean
        ): Int {
            // The sign lets callers write end += layoutAtEnd(...) either way. LTR places the child
            // leftward from end and returns minus its width: end 300, width 50, margins 5 and 5
            // returns -60, next end 240. RTL treats end as a left edge and returns plus the width.
            return if (isLayoutRtl)
                layoutAtLeft(child, end, topBound, bottomBound, gravity)
            else
                -layoutAtRight(child, end, topBound, bottomBound, gravity)
        }

        /**
         * To call after measuring a view, lays out the given child, if not null or not Gone, at the left of the rect
         * between topBound and bottomBound to the right of left.  The given left position does not account for the
         * left margin.  The given top and bottom bounds do not account for top and bottom margins.  Returns the
         * width of the child including margins.
         *
         *
         * Offers a choice of whether to anchor the child vertically at top, bottom or center (vertical gravity).
         */
        @JvmStatic
        fun layoutAtLeft(child: View?, left: Int, topBound: Int, bottomBound: Int, gravity: Int): Int {
            var consumes = 0
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val measuredWidth = child.measuredWidth
                val measuredHeight = child.measuredHeight
                // Only vertical gravity applies; horizontal position is fixed by left plus
                // leftMargin.
                val cTop = computeVerticalPosition(
                    lp, measuredHeight, topBound, bottomBound, gravity
                )
                val cLeft = left + lp.leftMargin
                val cRight = cLeft + measuredWidth
                child.layout(cLeft, cTop, cRight, cTop + measuredHeight)
                consumes = measuredWidth + lp.leftMargin + lp.rightMargin
            }
            return consumes
        }

        /**
         * To call after measuring a view, lays out the given child, if not null or not Gone, at the right of the rect
         * between topBound and bottomBound to the left of right.  The given right position does not account for the
         * right margin.  The given top and bottom bounds do not account for top and bottom margins.  Returns the
         * width of the child including margins.
         *
         *
         * Offers a choice of whether to anchor the child vertically at top, bottom or center (vertical gravity).
         */
        @JvmStatic
        fun layoutAtRight(child: View?, right: Int, topBound: Int, bottomBound: Int, gravity: Int): Int {
            var consumes = 0
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val measuredWidth = child.measuredWidth
                val measuredHeight = child.measuredHeight
                val cTop = computeVerticalPosition(
                    lp, measuredHeight, topBound, bottomBound, gravity
                )
                val cRight = right - lp.rightMargin
                val cLeft = cRight - measuredWidth
                child.layout(cLeft, cTop, cRight, cTop + measuredHeight)
                consumes = measuredWidth + lp.leftMargin + lp.rightMargin
            }
            return consumes
        }

        /**
         * To call after measuring a view, lays out the given child, if not null or not Gone, on the side appropriate
         * to "start". "Start" is at left for LTR layouts and at right for RTL layouts.  Uses layoutAtLeft or layoutAtRight.
         * Returns the horizontal space it consumes.
         */
        fun layoutAtStart(
            child: View?,
            start: Int,
            topBound: Int,
            bottomBound: Int,
            gravity: Int,
            isLayoutRtl: Boolean
        ): Int {
            // Mirror of layoutAtEnd: positive in LTR, negative in RTL, so start +=
            // layoutAtStart(...) moves away from the start edge.
            return if (isLayoutRtl)
                -layoutAtRight(child, start, topBound, bottomBound, gravity)
            else
                layoutAtLeft(child, start, topBound, bottomBound, gravity)
        }

        /**
         * To call after measuring a view, lays out the given child, if not null or not Gone, at the top of the rect
         * between leftBound and rightBound below top.  The given top position does not account for the
         * top margin.  The given left and right bounds do not account for left and right margins.  Returns the
         * height of the child including margins.
         *
         *
         * Offers a choice of whether to anchor the child horizontally at left, right or center (horizontal gravity).
         */
        @JvmStatic
        fun layoutAtTop(child: View?, top: Int, leftBound: Int, rightBound: Int, gravity: Int): Int {
            var consumes = 0
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val measuredWidth = child.measuredWidth
                val measuredHeight = child.measuredHeight
                val cLeft = computeHorizontalPosition(
                    child, lp, measuredWidth, leftBound, rightBound, gravity
                )
                val cTop = top + lp.topMargin
                val cBottom = cTop + measuredHeight
                child.layout(cLeft, cTop, cLeft + measuredWidth, cBottom)
                // Both margins count, so adding the result to top gives the next child's top.
                consumes = measuredHeight + lp.topMargin + lp.bottomMargin
            }
            return consumes
        }
    }

    /**
     * A ViewGroup.MarginLayoutParams
     *
     * {@inheritDoc}
     */
    override fun generateLayoutParams(attrs: AttributeSet): android.view.ViewGroup.LayoutParams {
        // Reads layout_margin attributes from XML, so the helpers' casts succeed for inflated
        // children.
        return MarginLayoutParams(context, attrs)
    }

    /**
     * A ViewGroup.MarginLayoutParams
     *
     * {@inheritDoc}
     */
    override fun generateLayoutParams(p: android.view.ViewGroup.LayoutParams): android.view.ViewGroup.LayoutParams {
        // ViewGroup calls this when checkLayoutParams rejects p, so children added with other
        // params get MarginLayoutParams.
        return MarginLayoutParams(p)
    }

    /**
     * A ViewGroup.MarginLayoutParams
     *
     * {@inheritDoc}
     */
    override fun generateDefaultLayoutParams(): android.view.ViewGroup.LayoutParams {
        // Children added without params are measured as MATCH_PARENT in both directions.
        return MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Any ViewGroup.MarginLayoutParams is fine here, not just ViewGroup.LayoutParams.
     *
     * {@inheritDoc}
     */
    override fun checkLayoutParams(p: android.view.ViewGroup.LayoutParams?): Boolean {
        // Any MarginLayoutParams subclass is kept; other params are converted through
        // generateLayoutParams(p).
        return p is ViewGroup.MarginLayoutParams
    }

    /**
     * Measures the child with its margins, skipping null and Gone children.
     *
     * {@inheritDoc}
     */
    protected override fun measureChildWithMargins(
        child: View?,
        parentWidthMeasureSpec: Int,
        widthUsed: Int,
        parentHeightMeasureSpec: Int,
        heightUsed: Int
    ) {
        // Null and GONE children are skipped so callers need no checks.
        if (child != null && child.visibility != View.GONE) {
            super.measureChildWithMargins(
                child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed
            )
        }
    }

    /**
     * Zero used width and height only; measureChildWithMargins still subtracts the child's
     * margins.
     */
    protected fun measureChildWithZeroMargins(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }
}
