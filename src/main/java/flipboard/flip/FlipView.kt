/*
 * Shows adapter-provided pages as a stack that turns one page at a time, driven by touch drags,
 * flings, arrow keys or jumps to an index. Each page view is wrapped in a PageWrapper whose start
 * and end angles (0 to PI) describe its fold, and wrappers are chained through nextPage. Touch
 * handling turns finger travel into an end angle for currentPage. On release an angle animator
 * settles the page and may advance currentIndex. After index changes, destroyUnusedItems and
 * ensureCurrentViewsLoaded keep offscreenPageLimit pages loaded on each side, inside adapter
 * startUpdate/finishUpdate calls made while holding the view's lock.
 */
package flipboard.flip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout

import kotlin.math.abs

import app.util2.NumberUtil.clamp
import paging.OffsetChangeListener

/**
 * Holds only PageWrapper children. Every add or remove variant other than addView(View),
 * addView(View, Boolean) and removeView(View) throws, so pageForItem, IdleAnimationListener and
 * the drawing order can cast each child to PageWrapper.
 */
class FlipView : FrameLayout, OffsetChangeListener {
    /**
     * One listener is shared by page animators, so the view can return to IDLE once the last
     * running animation ends.
     */
    private val checkForIdleAnimListener = IdleAnimationListener()
    var pageCount: Int = 0
    var flipAdapter: FlipPagerAdapter? = null
    var currentItem: Any? = null
    var currentIndex: Int = 0
    private var orientation: Orientation = Orientation.VERTICAL
    private var stopTouchesUntilDown: Boolean = false
    private var touchIntercepted: Boolean = false
    private var blockParentTouchesAfterFirstPage: Boolean = false
    private var minVelocity: Int = 0
    private var touchSlop: Float = 0.toFloat()
    private var velocityTracker: VelocityTracker? = null

    private var touchDownX: Float = 0.toFloat()
    private var touchDownY: Float = 0.toFloat()
    /**
     * Number of pages kept loaded on each side of currentIndex; with 1 and currentIndex 4, items 3
     * to 5 stay instantiated.
     */
    private var offscreenPageLimit = 1

    private var flipStartX: Float = 0.toFloat()
    private var flipStartY: Float = 0.toFloat()
    /**
     * End angle of currentPage when the current drag began, or when the drag was re-based after
     * clamping; calculateNewEndAngle adds the finger-derived angle to it.
     */
    private var endAngleAtFlipStart: Float = 0.toFloat()
    /**
     * True when the drag moves toward higher indices: upward in vertical orientation, leftward in
     * horizontal.
     */
    private var flippingForward: Boolean = false

    /**
     * Optional wrappers placed before the first and after the last page; while one is set,
     * dragging past that end turns it with damped angles instead of refusing the flip.
     */
    private var overFlipStartPage: PageWrapper? = null
    private var overFlipEndPage: PageWrapper? = null
    private var onEndPageOverFlipListener: OverFlipListener? = null
    private var onStartPageOverFlipListener: OverFlipListener? = null

    private var currentPage: PageWrapper? = null
    private var maxVelocity: Int = 0

    /**
     * The add and remove methods replace these lists with new ones, so a listener that registers
     * or unregisters while being called does not change a loop already running.
     */
    private var onPageChangeListeners = emptyList<(Int, Boolean) -> Unit>()

    private var onFlipStateChangeListeners = emptyList<(FlipState) -> Unit>()

    private var onFlipProgressChangeListeners = emptyList<(Float, Int, Int) -> Unit>()

    /**
     * Adapter items keyed by adapter position; normally only the window around currentIndex is
     * present.
     */
    var items = SparseArray<Any>()
    /**
     * Listeners run only on an actual change, so assigning the same state again is silent.
     */
    var flipState = FlipState.IDLE
        set(value) {
            if (field != value) {
                field = value

                for (listener in onFlipStateChangeListeners) {
                    listener(value)
                }
            }
        }

    /**
     * Registered with the adapter while it is set; it rebuilds items when data changes and drops
     * the adapter when the data is invalidated.
     */
    private val onDataSetChanged = DataSetChangeObserver()

    /**
     * Last value passed to onPageOffsetChange; a page that becomes current is notified with this
     * value.
     */
    private var active: Boolean = false

    /**
     * Maps drawing position to child index; invalidateChildDrawingOrder rebuilds it and
     * getChildDrawingOrder reads it.
     */
    private val childIndexMapping = SparseIntArray()

    /**
     * Called in place of throwing when getFullyVisibleIndex finds no fully visible page.
     */
    var exceptionOccured: ((Exception) -> Unit)? = null

    constructor(context: Context) : super(context) {
        init()
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : super(context, attrs, defStyle) {
        init()
    }

    fun getOrientation(): Orientation {
        return orientation
    }

    /**
     * Passes the orientation to every child wrapper, overflip wrappers included, then redraws.
     */
    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
        val pages = childCount
        for (i in 0 until pages) {
            (getChildAt(i) as PageWrapper).setOrientation(orientation)
        }

        invalidate()
    }

    /**
     * Requires at least 1. After the change, items now outside the window are unloaded and missing
     * ones inside it are loaded, all in one adapter update.
     */
    fun setOffscreenPageLimit(limit: Int) {
        require(limit >= 1) { "OffscreenPageLimit must be at least 1" }

        offscreenPageLimit = limit

        flipAdapter?.let { adapter ->
            synchronized(this) {
                adapter.startUpdate(this)
                destroyUnusedItems()
                ensureCurrentViewsLoaded()
                adapter.finishUpdate(this)
            }
        }
    }

    fun getOffscreenPageLimit(): Int {
        return offscreenPageLimit
    }

    @Synchronized
    fun addOnFlipStateChangeListener(onFlipStateChanged: (FlipState) -> Unit) {
        onFlipStateChangeListeners = onFlipStateChangeListeners + onFlipStateChanged
    }

    @Synchronized
    fun removeOnFlipStateListener(onFlipStateChanged: (FlipState) -> Unit) {
        onFlipStateChangeListeners = onFlipStateChangeListeners - onFlipStateChanged
    }

    @Synchronized
    fun addOnFlipProgressChangeListener(onFlipProgressChanged: (Float, Int, Int) -> Unit) {
        onFlipProgressChangeListeners = onFlipProgressChangeListeners + onFlipProgressChanged
    }

    @Synchronized
    fun removeOnFlipProgressChangeListener(onFlipProgressChanged: (Float, Int, Int) -> Unit) {
        onFlipProgressChangeListeners = onFlipProgressChangeListeners - onFlipProgressChanged
    }

