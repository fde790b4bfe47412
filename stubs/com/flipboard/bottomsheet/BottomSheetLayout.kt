// Stand-in for the bottom sheet library the code imports as com.flipboard.bottomsheet (not served
// by Maven Central; its R class is the checked-in flipboard/bottomsheet/R.java). A FrameLayout that shows one
// sheet view over its content: the sheet opens at the peek translation, a view transformer follows
// it, dismissing removes it and tells the dismissed listeners, and every change of state is told to
// the state listeners. Without animation.
package com.flipboard.bottomsheet

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArraySet

open class BottomSheetLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class State { HIDDEN, PREPARING, PEEKED, EXPANDED }

    /** Told each time the sheet changes state (shrunk `BottomSheetLayout.j_2`, method `a`). */
    fun interface OnSheetStateChangeListener {
        fun onSheetStateChanged(state: State)
    }

    private val dismissedListeners = CopyOnWriteArraySet<OnSheetDismissedListener>()
    private val stateListeners = CopyOnWriteArraySet<OnSheetStateChangeListener>()
    private var viewTransformer: ViewTransformer? = null
    private var peekSheetTranslation = -1f

    var sheetView: View? = null
        private set

    var state: State = State.HIDDEN
        private set(value) {
            if (field != value) {
                field = value
                stateListeners.forEach { it.onSheetStateChanged(value) }
            }
        }

    val isSheetShowing: Boolean get() = state != State.HIDDEN

    /** How far above the bottom edge the top of a newly shown sheet sits; by default half the height. */
    fun setPeekSheetTranslation(translation: Float) {
        peekSheetTranslation = translation
    }

    fun getPeekSheetTranslation(): Float = if (peekSheetTranslation >= 0) peekSheetTranslation else height / 2f

    @JvmOverloads
    fun showWithSheetView(view: View?, transformer: ViewTransformer? = null) {
        if (view == null) return
        if (isSheetShowing) dismissSheet()
        state = State.PREPARING
        viewTransformer = transformer
        sheetView = view
        (view.parent as? ViewGroup)?.removeView(view)
        addView(view, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        setSheetTranslation(getPeekSheetTranslation())
        state = if (getPeekSheetTranslation() >= height) State.EXPANDED else State.PEEKED
    }

    fun peekSheet() {
        if (!isSheetShowing) return
        setSheetTranslation(getPeekSheetTranslation())
        state = State.PEEKED
    }

    fun dismissSheet() {
        val view = sheetView ?: return
        removeView(view)
        sheetView = null
        viewTransformer = null
        state = State.HIDDEN
        dismissedListeners.toList().forEach { it.onDismissed(this) }
    }

    /** The sheet's top edge sits [translation] pixels above the bottom edge of this layout. */
    private fun setSheetTranslation(translation: Float) {
        val view = sheetView ?: return
        view.y = height - translation
        viewTransformer?.transformView(translation, height.toFloat(), getPeekSheetTranslation(), this, view)
    }

    fun addOnSheetDismissedListener(listener: OnSheetDismissedListener) {
        dismissedListeners.add(listener)
    }

    fun removeOnSheetDismissedListener(listener: OnSheetDismissedListener) {
        dismissedListeners.remove(listener)
    }

    fun addOnSheetStateChangeListener(listener: OnSheetStateChangeListener) {
        stateListeners.add(listener)
    }

    fun removeOnSheetStateChangeListener(listener: OnSheetStateChangeListener) {
        stateListeners.remove(listener)
    }
}

/** Told when the sheet has been dismissed (shrunk `da.b_2`, method `a`). */
fun interface OnSheetDismissedListener {
    fun onDismissed(bottomSheetLayout: BottomSheetLayout)
}

/** Moves other views along with the sheet. */
interface ViewTransformer {
    fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?)
}

/** A [ViewTransformer] to extend (shrunk `da.a_2`, method `b`). */
abstract class BaseViewTransformer : ViewTransformer
