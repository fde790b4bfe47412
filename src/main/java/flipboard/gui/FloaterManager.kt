/*
 * Overlays floater views on a container above a RecyclerView feed and keeps each one aligned with
 * the list item it belongs to, keyed by feed item index. ChildAttachListener records each anchor
 * item's view and adapter position as it attaches. Every vertical scroll or layout pass reruns
 * applyLayout, which translates each floater to its anchor's top, pins sticky ones at a tuck line
 * derived from offset, and hides those whose anchor is out of range. handleTouch splits touches
 * between the floater under the finger and the content view. Dismissing animates a floater to its
 * target, ends its stickiness and then calls onDismiss.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.flip.PageOffsetNotifier
import app.util2.DisplayUtils
import app.util2.inverseLerp
import kotlin.math.roundToInt

class FloaterManager(containerFrameLayout: FrameLayout, recyclerView: RecyclerView) {
    private val container: FrameLayout = containerFrameLayout
    private val context: Context = containerFrameLayout.context
    /**
     * The container's first child is the content view that gets every touch a floater does not
     * keep, and floaters are added after it so they draw on top.
     */
    private val contentView: View = containerFrameLayout.getChildAt(0)
    /**
     * Resolved on first use, and the cast fails unless the RecyclerView has a LinearLayoutManager
     * by then.
     */
    private val layoutManagerLazy = lazy(LayoutManagerProvider(recyclerView))
    private val layoutManager: LinearLayoutManager get() {
        return layoutManagerLazy.value
    }
    private val shadowElevation = context.resources.getDimension(R.dimen.elevation_shadow_height)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val hitRect = Rect()

    private var dragging = false
    private var touchDownY = 0
    private var floatersVisible = false
    /**
     * Y line that sticky floaters tuck against, read by applyLayout and by the dismiss animation's
     * end, so a change takes effect at the next layout.
     */
    var offset = 0f
    /**
     * Called after every dismiss animation ends, whether or not the floater was hidden.
     */
    var onDismiss: () -> Unit = EmptyCallback
    /**
     * Keyed by feed item index, so there is one floater per item and addFloater replaces any
     * existing one.
     */
    private val floaters = mutableMapOf<Int, FloaterInfo>()

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Purely horizontal scrolls are skipped, and RecyclerView reports (0, 0) after a
                // layout pass, so that case also relayouts the floaters.
                if (dy != 0 || dx == 0) {
                    floaters.forEach { (_, info) -> applyLayout(info) }
                }
            }
        })
        recyclerView.addOnChildAttachStateChangeListener(ChildAttachListener(recyclerView, this))
    }

    private val dismissListener = object : OnFloaterDismissListener {
        override fun dismissFloater(feedItemIndex: Int) {
            val info = floaters[feedItemIndex] ?: return
            val floaterView = info.floater.view
            val dragOffset = info.dragOffset
            info.sticky = false
            // The starting dragOffset is captured above so the update listener can shrink it
            // linearly to zero (0.8 becomes 0.4 halfway through), and sticky is cleared so
            // applyLayout no longer clamps the floater at the tuck line.
            floaterView.animate()
                    .setDuration(300L)
                    .translationY((info.targetY - floaterView.top).toFloat())
                    .setUpdateListener { animator: ValueAnimator ->
                        info.dragOffset = dragOffset * (1f - animator.animatedFraction)
                        info.floater.onCollapseProgress(info.dragOffset)
                    }
                    .setListener(DismissAnimatorListener(floaterView, this@FloaterManager))
                    .start()
        }
    }

    fun addFloater(floater: ImageStyleBase<out View>, feedItemIndex: Int) {
        // Removing first detaches the old floater's view and listener before the new one takes the
        // slot.
        if (floaters.containsKey(feedItemIndex)) {
            removeFloater(feedItemIndex)
        }
        val info = FloaterInfo(floater)
        floaters[feedItemIndex] = info
        container.addView(floater.view)
        floater.onFloaterDismissListener = dismissListener
        // Until ChildAttachListener records an anchor position, position is NO_POSITION, so this
        // call hides the floater.
        applyLayout(info)
    }

    fun dismissAll() {
        // dismissFloater does not change the map, so iterating it directly does not disturb the
        // loop.
        floaters.forEach {
            dismissListener.dismissFloater(it.key)
        }
    }

    fun handleTouch(ev: MotionEvent): Boolean {
        val touchX: Int = ev.x.roundToInt()
        val touchY: Int = ev.y.roundToInt()
        var result = true
        // Only the first visible floater in map iteration order whose hit rect contains the point
        // is considered.
        val info = floaters.values.firstOrNull { info -> hitTest(info.floater.view, touchX, touchY) }

        val floaterView = info?.floater?.view
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = floaterView != null
                if (dragging) {
                    touchDownY = touchY
                    floaterView?.let { dispatchTouch(it, ev) }
                }
                // The content view receives the down event in every case, so it can still take
                // over the gesture as a scroll.
                result = dispatchTouch(contentView, ev)
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    // Once the touch moves beyond the slop it becomes a scroll, so the floater loses it
                    if (Math.abs(touchY - touchDownY) >= touchSlop) {
                        dragging = false
                        // With a touch slop of 8 px, a down at y 100 and a move to y 108 end the
                        // drag, and the cancel goes to the floater hit by the current point.
                        floaterView?.let { cancelTouch(it, ev) }
                    }
                }
                result = dispatchTouch(contentView, ev)
            }
            MotionEvent.ACTION_UP -> {
                // A tap that starts and ends on the floater without passing the slop goes to the
                // floater, while the content view gets a cancel so it does not act on the same
                // gesture, and result stays true.
                if (dragging && hitTest(floaterView, touchX, touchY)) {
                    floaterView?.let { dispatchTouch(it, ev) }
                    cancelTouch(contentView, ev)
                } else {
                    result = dispatchTouch(contentView, ev)
                }
            }
            else -> {
                result = dispatchTouch(contentView, ev)
            }
        }
        return result
    }

    fun setFloatersVisible(visible: Boolean) {
        floaters.forEach {
            val info = it.value
            // Only floaters that applyLayout last marked as shown are reported visible.
            PageOffsetNotifier.dispatchPageOffset(info.floater.view, visible && info.shown)
        }
        // Stored so later applyLayout calls report the same visibility.
        floatersVisible = visible
    }

    fun removeAll() {
        // Iterates a copy because removeFloater changes the map.
        floaters.toMap().forEach { (feedItemIndex) -> removeFloater(feedItemIndex) }
    }

    fun removeFloater(feedItemIndex: Int) {
        floaters[feedItemIndex]?.floater?.let {
            // Clearing the listener stops the removed floater from calling dismissFloater.
            it.onFloaterDismissListener = null
            val view = it.view
            PageOffsetNotifier.dispatchPageOffset(view, false)
            container.removeView(view)
        }
        // The entry is removed even when no floater existed for the index.
        floaters.remove(feedItemIndex)
    }

    private fun applyLayout(info: FloaterInfo) {
        val floater = info.floater
        val view = floater.view

        // While the anchor is detached, restY keeps its last top, so a sticky floater can still be
        // placed.
        info.view?.let { info.restY = it.top }
        val p = info.position

        // The position must be known and not past findLastVisibleItemPosition(); before
        // findFirstVisibleItemPosition() only a sticky floater stays shown.
        if (p != RecyclerView.NO_POSITION && p <= layoutManager.findLastVisibleItemPosition() && (p >= layoutManager.findFirstVisibleItemPosition() || info.sticky)) {
            val bow = offset
            // With offset 100 and collapseDistance 40, tuck is 60, so a sticky floater whose
            // target translation is 20 is held at 60.
            val tuck = bow - floater.collapseDistance
            // Translation that moves the floater's top to targetY, since translationY is measured
            // from its laid-out top.
            val targetY = info.targetY - view.top.toFloat()
            // A sticky floater stops at the tucked position instead of scrolling away
            view.translationY = (if (info.sticky) targetY.coerceAtLeast(tuck) else targetY)
            if (info.sticky) {
                // Clamping to bow first gives translations below the offset line the same progress
                // as bow itself.
                info.dragOffset = inverseLerp(view.translationY.coerceAtMost(bow), bow, tuck)
                floater.onCollapseProgress(info.dragOffset)
            }
            // The shadow shows only while a sticky floater sits exactly on the tuck line.
            view.elevation = (if (info.sticky && view.translationY == tuck) shadowElevation else 0f)
            PageOffsetNotifier.dispatchPageOffset(view, floatersVisible)
            info.shown = true
            view.visibility = View.VISIBLE
        } else {
            // Reached when the anchor position is unknown, below the last visible item, or above
            // the first visible item for a non-sticky floater.
            PageOffsetNotifier.dispatchPageOffset(view, false)
            info.shown = false
            view.visibility = View.INVISIBLE
        }
    }

    private fun cancelTouch(view: View, ev: MotionEvent) {
        // A copy is changed so the original event, still dispatched to other views, keeps its
        // action.
        val copy = MotionEvent.obtain(ev)
        copy.action = MotionEvent.ACTION_CANCEL
        view.dispatchTouchEvent(copy)
        copy.recycle()
    }

    private fun dispatchTouch(view: View, ev: MotionEvent): Boolean {
        // Shifts the event into the child's coordinates, where view.x and view.y include
        // translation, so a floater at y 250 sees a touch at y 300 as y 50. The shift is undone
        // afterwards so the same event can be dispatched again.
        ev.offsetLocation(-view.x, -view.y)
        val result = view.dispatchTouchEvent(ev)
        ev.offsetLocation(view.x, view.y)
        return result
    }

    private fun hitTest(view: View?, touchX: Int, touchY: Int): Boolean {
        return view?.let {
            // Invisible floaters never take touches, and the hit rect is in the parent's
            // coordinates, reusing one Rect so no object is allocated per event.
            if (view.visibility == View.VISIBLE) {
                view.getHitRect(hitRect)
                hitRect.contains(touchX, touchY)
            } else false
        } ?: false
    }

    private class DismissAnimatorListener constructor(
        private val view: View,
        private val manager: FloaterManager
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animator: Animator) {
            view.elevation = 0f
            // Hides the floater once it has moved at least its own height above offset, so with
            // height 200 and offset 100 it hides at translationY -100 or less.
            if (view.translationY <= -view.height + manager.offset) {
                PageOffsetNotifier.dispatchPageOffset(view, false)
                view.visibility = View.INVISIBLE
            }
            manager.onDismiss()
        }
    }

    private class ChildAttachListener(
        private val recyclerView: RecyclerView,
        private val manager: FloaterManager
    ) : RecyclerView.OnChildAttachStateChangeListener {

        override fun onChildViewDetachedFromWindow(view: View) {
            // Only holders implementing FloaterAnchor are linked to a floater, and the is check
            // also rejects null.
            val viewHolder: RecyclerView.ViewHolder? = recyclerView.getChildViewHolder(view)
            if (viewHolder is FloaterAnchor) {
                val feedItemIndex: Int = viewHolder.feedItemIndex()
                // Position stays recorded, so applyLayout can still place a sticky floater from
                // its last restY.
                manager.floaters[feedItemIndex]?.view = null
            }
        }

        override fun onChildViewAttachedToWindow(view: View) {
            val viewHolder: RecyclerView.ViewHolder? = recyclerView.getChildViewHolder(view)
            if (viewHolder is FloaterAnchor) {
                val feedItemIndex: Int = viewHolder.feedItemIndex()
                manager.floaters[feedItemIndex]?.let {
                    it.view = viewHolder.itemView
                    it.position = viewHolder.absoluteAdapterPosition
                }
            }
        }
    }

    /**
     * Inner so targetY can read the manager's layout manager.
     */
    private inner class FloaterInfo(
        val floater: ImageStyleBase<out View>
    ) {
        var view: View? = null
        var shown = false
        var dragOffset = 0f
        var position: Int = RecyclerView.NO_POSITION
        /**
         * Starts true and is cleared only by a dismiss.
         */
        var sticky: Boolean = true
        val targetY: Int
        get() {
            val position = position
            // Anchors above the visible range target a full screen height above, and those below
            // target a full screen below, so dismissed floaters leave the screen, while visible
            // anchors target restY.
            return when {
                position < layoutManager.findFirstVisibleItemPosition() -> {
                    -DisplayUtils.screenHeight()
                }
                position > layoutManager.findLastVisibleItemPosition() -> {
                    DisplayUtils.screenHeight()
                }
                else -> restY
            }
        }
        var restY: Int = 0
    }

    private class LayoutManagerProvider(
        private val recyclerView: RecyclerView
    ) : () -> LinearLayoutManager {
        override fun invoke(): LinearLayoutManager {
            return recyclerView.layoutManager as LinearLayoutManager
        }
    }

    /**
     * Default onDismiss that does nothing.
     */
    object EmptyCallback : () -> Unit {
        override fun invoke() {}
    }
}