    fun addOnPageChangeListener(onPageSelected: (Int, Boolean) -> Unit) {
        onPageChangeListeners = onPageChangeListeners + onPageSelected
    }

    fun removeOnPageChangeListener(onPageSelected: (Int, Boolean) -> Unit) {
        onPageChangeListeners = onPageChangeListeners - onPageSelected
    }

    /**
     * When set, parents are asked not to intercept touches once past the first page or while a
     * flip is not idle; see onInterceptTouchEvent.
     */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouchesAfterFirstPage = block
    }

    override fun addView(child: View) {
        addView(child, true)
    }

    /**
     * Wraps the page, lets the shared idle listener watch its angle animator, and appends it;
     * alpha is passed to PageWrapper unchanged.
     */
    fun addView(child: View, alpha: Boolean) {
        val wrapper = PageWrapper(child, alpha)
        wrapper.angleAnimator().addListener(checkForIdleAnimListener)
        super.addView(wrapper, -1, generateDefaultLayoutParams())
    }

    /**
     * These overloads throw so that every page goes through the wrapping addView.
     */
    override fun addView(child: View, width: Int, height: Int): Nothing {
        throw UnsupportedOperationException("Only addView(View, boolean) is supported")
    }

    override fun addView(child: View, index: Int): Nothing {
        throw UnsupportedOperationException("Only addView(View, boolean) is supported")
    }

    override fun addView(child: View, params: ViewGroup.LayoutParams): Nothing {
        throw UnsupportedOperationException("Only addView(View, boolean) is supported")
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams): Nothing {
        throw UnsupportedOperationException("Only addView(View, boolean) is supported")
    }

    /**
     * Finds the wrapper that holds view, cancels its animation, empties it and removes the
     * wrapper; a view that is not found is ignored.
     */
    override fun removeView(view: View) {
        val pages = childCount
        for (i in 0 until pages) {
            val pageWrapper = getChildAt(i) as PageWrapper
            if (pageWrapper.page === view) {
                pageWrapper.angleAnimator().cancel()
                pageWrapper.removeAllViews()
                super.removeView(pageWrapper)
                return
            }
        }
    }

    override fun removeViewInLayout(view: View): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    override fun removeViewAt(index: Int): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    override fun removeViews(start: Int, count: Int): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    override fun removeViewsInLayout(start: Int, count: Int): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    override fun removeAllViews(): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    override fun removeAllViewsInLayout(): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    /**
     * Acts on key release. Up/down arrows in vertical mode, and left/right in horizontal mode,
     * flip one page with animation and consume the event; other keys go to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        if (event.action == KeyEvent.ACTION_UP) {
            if (orientation == Orientation.VERTICAL) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    flipToPrevious()
                    return true
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    flipToNext()
                    return true
                }
            } else {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    flipToPrevious()
                    return true
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    flipToNext()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The tracker is obtained on attach and released here; computeVelocity returns 0 while it is
     * null.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        velocityTracker?.recycle()
        velocityTracker = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        velocityTracker = VelocityTracker.obtain()
    }

    /**
     * Custom drawing order is enabled so getChildDrawingOrder is consulted. maxVelocity is 3000
     * scaled by density, e.g. 6000 px/s at density 2.
     */
    private fun init() {
        setChildrenDrawingOrderEnabled(true)
        val configuration = ViewConfiguration.get(context)
        minVelocity = configuration.scaledMinimumFlingVelocity
        touchSlop = configuration.scaledTouchSlop.toFloat()
        maxVelocity = (resources.displayMetrics.density * 3000).toInt()
    }

    override fun shouldDelayChildPressedState(): Boolean {
        return true
    }

    override fun canScrollVertically(direction: Int): Boolean {
        return orientation == Orientation.VERTICAL && canScroll(direction)
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        return orientation == Orientation.HORIZONTAL && canScroll(direction)
    }

    /**
     * Scrolling is possible away from the matching end, e.g. direction -1 needs currentIndex > 0.
     * At an end it still returns true if the current page reports hasFold.
     */
    private fun canScroll(direction: Int): Boolean {
        return if (direction < 0 && currentIndex > 0) {
            true
        } else if (direction > 0 && currentIndex < pageCount - 1) {
            true
        } else {
            currentPage != null && currentPage!!.hasFold()
        }
    }

    /**
     * Decides whether a gesture becomes a flip. A down event only records the start. Later moves
     * take the flip when no child under the finger can scroll that way, travel exceeds touch slop,
     * and the flip axis dominates. Vertical example: y from 500 to 480 with x change 5 and slop 16
     * gives diffY 20 > 16 and 5 < 20, so the flip is taken. A disabled view consumes touches
     * without flipping.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (flipAdapter == null || currentPage == null) {
            return false
        }

        if (!isEnabled) {
            return true
        }

        // With one page and no overflip pages there is nothing to turn, so children keep every
        // touch.
        if (pageCount <= 1 && overFlipEndPage == null && overFlipStartPage == null) {
            return false
        }

        val isScrollable = currentIndex > 0 || flipState != FlipState.IDLE
        // A secondary pointer going down always lets the parent intercept again.
        if (blockParentTouchesAfterFirstPage && isScrollable && ev.actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
            parent.requestDisallowInterceptTouchEvent(true)
        } else {
            parent.requestDisallowInterceptTouchEvent(false)
        }

        // A new gesture clears the gate set by onFlippingEnded and starts velocity tracking
        // afresh.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            stopTouchesUntilDown = false
            touchIntercepted = false
            touchDownX = ev.x
            touchDownY = ev.y
            if (velocityTracker != null) {
                velocityTracker!!.clear()
            }
            return false
        }

        // Set by onFlippingEnded; after a release, the rest of the gesture is ignored until the
        // next down.
        if (stopTouchesUntilDown) {
            return false
        }

        when (ev.action) {
            // A release still runs onFlippingEnded, which settles currentPage and sets
            // stopTouchesUntilDown.
            MotionEvent.ACTION_UP -> {
                velocityTracker?.clear()
                onFlippingEnded(false)
            }
            MotionEvent.ACTION_CANCEL -> {
                onFlippingEnded(false)
                return false
            }

            else -> {
                flippingForward = when (orientation) {
                    Orientation.VERTICAL -> ev.y < touchDownY
                    Orientation.HORIZONTAL -> ev.x < touchDownX
                }

                val diffX = abs(ev.x - touchDownX)
                val diffY = abs(ev.y - touchDownY)

                // Nested scrollable children under the finger win: direction 1 for a forward drag,
                // -1 for a backward one.
                val canScrollChild = canScrollAtPointRecursive(currentPage, orientation == Orientation.VERTICAL,
                        if (flippingForward) 1 else -1, ev.x.toInt(), ev.y.toInt())

                touchIntercepted = when (orientation) {
                    Orientation.VERTICAL -> !canScrollChild && diffY > touchSlop && diffX < diffY
                    Orientation.HORIZONTAL -> !canScrollChild && diffX > touchSlop && diffY < diffX
                }

                if (touchIntercepted) {
                    flipState = FlipState.FLIPPING
                    flipStartX = ev.x
                    flipStartY = ev.y
                    flippingForward = when (orientation) {
                        Orientation.VERTICAL -> flipStartY < touchDownY
                        Orientation.HORIZONTAL -> flipStartX < touchDownX
                    }
                    // At the first page without a start overflip page only forward flips exist,
                    // and at the last page without an end overflip page only backward ones,
                    // whatever the drag direction.
                    if (0 == currentIndex && null == overFlipStartPage) {
                        flippingForward = true
                    } else if (pageCount - 1 == currentIndex && null == overFlipEndPage) {
                        flippingForward = false
                    }

                    // A backward flip turns the previous page back into view, so that page becomes
                    // current before loading. At index 0 with a start overflip page this goes to
                    // index -1, making the overflip wrapper current.
                    flipAdapter?.run {
                        synchronized(this@FlipView) {
                            startUpdate(this@FlipView)

                            if (!flippingForward) {
                                updateCurrentPage(currentIndex - 1, true)
                                destroyUnusedItems()
                                ensureCurrentViewsLoaded()
                            } else {
                                destroyUnusedItems()
                                ensureCurrentViewsLoaded()
                            }

                            finishUpdate(this@FlipView)
                        }
                    }

                    currentPage?.run {
                        // A page without an initial angle starts open (0) for a forward drag or
                        // fully turned (PI) for a backward one. Otherwise its running animation is
                        // stopped so the finger continues from the angle reached.
                        if (!initialAngleSet) {
                            setEndAngle(if (flippingForward) 0f else Math.PI.toFloat())
                            initialAngleSet = true
                        } else {
                            angleAnimator().cancel()
                        }
                        endAngleAtFlipStart = endAngle
                    }

                    invalidateChildDrawingOrder()
                }

                // Moves are fed to the tracker after the slop check, whether the flip was taken or
                // not.
                velocityTracker?.addMovement(ev)

                return touchIntercepted
            }
        }

        return false
    }

    /**
     * Handles moves of a flip taken by onInterceptTouchEvent. Before one is taken, each event runs
     * through the intercept logic and is consumed, so later moves keep arriving here.
     */
    public override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (stopTouchesUntilDown) {
            return false
        }

        if (!isEnabled) {
            return true
        }

        if (!touchIntercepted) {
            onInterceptTouchEvent(ev)
            return true
        }

        velocityTracker?.addMovement(ev)

        // A move faster than maxVelocity ends the flip at once as a fling.
        if (abs(computeVelocity()) > maxVelocity) {
            onFlippingEnded(true)
            return false
        }

        val currentPage = this.currentPage ?: return false

        when (ev.action) {
            MotionEvent.ACTION_CANCEL -> {
                onFlippingEnded(false)
                return false
            }

            // The overflip listener gets how far the overflip page is from its rest angle: PI
            // minus the angle at the start end, the angle itself at the far end.
            MotionEvent.ACTION_UP -> {
                val onStartOverFlip = onStartPageOverFlipListener
                val onEndOverFlip = onEndPageOverFlipListener

                if (currentPage == overFlipStartPage && onStartOverFlip != null) {
                    onStartOverFlip.onOverFlipReleased(Math.PI.toFloat() - currentPage.getEndAngle())
                } else if (currentPage.nextPage == overFlipEndPage && onEndOverFlip != null) {
                    onEndOverFlip.onOverFlipReleased(currentPage.getEndAngle())
                }

                onFlippingEnded(true)
                return false
            }

            else -> {
                var endAngle = calculateNewEndAngle(ev)

                val onStartOverFlip = onStartPageOverFlipListener
                val onEndOverFlip = onEndPageOverFlipListener

                // Overflips are damped with log1p so they resist the finger. Start example: raw
                // angle 2.0 is 1.1416 from PI, log1p gives 0.7615, so the angle becomes 2.380, and
                // never less than MAX_OVERFLIP_ANGLE. End example: raw angle 1.0 becomes
                // log1p(1.0) = 0.693, and never more than MAX_OVERFLIP_ANGLE.
                if (currentPage === overFlipStartPage) {
                    endAngle = Math.max(MAX_OVERFLIP_ANGLE,
                            Math.PI.toFloat() - Math.log1p((Math.PI.toFloat() - endAngle).toDouble())).toFloat()

                    if (onStartOverFlip != null) {
                        onStartOverFlip.onOverFlipProgress((Math.PI.toFloat() - endAngle))
                    }
                } else if (currentPage.nextPage === overFlipEndPage) {
                    endAngle = Math.min(MAX_OVERFLIP_ANGLE, Math.log1p(endAngle.toDouble())).toFloat()

                    if (onEndOverFlip != null) {
                        onEndOverFlip.onOverFlipProgress(endAngle)
                    }
                }

                // Past either limit the angle is clamped and the drag origin moves to this point,
                // so reversing the finger responds at once instead of first unwinding the
                // overshoot.
                if (endAngle < 0 || endAngle > Math.PI.toFloat()) {
                    endAngle = clamp(endAngle, 0f, Math.PI.toFloat())

                    endAngleAtFlipStart = endAngle
                    flipStartX = ev.x
                    flipStartY = ev.y
                }

                // Progress runs 0 to 1 in the flip direction. Forward reports endAngle/PI from
                // currentIndex to currentIndex + 1. Backward reports (PI - endAngle)/PI and passes
                // currentIndex, already moved to the previous page, for both indices.
                for (listener in onFlipProgressChangeListeners) {
                    val next = if (flippingForward) currentIndex + 1 else currentIndex
                    listener((if (flippingForward) endAngle else Math.PI.toFloat() - endAngle) / Math.PI.toFloat(), currentIndex, next)
                }

                currentPage.setEndAngle(endAngle)
            }
        }

        return true
    }

    /**
     * Settles the flip. A pinned end angle returns currentPage to 0 and keeps currentIndex;
     * otherwise the page animates to PI and currentIndex advances by one. The last page always
     * returns. On a fast release above minVelocity, positive velocity (down or right) returns the
     * page; otherwise a page whose end angle is below the threshold returns and one beyond it
     * turns. At index -1 these rules are skipped, so the overflip page turns away and index 0
     * becomes current.
     */
    private fun onFlippingEnded(fast: Boolean) {
        stopTouchesUntilDown = true

        val velocity = computeVelocity()
        val deltaV = Math.abs(computeVelocity())

        var finalEndAngle = 0.0f
        val currentPage = this.currentPage
        val isOnOverFlipStart = currentIndex == OVER_SCROLL_START_INDEX
        val isOnLastPage = currentIndex >= this.pageCount - 1
        var pinnedEndAngle = isOnLastPage
        if (!pinnedEndAngle && !isOnOverFlipStart) {
            pinnedEndAngle = if (fast && deltaV > minVelocity) {
                velocity > 0f
            } else {
                currentPage != null && currentPage.endAngle < 1.5707964f
            }
        }

        if (!pinnedEndAngle) {
            finalEndAngle = 3.1415927f
        }

        val shouldAnimate = currentPage != null && finalEndAngle != currentPage.endAngle
        if (currentPage != null && shouldAnimate) {
            val animator = currentPage.angleAnimator()

            animator.duration = if (orientation == Orientation.VERTICAL) {
                350L
            } else {
                550L
            }
            animator.startDelay = 0
            animator.setFloatValues(finalEndAngle)

            // The animator is reused, so its previous update listener is replaced by one reporting
            // this settle's progress.
            replaceProgressListener(pinnedEndAngle, animator, onFlipProgressChangeListeners, currentIndex)

            animator.start()

            flipState = FlipState.ANIMATING
        }

        // The index advances as soon as the settle animation starts, not when it ends.
        if (!pinnedEndAngle) {
            updateCurrentPage(currentIndex + 1, true)
        }

        // When the page already rests at the target no animation runs, so the state drops straight
        // to IDLE; otherwise IdleAnimationListener sets it later.
        if (!shouldAnimate) {
            flipState = FlipState.IDLE
        }
    }

    /**
     * Starts one page animation of a multi-page flip after delay and returns the delay for the
     * next page, 30 ms later. An index without a loaded wrapper returns 0, so the next page starts
     * without delay.
     */
    private fun animatePage(finalIndex: Int, delay: Long, endAngleDestination: Float, pageIndex: Int): Long {
        val page = pageForItem(items.get(pageIndex)) ?: return 0L

        val animator = page.angleAnimator()
        animator.startDelay = delay
        animator.duration = 600L
        animator.setFloatValues(endAngleDestination)

        replaceProgressListener(false, animator, onFlipProgressChangeListeners, pageIndex)

        animator.start()

        val nextDelay = delay + MULTI_FLIP_PAGE_DELAY

        // Clean up unused items once the last page of the multi flip is done
        if (pageIndex == finalIndex) {
            animator.addListener(AnimationEndListener(animator, this))
        }

        return nextDelay
    }

    /**
     * Maps finger travel along the flip axis to an angle. The reference distance max is the gap
     * from the flip start to the middle in the drag direction, else a quarter of the size, but at
     * least 30% of the size; travel of twice max spans acos(1) to acos(-1), 0 to PI. Example:
     * height 1000, start y 800, drag to 600: diff -200, max 300, progress 1 - 200/300 = 0.333,
     * acos gives 1.231 added to endAngleAtFlipStart. Downward or rightward drags negate the angle.
     */
    private fun calculateNewEndAngle(ev: MotionEvent): Float {
        val isVertical = orientation == Orientation.VERTICAL

        val end = (if (isVertical) ev.y else ev.x)
        val start = (if (isVertical) flipStartY else flipStartX)

        val diff = end - start
        val absDiff = abs(diff)

        val size = if (isVertical) height else width

        val sizeHalf = size / 2
        val middle = sizeHalf / 2

        var max = middle.toDouble()

        if (diff < 0 && start > sizeHalf) {
            max = (start - sizeHalf).toDouble()
        } else if (diff > 0) {
            if (start < sizeHalf) {
                max = (sizeHalf - start).toDouble()
            }
        }

        val minValue = size * MIN_ARC_RADIUS_PERCENTAGE

        var progress = (absDiff / (Math.max(max, minValue.toDouble()) * 2) * -2).toFloat()
        progress = clamp(progress + 1, -1f, 1f)

        // Calculate the angle necessary to get the progress.
        var endAngle = Math.acos(progress.toDouble()).toFloat()
        if (diff > 0) {
            endAngle *= -1.0f
        }

        endAngle += endAngleAtFlipStart

        return endAngle
    }

    /**
     * Pixels per second along the flip axis, positive toward down or right; 0 without a tracker.
     */
    private fun computeVelocity(): Float {
        if (velocityTracker == null) {
            return 0f
        }
        velocityTracker!!.computeCurrentVelocity(1000)

        var velocity = 0f
        when (orientation) {
            Orientation.VERTICAL -> velocity = velocityTracker!!.yVelocity
            Orientation.HORIZONTAL -> velocity = velocityTracker!!.xVelocity
        }

        return velocity
    }

    /**
     * Replacing an adapter destroys all items of the old one and resets the index to NO_INDEX. A
     * non-empty new adapter starts at page 0 with its window loaded.
     */
    fun setAdapter(adapter: FlipPagerAdapter?) {
        synchronized(this) {
            if (flipAdapter != null) {
                flipAdapter!!.unregisterDataSetObserver(onDataSetChanged)
                clearViews()

                pageCount = 0
                updateCurrentPage(NO_INDEX, false)
            }

            flipAdapter = adapter

            if (flipAdapter != null) {
                flipAdapter!!.registerDataSetObserver(onDataSetChanged)

                pageCount = flipAdapter!!.count

                if (0 < pageCount) {
                    synchronized(this) {
                        flipAdapter!!.startUpdate(this)
                        updateCurrentPage(0, false)
                        ensureCurrentViewsLoaded()
                        flipAdapter!!.finishUpdate(this)
                    }
                }
            }
        }
    }

    fun getCurrentView(): View? {
        return if (currentPage != null) currentPage!!.page else null
    }

    fun getCurrentPageIndex(): Int {
        return currentIndex
    }

    /**
     * Jumps without animation, then reports finished progress (1) from the previous index to
     * index.
     */
    fun setCurrentPageIndex(index: Int) {
        val currentIndex = this.currentIndex

        setCurrentPageIndex(index, false)

        for (listener in onFlipProgressChangeListeners) {
            listener(1f, currentIndex, index)
        }
    }

    /**
     * Ignores out-of-range indices and the current one. Without smooth, loaded pages between the
     * old and new index are set directly: 2 to 5 turns pages 2, 3 and 4 to PI, 5 to 2 opens pages
     * 5, 4 and 3 to 0, and the new current page is set to 0.
     */
    fun setCurrentPageIndex(index: Int, smooth: Boolean) {
        if (index < 0 || index >= pageCount || index == currentIndex) return

        val indexInternalBefore = currentIndex

        if (!smooth) {
            val adapter = flipAdapter ?: return

            synchronized(this) {
                adapter.startUpdate(this)

                updateCurrentPage(index, false)

                destroyUnusedItems()
                ensureCurrentViewsLoaded()

                if (indexInternalBefore < index) {
                    var page = indexInternalBefore
                    while (page < index) {
                        trySetEndAngleForPage(page, Math.PI.toFloat())
                        page++
                    }
                } else {
                    var page = indexInternalBefore
                    val target = index + 1
                    while (page >= target) {
                        trySetEndAngleForPage(page, 0f)
                        page--
                    }
                }

                currentPage?.run {
                    setEndAngle(0f)
                }

                adapter.finishUpdate(this)
            }
        } else {
            val flipAdapter = flipAdapter ?: return

            synchronized(this) {
                flipAdapter.startUpdate(this)

                val flipForward = index > currentIndex

                // Collects loaded pages from the lower to the higher index and chains each to the
                // next through nextPage. Once four are collected, only the target and current
                // index are still added. The last entry is dropped since it is not turned. Example
                // 2 to 5: [2,3,4,5] becomes [2,3,4], turned to PI at 0, 30 and 60 ms. 0 to 10
                // gives [0,1,2,3,10], then [0,1,2,3]. Backward, 5 to 2 gives [2,3,4], reversed to
                // [4,3,2] and opened to 0.
                val added = ArrayList<Int>(MAX_PAGES_IN_MULTI_FLIP_ANIMATION)

                var begin = Math.min(currentIndex, index)
                val end = Math.max(currentIndex, index)

                // Make sure page we are animating to exists as a page view. Currently used if
                // a page is jumped to before it is already loaded.
                ensureItemInstantiated(index)

                if (begin <= end) {
                    while (begin <= end) {
                        if (added.size - 1 >= MAX_PAGES_IN_MULTI_FLIP_ANIMATION && begin != index && begin != currentIndex) {
                            // Reached max pages we want to flip. Must guarantee we add the index page though.
                            begin++
                            continue
                        }

                        val flipPage = pageForItem(items.get(begin))
                        if (flipPage != null) {
                            if (!added.isEmpty()) {
                                val last = pageForItem(items.get(added[added.size - 1]))
                                last?.nextPage = flipPage
                            }
                            added.add(begin)
                        }

                        begin++
                    }
                }

                // Remove the last page in the list to avoid its flip animation.
                added.removeAt(added.size - 1)

                if (!flipForward) added.reverse()

                val endAngle = if (flipForward) Math.PI.toFloat() else 0f
                var delay: Long = 0

                for (i in added) {
                    delay = animatePage(index, delay, endAngle, i)
                }

                // currentIndex jumps to the target while the animations still run;
                // IdleAnimationListener returns the state to IDLE after the last one.
                updateCurrentPage(index, true)
                flipState = FlipState.ANIMATING

                flipAdapter.finishUpdate(this)
            }
        }
    }

    fun flipToNext() {
        if (currentIndex < pageCount - 1) {
            setCurrentPageIndex(currentIndex + 1, true)
        }
    }

    fun flipToPrevious() {
        if (currentIndex > 0) {
            setCurrentPageIndex(currentIndex - 1, true)
        }
    }

    /**
     * Indices without a loaded item are ignored.
     */
    private fun trySetEndAngleForPage(index: Int, endAngle: Float) {
        val item = items.get(index)
        if (item != null) {
            pageForItem(item)?.setEndAngle(endAngle)
        }
    }

    /**
     * Keeps items inside the window and pages still animating. Otherwise it unlinks the page from
     * whatever pointed to it, marks it inactive, hands the item back to the adapter and forgets
     * it; callers wrap this in adapter updates.
     */
    @Synchronized
    private fun destroyItemIfUnused(index: Int) {
        val start = currentIndex - offscreenPageLimit
        val end = currentIndex + offscreenPageLimit
        if (index in start..end) return

        val item = items.get(index)
        val page = if (item == null) null else pageForItem(item)

        if (page != null) {
            // Not destroying unused items that are still animating
            if (page.angleAnimator().isRunning) return

            // If the page is linked from overFlipStartPage, clear that link. Else clear the link from the previous page.
            if (overFlipStartPage != null && overFlipStartPage!!.nextPage === page) {
                overFlipStartPage?.nextPage = null
            } else {
                val previous = items.get(index - 1)
                if (previous != null) {
                    val prevPage = pageForItem(previous)
                    prevPage?.nextPage = null
                }
            }

            PageOffsetNotifier.dispatchPageOffset(page, false)

            if (flipAdapter != null && item != null) {
                flipAdapter!!.destroyItem(this, index, item)
            }
            items.remove(index)

            invalidateChildDrawingOrder()
        }
    }

    /**
     * Walks outward from just past each edge of the window to the ends of the adapter: with index
     * 10 and limit 1 it visits 8 down to 0, then 12 up to pageCount - 1.
     */
    fun destroyUnusedItems() {
        val index = currentIndex

        var i = index - offscreenPageLimit - 1
        while (i >= 0) {
            destroyItemIfUnused(i)

            i--
        }

        i = index + offscreenPageLimit + 1
        while (i < pageCount) {
            destroyItemIfUnused(i)

            i++
        }
    }

    /**
     * Loads every missing item in the window, clipped to valid positions: index 0 with limit 1
     * loads items 0 and 1.
     */
    fun ensureCurrentViewsLoaded() {
        val start = currentIndex - offscreenPageLimit
        val end = currentIndex + offscreenPageLimit

        var i = start
        while (i <= end) {
            if (0 <= i && i < pageCount) {
                ensureItemInstantiated(i)
            }

            if (i == end) {
                break
            }
            i++
        }
    }

    /**
     * Returns the existing item while it still has a page view. Otherwise it asks the adapter for
     * a new item and stores it even if no page view matches (returning null then), and sets its
     * angles and links. While an adapter is set, positions outside 0..pageCount-1 throw.
     */
    private fun ensureItemInstantiated(index: Int): Any? {
        val flipAdapter = flipAdapter ?: return null

        if (index < 0 || index > pageCount - 1) {
            throw IndexOutOfBoundsException("Invalid index: $index")
        }

        var currentItem: Any? = items.get(index)
        if (currentItem == null || pageForItem(currentItem) == null) {
            currentItem = flipAdapter.instantiateItem(this, index)

            items.put(index, currentItem)

            invalidateChildDrawingOrder()

            val currentPage = pageForItem(currentItem) ?: return null
            currentPage.setOrientation(orientation)

            // Pages before the current one start fully turned, and pages after it get start angle
            // 0, matching how the current page's neighbours sit.
            when {
                index < this.currentIndex -> currentPage.endAngle = Math.PI.toFloat()
                index > this.currentIndex -> currentPage.startAngle = 0f
            }

            // Connect the previous page, or the overflip start view, to this page
            val beforePage = pageForItem(items.get(index - 1))
            if (beforePage != null) {
                beforePage.nextPage = currentPage
            } else if (index == 0) {
                if (overFlipStartPage != null) {
                    overFlipStartPage!!.nextPage = currentPage
                }
            }

            // Connect to next page, or it's overflip view (if listening)
            val next = items.get(index + 1)
            // Links are made in both directions, so whichever neighbour is loaded second connects
            // to the one already present; the last page also links to the end overflip wrapper.
            if (next != null) {
                val nextPage = pageForItem(next)
                currentPage.nextPage = nextPage

                if (nextPage != null) {
                    nextPage.startAngle = currentPage.endAngle
                }
            } else if (index == pageCount - 1) {
                if (overFlipEndPage != null) {
                    currentPage.nextPage = overFlipEndPage
                }
            }
        }

        return currentItem
    }

    /**
     * Will invalidate the drawing order according to the following rules:
     *
     *  1. The overflip start and end pages are drawn first.
     *  1. The pages before the fully visible one are drawn next, then the pages after it, back to front.
     *  1. The fully visible page is drawn last.
     */
    fun invalidateChildDrawingOrder() {
        // Example: with a start overflip page, fully visible index 2 and items 1 to 3 loaded,
        // drawing positions become start wrapper, 1, 3, 2. Leftover entries beyond the filled
        // positions are removed, and a redraw is requested when any entry differed.
        var idx = 0
        var changed = false

        // Find the full visible index first
        val visibleIndex = getFullyVisibleIndex()

        childIndexMapping.clear()

        // Start with overFlipStartPage, if exist
        if (overFlipStartPage != null) {
            val newChildIndex = indexOfChild(overFlipStartPage)
            if (newChildIndex != childIndexMapping.get(idx)) {
                childIndexMapping.put(idx, newChildIndex)
                changed = true
            }

            idx++
        }

        // Then overFlipEndPage, if exist
        if (overFlipEndPage != null) {
            val newChildIndex = indexOfChild(overFlipEndPage)
            if (newChildIndex != childIndexMapping.get(idx)) {
                childIndexMapping.put(idx, newChildIndex)
                changed = true
            }

            idx++
        }

        // Then the pages before the visible one
        for (i in 0 until visibleIndex) {
            if (items.get(i) != null) {
                val newChildIndex = indexOfChild(pageForItem(items.get(i)))
                if (newChildIndex != childIndexMapping.get(idx)) {
                    childIndexMapping.put(idx, newChildIndex)
                    changed = true
                }
                idx++
            }
        }

        // Then the pages after the visible one, back to front
        var i = pageCount - 1
        while (i > visibleIndex) {
            if (items.get(i) != null) {
                val newChildIndex = indexOfChild(pageForItem(items.get(i)))

                if (newChildIndex != childIndexMapping.get(idx)) {
                    childIndexMapping.put(idx, newChildIndex)
                    changed = true
                }
                idx++
            }

            i--
        }

        // Draw visibleIndex last.
        val newChildIndex = indexOfChild(pageForItem(items.get(visibleIndex)))

        if (newChildIndex != childIndexMapping.get(idx)) {
            childIndexMapping.put(idx, newChildIndex)
            changed = true
        }

        idx++

        val size = childIndexMapping.size()
        for (k in idx until size) {
            childIndexMapping.removeAt(k)
            changed = true
        }

        if (changed) {
            invalidate()
        }
    }

    /**
     * SparseIntArray.get returns 0 for a drawing position without an entry.
     */
    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int {
        return childIndexMapping.get(drawingPosition)
    }

    /**
     * Replaces any earlier start wrapper. The new one starts at end angle PI, like pages before
     * the current one, and is linked to the loaded first item if there is one.
     */
    fun setOverFlipStartPage(overFlipStartPage: View, onStartPageOverFlipListener: OverFlipListener?) {
        // Only one start page view is maintained.
        if (this.overFlipStartPage != null) {
            super.removeView(this.overFlipStartPage)
        }

        this.onStartPageOverFlipListener = onStartPageOverFlipListener

        this.overFlipStartPage = PageWrapper(overFlipStartPage, true)
        this.overFlipStartPage?.angleAnimator()?.addListener(checkForIdleAnimListener)
        this.overFlipStartPage?.setOrientation(orientation)
        this.overFlipStartPage?.endAngle = Math.PI.toFloat()
        super.addView(this.overFlipStartPage, -1, generateDefaultLayoutParams())

        // Hook up to existing item if present
        val existingFirstItem = items.get(0)
        if (existingFirstItem != null) {
            this.overFlipStartPage?.nextPage = pageForItem(existingFirstItem)
        }

        invalidateChildDrawingOrder()
    }

    /**
     * Replaces any earlier end wrapper. It starts with start angle 0, and the loaded last item, if
     * any, links to it.
     */
    fun setOverFlipEndPage(overFlipEndPage: View, onEndPageOverFlipListener: OverFlipListener?) {
        if (this.overFlipEndPage != null) {
            super.removeView(this.overFlipEndPage)
        }

        this.onEndPageOverFlipListener = onEndPageOverFlipListener

        this.overFlipEndPage = PageWrapper(overFlipEndPage, true)
        this.overFlipEndPage?.setOrientation(orientation)
        this.overFlipEndPage?.startAngle = 0f
        super.addView(this.overFlipEndPage, -1, generateDefaultLayoutParams())

        // Hook up to existing item if present
        val existingLastItem = items.get(pageCount - 1)
        if (existingLastItem != null) {
            val existingLastPage = pageForItem(existingLastItem)

            existingLastPage?.nextPage = this.overFlipEndPage
        }

        invalidateChildDrawingOrder()
    }

    /**
     * Scans the children, skipping both overflip wrappers, for the wrapper whose page the adapter
     * matches to item. Cost grows with child count; null means no adapter, a null item or no
     * match.
     */
    private fun pageForItem(item: Any?): PageWrapper? {
        val adapter = flipAdapter ?: return null
        if (item != null) {
            val count = childCount
            for (i in 0 until count) {
                val child = getChildAt(i)

                if (child !== overFlipStartPage && child !== overFlipEndPage) {
                    val page = (child as PageWrapper).page
                    if (page != null && adapter.isViewFromObject(page, item)) {
                        return child
                    }
                }
            }
        }

        return null
    }

    /**
     * currentIndex is set before the page is resolved, so ensureItemInstantiated assigns angles
     * relative to the new index. NO_INDEX destroys all items; OVER_SCROLL_START_INDEX makes the
     * start wrapper current; any other index loads the item, marks it primary and notifies
     * page-change listeners only if the index changed. When the current wrapper changes, the new
     * one gets the stored active flag and the old one false.
     */
    @Synchronized
    private fun updateCurrentPage(index: Int, smoothTransition: Boolean) {
        val previous = currentPage
        val isChange = index != currentIndex
        currentIndex = index

        when (index) {
            NO_INDEX -> {
                clearViews()
                this.currentItem = null
                this.currentPage = null
                invalidateChildDrawingOrder()
            }
            OVER_SCROLL_START_INDEX -> {
                currentItem = overFlipStartPage
                currentPage = overFlipStartPage
                invalidateChildDrawingOrder()
            }
            else -> {
                currentItem = ensureItemInstantiated(index)
                currentPage = pageForItem(currentItem)

                if (currentItem != null) {
                    flipAdapter?.setPrimaryItem(this, index, currentItem!!)
                }
                invalidateChildDrawingOrder()

                if (isChange) {
                    for (listener in onPageChangeListeners) {
                        listener(index, smoothTransition)
                    }
                }
            }
        }

        if (previous !== this.currentPage) {
            PageOffsetNotifier.dispatchPageOffset(this.currentPage, active)
            PageOffsetNotifier.dispatchPageOffset(previous, false)
        }
    }

    /**
     * Returns the first loaded page with end angle at most PI/2 and start angle at least PI/2. If
     * none matches, it reports through exceptionOccured and falls back to currentIndex.
     */
    private fun getFullyVisibleIndex(): Int {
        for (i in 0 until pageCount) {
            val item = items.get(i)

            if (item != null) {
                val page = pageForItem(item)
                if (page != null && page.endAngle <= Math.PI.toFloat() / 2 && page.startAngle >= Math.PI.toFloat() / 2) {
                    return i
                }
            }
        }

        exceptionOccured?.invoke(IllegalStateException("There was no full visible page in $pageCount pages"))

        // If there was no fully visible page, return current index
        // (we hope this page is somewhere close anyway).
        return currentIndex
    }

    /**
     * Destroys every loaded item in 0..pageCount-1 in one adapter update, marking each page
     * inactive first; it does nothing without an adapter.
     */
    private fun clearViews() {
        val adapter = flipAdapter ?: return
        synchronized(this) {
            adapter.startUpdate(this)
            for (i in 0 until pageCount) {
                val item = items.get(i)
                if (item != null) {
                    val page = pageForItem(item)

                    if (page != null) {
                        PageOffsetNotifier.dispatchPageOffset(page, false)
                    }
                    adapter.destroyItem(this, i, item)
                    items.remove(i)
                }
            }
            adapter.finishUpdate(this)
        }
    }

    /**
     * Stores the flag for pages that become current later, forwards it to the current page, and
     * returns it unchanged.
     */
    override fun onPageOffsetChange(active: Boolean): Boolean {
        this.active = active
        if (currentPage != null) {
            PageOffsetNotifier.dispatchPageOffset(currentPage, active)
        }
        return active
    }

    /**
     * Saves the adapter state together with the adapter's class name, so restoring can refuse
     * state from another adapter type, plus the current index.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()

        bundle.putParcelable("super", super.onSaveInstanceState())

        flipAdapter?.run {
            bundle.putParcelable("adapter", saveState())
            bundle.putString("adapterClass", javaClass.name)
            bundle.putInt("currentIndex", currentIndex)
        }

        return bundle
    }

    /**
     * Restores only when an adapter is set, its class name matches the saved one and saved state
     * exists. It then jumps without animation to the saved index if that index is in range.
     */
    override fun onRestoreInstanceState(parcelable: Parcelable) {
        val bundle = parcelable as Bundle
        super.onRestoreInstanceState(bundle.getParcelable("super"))

        flipAdapter?.run {
            val classNameExpected = bundle.getString("adapterClass")
            val classNameForRestored = javaClass.name

            if (classNameForRestored != classNameExpected) {
                return
            }

            val adapterState = bundle.getParcelable<Parcelable?>("adapter")
                    ?: return

            val loader = FlipView::class.java.classLoader ?: return

            restoreState(adapterState, loader)

            val toIndex = bundle.getInt("currentIndex")

            if (toIndex in 0 until pageCount) {
                setCurrentPageIndex(toIndex)
            }
        }
    }

    /**
     * Rebuilds items from the adapter's new positions: items reported gone are destroyed and the
     * rest move to their new keys. If the current item is gone, the old index is kept but clamped
     * to the new last page; with 5 pages, current index 4 and that page removed, index 3 becomes
     * current. The window is then reloaded and loaded pages relinked, pages before the current one
     * turned to PI and the rest to 0.
     */
    private inner class DataSetChangeObserver : DataSetObserver() {

        override fun onChanged() {
            val adapter = flipAdapter ?: return

            synchronized(this@FlipView) {
                adapter.startUpdate(this@FlipView)

                // Remember numbers for later
                val pageCount = this@FlipView.pageCount
                val itemCount = adapter.count

                // Update all items and remove destroyed ones
                val newItems = SparseArray<Any>()
                for (i in 0 until pageCount) {
                    val item = items.get(i) ?: continue

                    val newPosition = adapter.getItemPosition(item)
                    // -2, or the adapter's POSITION_NONE (-1): the item no longer exists in the adapter
                    if (newPosition == -2 || newPosition == FlipPagerAdapter.POSITION_NONE) {
                        val page = pageForItem(item)
                        if (page != null) {
                            PageOffsetNotifier.dispatchPageOffset(page, false)
                        }

                        adapter.destroyItem(this@FlipView, i, item)
                        items.remove(i)
                    } else {
                        newItems.put(newPosition, item)
                    }
                }

                items = newItems

                // Update page count and current index
                this@FlipView.pageCount = itemCount

                val currentItem = this@FlipView.currentItem
                var currentIndex = if (currentItem != null)
                    adapter.getItemPosition(currentItem)
                else
                    -2

                // Always make sure we're on a valid page, so there's no state inconsistency
                // (-2 or -1: item gone)
                if (currentIndex == -2 || currentIndex == -1) {
                    currentIndex = Math.min(this@FlipView.currentIndex, this@FlipView.pageCount - 1)
                }

                // Last, make sure that the current position is passed to internal method that updates pages
                // and invokes the onPageChanged listener.
                updateCurrentPage(currentIndex, false)
                destroyUnusedItems()
                ensureCurrentViewsLoaded()

                // Maintain the linkage between all pages
                val newPageCount = this@FlipView.pageCount
                if (newPageCount >= 0) {
                    var previousPage: PageWrapper? = null

                    for (i in 0..newPageCount) {
                        val item = items.get(i) ?: continue
                        val page = pageForItem(item) ?: continue

                        if (null != previousPage) {
                            previousPage.nextPage = page
                        }

                        if (i < this@FlipView.currentIndex) {
                            page.setEndAngle(Math.PI.toFloat())
                        } else {
                            page.setEndAngle(0f)
                        }

                        previousPage = page
                    }
                }

                adapter.finishUpdate(this@FlipView)
            }
        }

        /**
         * An invalidated data set detaches the adapter and destroys all its items.
         */
        override fun onInvalidated() {
            setAdapter(null)
        }
    }

    /**
     * Moves to IDLE only when no other page animator is still running, then unloads items outside
     * the window. Nothing changes while a finger drag is in progress.
     */
    private inner class IdleAnimationListener : AnimatorListenerAdapter() {

        override fun onAnimationEnd(animation: Animator) {
            if (FlipState.FLIPPING != flipState) {
                // Check all other animators are done as well
                for (i in 0 until childCount) {
                    val page = getChildAt(i) as PageWrapper

                    // Animation can only end when there are no others running
                    if (page.angleAnimator() != animation && page.angleAnimator().isRunning) {
                        return
                    }
                }

                // No other animators are running, we can go to idle
                flipState = FlipState.IDLE
                destroyUnusedItems()
            }
        }
    }

    /**
     * FLIPPING is set while a finger drag controls a page, ANIMATING while animators settle pages,
     * and IDLE otherwise.
     */
    enum class FlipState {
        FLIPPING,
        ANIMATING,
        IDLE
    }

    /**
     * Receives how far an overflip page has turned from its rest angle: during the drag, and once
     * on release.
     */
    interface OverFlipListener {
        fun onOverFlipReleased(angle: Float)

        fun onOverFlipProgress(angle: Float)
    }

    enum class Orientation {
        HORIZONTAL,
        VERTICAL
    }

    companion object {

        /**
         * Sentinel values of currentIndex: -1 makes the start overflip wrapper current, and -2
         * means no adapter content.
         */
        private const val OVER_SCROLL_START_INDEX = -1
        private const val NO_INDEX = -2

        const val MAX_PAGES_IN_MULTI_FLIP_ANIMATION = 3
        /**
         * Stagger in milliseconds between the page animations of a multi-page flip.
         */
        private const val MULTI_FLIP_PAGE_DELAY = 30

        /**
         * Lower bound for the drag reference distance in calculateNewEndAngle, as a fraction of
         * the view size.
         */
        private const val MIN_ARC_RADIUS_PERCENTAGE = 0.3f

        /**
         * Bound, in radians, for damped overflip angles in onTouchEvent.
         */
        private const val MAX_OVERFLIP_ANGLE = 1.3962634404500325

        /**
         * Hit-tests from the topmost child down, converting x and y into each child's coordinates
         * using the parent's scroll offset. It returns true as soon as any view under the point,
         * or v itself, can scroll in direction.
         */
        private fun canScrollAtPointRecursive(v: View?, vertical: Boolean, direction: Int, x: Int, y: Int): Boolean {
            if (v == null) {
                return false
            }

            if (v is ViewGroup) {
                val group = v as ViewGroup?

                val scrollX = group!!.scrollX
                val scrollY = group.scrollY

                // Note: to correctly compute overlap between views, we must iterate from top to bottom.
                for (i in group.childCount - 1 downTo 0) {
                    val child = group.getChildAt(i)

                    var offsetX = x + scrollX
                    if (offsetX >= child.left && offsetX < child.right) {
                        var offsetY = y + scrollY
                        if (offsetY >= child.top && offsetY < child.bottom) {
                            offsetX -= child.left
                            offsetY -= child.top
                            if (canScrollAtPointRecursive(child, vertical, direction, offsetX, offsetY)) {
                                return true
                            }
                        }
                    }
                }
            }

            return if (vertical) (v as View).canScrollVertically(direction) else (v as View).canScrollHorizontally(direction)
        }

        /**
         * Replaces the animator's update listeners with one that reports animatedValue/PI. When
         * forward is true it reports 1 minus that and passes currentIndex for both indices;
         * otherwise it passes currentIndex and currentIndex + 1. Example: forward false, value
         * PI/2 at index 3 gives listeners 0.5, 3, 4. The list passed in is captured, so later
         * registrations do not reach an animation already set up.
         */
        private fun replaceProgressListener(forward: Boolean, animator: ObjectAnimator, listeners: List<(Float, Int, Int) -> Unit>, currentIndex: Int) {
            animator.removeAllUpdateListeners()

            if (listeners.isNotEmpty()) {
                val endIndex = if (forward) currentIndex else currentIndex + 1

                animator.addUpdateListener { valueAnimator ->
                    val fraction = (valueAnimator.animatedValue as Float) / Math.PI.toFloat()

                    for (listener in listeners) {
                        listener(if (forward) 1 - fraction else fraction, currentIndex, endIndex)
                    }
                }
            }
        }
    }
}
