/*
 * Shows a full-screen popup that dims the screen, clears a circle over an anchor view, and places
 * a content bubble with a triangular arrow beside that anchor. show() turns off the anchor's
 * long-click and tooltip, then shows the window at the origin. It also registers for back presses
 * and closes on an activity hide event. dismiss() restores the anchor settings, unregisters and
 * notifies the caller. The inner PopoverLayout measures by locating the anchor and choosing the
 * side with more room, then lays out the arrow and bubble from that choice. It sends each touch to
 * the anchor, the bubble or dismissal.
 */
package flipboard.gui

import ads.PerfTracer
import ads.findActivity
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import kotlin.math.min
import app.rx.bindView
import app.util2.ActivityTracker
import app.util2.DisplayUtils
import app.util2.NumberUtil
import app.util2.getColorCompat
import app.util2.observeOnComputation
import app.util2.resolveAttrData
import app.util2.setTextOrHide

/**
 * When isAnchorViewTouchable is true, the anchor shows through a cleared circle and receives
 * forwarded touches. When darkeningPaintColor is null, the dim layer stays transparent.
 */
class PopoverWindow constructor(
        context: Context,
        private val anchorView: View,
        private val orientation: Orientation,
        private val isAnchorViewTouchable: Boolean = true,
        darkeningPaintColor: Int? = null,
        hintText: String,
        closeText: String? = null,
        useHintStyle: Boolean,
        private val onDismissListener: (() -> Unit)? = null,
        private val onAnchorClick: ((PopupWindow) -> Unit)? = null,
        /** Runs when the action text is tapped, before the popover closes. */
        private val onActionClick: (() -> Unit)? = null
) : PopupWindow(context), FlipboardActivity.BackPressedListener {

    /**
     * This form resolves string resource ids through context.getString; a null closeText stays
     * null. It passes no action callback, so onActionClick is null.
     */
    constructor(context: Context, anchorView: View, orientation: Orientation, isAnchorViewTouchable: Boolean = true,
                darkeningPaintColor: Int? = null, hintText: Int, closeText: Int? = null, useHintStyle: Boolean,
                onDismissListener: (() -> Unit)? = null, onAnchorClick: ((PopupWindow) -> Unit)? = null) :
            this(context, anchorView, orientation, isAnchorViewTouchable, darkeningPaintColor, context.getString(hintText),
                    closeText?.let { context.getString(it) }, useHintStyle, onDismissListener, onAnchorClick)

    /**
     * The content is inflated without a parent, so its layout params come from the addView call in
     * PopoverLayout.
     */
    private val popoverContentView =
            if (useHintStyle) View.inflate(context, R.layout.popover_content_hint, null)
            else View.inflate(context, R.layout.popover_content, null)

    /**
     * The same flag picks the arrow's theme color and the bubble layout, so the two change
     * together.
     */
    private val arrowFillColor: Int =
            if (useHintStyle) resolveAttrData(context, R.attr.surfacePrimaryReverseWithEmphasis)
            else resolveAttrData(context, R.attr.surfaceSecondary)

    /**
     * Property initializers run in declaration order, so this line must stay below
     * popoverContentView and arrowFillColor, which it reads.
     */
    private val popoverLayout = PopoverLayout(context, popoverContentView, arrowFillColor)

    init {
        // Without a color, the layout keeps its default transparent darkening.
        if (darkeningPaintColor != null)
            this.popoverLayout.darkeningColor = darkeningPaintColor

        animationStyle = R.style.FLPopover
        setBackgroundDrawable(null)
        // Both dimensions match the parent so that PopoverLayout covers the window. It can then
        // dim everything and receive touches outside the bubble, while the bubble's own position
        // is worked out inside it.
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        contentView = popoverLayout
        // onTouchEvent also reads this flag to decide whether a touch on the dimmed area closes
        // the popover.
        isOutsideTouchable = true

        // Both inflatable layouts must contain the hint and action ids, or the non-null assertions
        // throw.
        popoverContentView.findViewById<TextView>(R.id.popover_content_hint)!!.text = hintText
        popoverContentView.findViewById<TextView>(R.id.popover_content_action)!!.also {
            it.setTextOrHide(closeText)
            // dismiss also runs onDismissListener, so an action tap calls onActionClick and then
            // the dismiss listener.
            it.setOnClickListener {
                onActionClick?.invoke()
                dismiss()
            }
        }
    }

    enum class Orientation {
        VERTICAL,
        HORIZONTAL
    }

    fun show() {
        val activity = DisplayUtils.unwrapContext(anchorView.context)
        // The popover shows unless the anchor's unwrapped context is an Activity that is already
        // finishing; contexts that are not activities pass this check.
        if (activity !is Activity || !activity.isFinishing) {
            PerfTracer.log("PopoverWindow:show")
            if (isAnchorViewTouchable) {
                // The current values are stored so that dismiss can put them back. Long-click is
                // turned off because a press forwarded from the overlay could otherwise become a
                // long press. Tooltips exist only from API 26.
                savedLongClickable = anchorView.isLongClickable
                anchorView.isLongClickable = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    savedTooltipText = anchorView.tooltipText
                    anchorView.tooltipText = null
                }
            }

            // The window matches its parent's size and is placed at 0,0 with no gravity, so it
            // starts at the top-left. Here the anchor supplies the window token, not the position.
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)

            isFocusable = true
            if (activity is FlipboardActivity) {
                activity.registerOnBackPressedListener(this)
            }

            // Each HideEvent from the activity tracker closes the popover, unless the activity
            // holding the popover is itself finishing.
            ActivityTracker.instance.events.observeOnComputation().bindView(popoverLayout)
                    .doOnNext {
                        if (it is ActivityTracker.ActivityEvent.HideEvent && !popoverLayout.findActivity().isFinishing)
                            dismiss()
                    }.subscribe()
        }
    }

    /**
     * These fields hold the defaults until show stores real values; dismiss restores them only
     * under the same isAnchorViewTouchable flag.
     */
    private var savedLongClickable = true
    private var savedTooltipText: CharSequence? = null
    /**
     * When true, touches on the bubble are consumed and a release closes the popover. When false,
     * bubble touches return false.
     */
    var touchDismissEnabled = false

    /**
     * dismiss runs from several places: action taps, back presses, hide events and overlay
     * touches. The steps run in order: restore the anchor, drop focus, close the window,
     * unregister the back listener, then notify.
     */
    override fun dismiss() {
        PerfTracer.log("PopoverWindow:dismiss")
        if (isAnchorViewTouchable) {
            anchorView.isLongClickable = savedLongClickable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                anchorView.tooltipText = savedTooltipText
            }
        }
        isFocusable = false
        super.dismiss()
        val activity = DisplayUtils.unwrapContext(anchorView.context)
        if (activity is FlipboardActivity) {
            activity.unregisterOnBackPressedListener(this)
        }
        onDismissListener?.invoke()
    }

    override fun handleBackPressed(): Boolean {
        // A back press is consumed only while the popover is showing.
        val dismissed = isShowing
        if (dismissed) {
            dismiss()
        }
        return dismissed
    }

    /**
     * The class is inner so it can read anchorView, orientation, isAnchorViewTouchable,
     * touchDismissEnabled and the window's isOutsideTouchable flag.
     */
    private inner class PopoverLayout(context: Context, private val contentView: View, arrowFillColor: Int) : FrameLayout(context) {
        private val arrowView = TriangleView(context)
        /**
         * onMeasure sets pointsDown and pointsRight and onLayout reads them, so layout depends on
         * a measure pass having run first.
         */
        private var pointsDown = false
        private var pointsRight = false
        private val anchorBounds = Rect()
        private val anchorLocation = IntArray(2)
        private var pressedInside = false
        /**
         * A property initializer assigns the backing field directly, so this setter does not run
         * before backgroundPaint exists; later assignments keep the paint in sync.
         */
        var darkeningColor = getColorCompat(context, android.R.color.transparent)
            set(value) {
                backgroundPaint.color = value
                field = value
            }

        private val backgroundPaint = Paint().also {
            it.style = Paint.Style.FILL
            it.color = darkeningColor
        }

        /**
         * CLEAR mode erases pixels to transparent, which cuts a hole through the dim fill.
         */
        private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        init {
            addView(this.contentView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            arrowView.setFillColor(arrowFillColor)
            arrowView.setTriangleSize(
                    context.resources.getDimensionPixelSize(R.dimen.popover_arrow_base),
                    context.resources.getDimensionPixelSize(R.dimen.popover_arrow_height))
            addView(arrowView)
        }

        override fun dispatchDraw(canvas: Canvas) {
            // The circle's diameter is the anchor's width. For an anchor at (20,300) that is 100
            // by 40, the center is (70,320) and the radius is 50. Children draw afterwards, so the
            // arrow and bubble sit above both layers.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
            if (isAnchorViewTouchable)
                canvas.drawCircle(anchorBounds.exactCenterX(), anchorBounds.exactCenterY(), anchorBounds.width() / 2f, clearPaint)
            super.dispatchDraw(canvas)
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val arrowLeft: Int
            val arrowTop: Int
            val contentLeft: Int
            val contentTop: Int
            if (orientation == Orientation.VERTICAL) {
                // The arrow is centered across the anchor. For an anchor at left 100, 80 wide, and
                // a 20-wide arrow, arrowLeft is 100 + 30 = 130. The arrow sits above the anchor
                // when it points down and under the anchor's bottom otherwise.
                arrowLeft = anchorBounds.left + (anchorView.measuredWidth - arrowView.measuredWidth) / 2
                arrowTop = if (pointsDown) anchorBounds.top - arrowView.measuredHeight else anchorBounds.bottom
                // The bubble is centered on the anchor and then clamped inside the layout's width.
                // With width 1080, a 600-wide bubble and an 80-wide anchor at left 900, 900 - 260
                // = 640 is clamped to 480.
                contentLeft = NumberUtil.clamp(
                        anchorBounds.left + (anchorView.measuredWidth - contentView.measuredWidth) / 2,
                        0, right - left - contentView.measuredWidth)
                contentTop = if (pointsDown)
                    anchorBounds.top - contentView.measuredHeight - arrowView.measuredHeight
                else anchorBounds.bottom + arrowView.measuredHeight
            } else {
                // The horizontal case mirrors the vertical one: the arrow sits beside the anchor
                // and the bubble goes past it.
                arrowLeft = if (pointsRight) anchorBounds.left - arrowView.measuredWidth else anchorBounds.right
                arrowTop = anchorBounds.top + (anchorView.measuredHeight - arrowView.measuredHeight) / 2
                contentLeft = if (pointsRight)
                    anchorBounds.left - contentView.measuredWidth - arrowView.measuredWidth
                else anchorBounds.right + arrowView.measuredWidth
                contentTop = NumberUtil.clamp(
                        anchorBounds.top + (anchorView.measuredHeight - contentView.measuredHeight) / 2,
                        0, bottom - top - contentView.measuredHeight)
            }

            arrowView.layout(arrowLeft, arrowTop, arrowLeft + arrowView.measuredWidth, arrowTop + arrowView.measuredHeight)
            contentView.layout(contentLeft, contentTop, contentLeft + contentView.measuredWidth, contentTop + contentView.measuredHeight)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            arrowView.measure(widthMeasureSpec, heightMeasureSpec)
            // anchorBounds is the anchor's rectangle in this layout's space. Layout, the cleared
            // circle and the touch tests all use it.
            DisplayUtils.getLocationInAncestor(anchorView, this, anchorLocation)
            anchorBounds.set(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchorView.width, anchorLocation[1] + anchorView.height)
            val rootWidth = MeasureSpec.getSize(widthMeasureSpec)
            val rootHeight = MeasureSpec.getSize(heightMeasureSpec)
            val contentWidth: Int
            val contentHeight: Int
            if (orientation == Orientation.VERTICAL) {
                // If the anchor's center is at or below the middle, the bubble goes above it. With
                // rootHeight 2000, an anchor at top 1200 that is 100 tall gives 1250 >= 1000, so
                // the arrow points down.
                pointsDown = anchorBounds.top + anchorView.height / 2 >= rootHeight / 2
                if (pointsDown) {
                    // Height above the anchor is what remains once the arrow and status bar are
                    // taken off. AT_MOST lets the bubble be smaller.
                    contentHeight = anchorBounds.top - arrowView.measuredHeight - DisplayUtils.getStatusBarHeight(context)
                    arrowView.setPointDirection(TriangleView.Direction.DOWN)
                } else {
                    contentHeight = rootHeight - anchorBounds.bottom - arrowView.measuredHeight
                    arrowView.setPointDirection(TriangleView.Direction.UP)
                }
                val maxContentWidth = resources.getDimensionPixelSize(R.dimen.popover_max_width)
                contentWidth = min(rootWidth, maxContentWidth)
            } else {
                pointsRight = anchorBounds.left + anchorView.width / 2 >= rootWidth / 2
                if (pointsRight) {
                    contentWidth = anchorBounds.left - arrowView.measuredWidth
                    arrowView.setPointDirection(TriangleView.Direction.RIGHT)
                } else {
                    contentWidth = rootWidth - anchorBounds.right - arrowView.measuredWidth
                    arrowView.setPointDirection(TriangleView.Direction.LEFT)
                }
                // The horizontal case caps the height with the popover_max_width dimension.
                val maxContentHeight = resources.getDimensionPixelSize(R.dimen.popover_max_width)
                contentHeight = min(rootHeight - DisplayUtils.getStatusBarHeight(context), maxContentHeight)
            }
            contentView.measure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST))
            setMeasuredDimension(rootWidth , rootHeight)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // This test runs once and feeds both the forwarding block and the return value.
            val motionWithinAnchorBounds = DisplayUtils.isEventInRect(event, anchorBounds)
            if (isAnchorViewTouchable) {
                when (event.action) {
                    // A press inside the anchor is forwarded as a copy so the anchor paints its
                    // pressed state. The copy is recycled and the original event is left
                    // untouched.
                    MotionEvent.ACTION_DOWN -> if (motionWithinAnchorBounds) {
                        pressedInside = true
                        val clone = MotionEvent.obtain(event)
                        anchorView.onTouchEvent(clone) //to paint pressed state
                        clone.recycle()
                    }
                    // Dragging out of the anchor sends ACTION_CANCEL so the anchor drops its
                    // pressed state. The later release is then not forwarded.
                    MotionEvent.ACTION_MOVE -> if (pressedInside && !motionWithinAnchorBounds) {
                        pressedInside = false
                        val clone = MotionEvent.obtain(event)
                        clone.action = MotionEvent.ACTION_CANCEL
                        anchorView.onTouchEvent(clone)
                        clone.recycle()
                    }
                    MotionEvent.ACTION_UP -> if (pressedInside) {
                        pressedInside = false
                        val clone = MotionEvent.obtain(event)
                        anchorView.onTouchEvent(clone) //let main view handle touch
                        clone.recycle()
                    }
                }
            }
            // Any touch inside the anchor is consumed while the anchor is touchable. A release
            // dismisses the popover before onAnchorClick runs.
            return if (isAnchorViewTouchable && motionWithinAnchorBounds) {
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    onAnchorClick?.invoke(this@PopoverWindow)
                }
                true
            } else {
                when {
                    DisplayUtils.isEventInView(event, contentView) -> {
                        if (touchDismissEnabled) {
                            if (event.action == MotionEvent.ACTION_UP) {
                                dismiss()
                            }
                            true
                        } else {
                            false
                        }
                    }
                    // Any action outside the bubble and anchor closes the popover, including the
                    // first ACTION_DOWN. When the anchor is not touchable, touches over it land
                    // here too.
                    isOutsideTouchable -> {
                        dismiss()
                        true
                    }
                    else -> {
                        // Returning false leaves the touch unconsumed.
                        false
                    }
                }
            }
        }
    }
}
