/*
 * Draws a filled triangle whose apex points up, down, left, right, or toward the start or end of
 * the layout direction, with the apex centered on the base or pushed to one end of it. updatePath
 * builds the shape in the up or right orientation only, onMeasure sizes the view to the triangle
 * plus padding, and onDraw turns down- and left-pointing shapes 180 degrees around the view's
 * center.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import flipboard.core.R

class TriangleView : View {

	/**
	 * START and END are the only relative values; in right-to-left layouts START maps to RIGHT and
	 * END to LEFT, and every other value passes through unchanged.
	 */
	enum class Direction(val isRelative: Boolean = false) {
		UP, DOWN,
        LEFT, RIGHT,
        START(isRelative = true), END(isRelative = true);

		fun toAbsoluteDirection(isRtl: Boolean) = when {
			this == START -> if (isRtl) RIGHT else LEFT
			this == END -> if (isRtl) LEFT else RIGHT
			else -> this

		}
    }

    private enum class Alignment(val isRelative: Boolean = false) {
        CENTER,
        TOP, BOTTOM,
        LEFT, RIGHT,
        START(isRelative = true), END(isRelative = true);

        fun toAbsoluteAlignment(isRtl: Boolean) = when {
            this == START -> if (isRtl) RIGHT else LEFT
            this == END -> if (isRtl) LEFT else RIGHT
            else -> this
        }
    }

	private var triangleBase: Int = 0
	private var triangleHeight: Int = 0

	private var pointDirection = Direction.UP
	// Down and left triangles are built as up/right shapes and rotated 180 degrees when drawn
	private var flipped: Boolean = true

    private var pointAlignment: Alignment = Alignment.CENTER

	private var lastLayoutDirection: Int = -1

	private val path : Path = Path()
	private val fillPaint : Paint = Paint().apply {
		style = Paint.Style.FILL
	}

	constructor(context: Context) : super(context) {
		updatePath()
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		readAttributes(context, attrs)
		updatePath()
	}

	/**
	 * Direction and alignment are read as enum ordinals, so a missing attribute (-1) or an
	 * out-of-range number falls back to UP and CENTER.
	 */
	private fun readAttributes(context: Context, attrs: AttributeSet?) {
		val a = context.obtainStyledAttributes(attrs, R.styleable.TriangleView, 0, 0)

		fillPaint.color = a.getColor(R.styleable.TriangleView_fillColor, fillPaint.color)
		triangleBase = a.getDimensionPixelSize(R.styleable.TriangleView_triangleBase, triangleBase)
		triangleHeight = a.getDimensionPixelSize(R.styleable.TriangleView_triangleHeight, triangleHeight)
        pointDirection = Direction.values().getOrNull(a.getInt(R.styleable.TriangleView_pointDirection, -1)) ?: Direction.UP
        pointAlignment = Alignment.values().getOrNull(a.getInt(R.styleable.TriangleView_pointAlignment, -1)) ?: Alignment.CENTER

		a.recycle()

	}

	/**
	 * Example: base 20, height 10, UP and CENTER give the points (0,10), (20,10) and (10,0), then
	 * shifted by the left and top padding.
	 */
	private fun updatePath() {
		lastLayoutDirection = layoutDirection
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val absoluteDirection = pointDirection.toAbsoluteDirection(isRtl)
        val absoluteAlignment = pointAlignment.toAbsoluteAlignment(isRtl)

		var base = triangleBase.toFloat()
		val height = triangleHeight.toFloat()
		path.reset()

		flipped = absoluteDirection == Direction.DOWN || absoluteDirection == Direction.LEFT

		when (absoluteDirection) {
			Direction.UP,
			Direction.DOWN -> {
				path.moveTo(0f, height)
				path.lineTo(base, height)
				when (absoluteAlignment) {
					// Alignment is applied before the 180-degree turn: unflipped, x 0 is the left
					// end of the base, and flipped, it lands on the right end, so each side moves
					// the apex to 0 only in its matching case and otherwise leaves it at the far
					// end.
					Alignment.LEFT -> if (!flipped) base = 0f
					Alignment.RIGHT -> if (flipped) base = 0f
					else -> base /= 2
				}
				path.lineTo(base, 0f)
			}
			else -> {
				path.moveTo(0f, 0f)
				path.lineTo(0f, base)
				when (absoluteAlignment) {
					Alignment.BOTTOM -> if (flipped) base = 0f
					Alignment.TOP -> if (!flipped) base = 0f
					else -> base /= 2
				}
				path.lineTo(height, base)
			}
		}
		path.close()

        // A 180-degree turn about the center maps x to width minus x, so flipped shapes are offset
        // by the right and bottom padding to land inside the left and top padding once rotated.
        val x = if (flipped) paddingRight.toFloat() else paddingLeft.toFloat()
        val y = if (flipped) paddingBottom.toFloat() else paddingTop.toFloat()
		path.offset(x, y)
	}

	fun setFillColor(@ColorInt color: Int) {
		fillPaint.color = color
	}

	fun setTriangleSize(base: Int, height: Int) {
		if (triangleBase != base || triangleHeight != height) {
			triangleBase = base
			triangleHeight = height
			updatePath()
		}
	}

	override fun onDraw(canvas: Canvas) {
		// Absolute values never depend on layout direction, so only relative ones trigger a
		// rebuild here.
		if ((pointDirection.isRelative || pointAlignment.isRelative) && lastLayoutDirection != layoutDirection) {
			updatePath()
		}
        val totalWidth = measuredWidth
        val totalHeight = measuredHeight

		if (flipped) {
			canvas.save()
			canvas.rotate(180f, totalWidth / 2f, totalHeight / 2f)
		}
		canvas.drawPath(path, fillPaint)
        if (flipped) {
            canvas.restore()
        }
	}

	/**
	 * Size comes from the triangle and padding alone; vertical triangles are base wide and height
	 * tall, and all others, START and END included, are height wide and base tall.
	 */
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val horizontalPadding = paddingLeft + paddingRight
		val verticalPadding = paddingTop + paddingBottom
        when (pointDirection) {
            Direction.UP, Direction.DOWN -> setMeasuredDimension(triangleBase + horizontalPadding, triangleHeight + verticalPadding)
            else -> setMeasuredDimension(triangleHeight + horizontalPadding, triangleBase + verticalPadding)
        }
    }

	fun setPointDirection(direction: Direction) {
		if (pointDirection != direction) {
			pointDirection = direction
			updatePath()
		}
	}
}
