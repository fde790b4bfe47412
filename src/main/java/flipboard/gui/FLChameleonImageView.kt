/*
 * An ImageView that tints its image with a color filter chosen from its default, checked and
 * pressed colors. In single-state mode the default color is always applied. Otherwise applyColors
 * builds a ColorStateList, and drawableStateChanged picks a color from it each time the pressed or
 * checked state changes. Colors come from XML attributes read at construction or from the setters,
 * and each setter ends by calling applyColors. Checkable support adds state_checked to the
 * drawable state, which the color list then matches.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import app.util2.ColorUtils
import flipboard.core.R
import app.util2.getColorCompat

/**
 * An ImageView that changes their image colors based on whether they are pressed or not.
 * Single state views have their colors changed but are not dependent upon pressed states.
 */
open class FLChameleonImageView : ImageView, Checkable {
    /**
     * Null means state-driven tinting is off, and drawableStateChanged then leaves the filter
     * alone.
     */
    private var colorStateList: ColorStateList? = null
    private var singleState = false
    /**
     * These flags record whether a color was supplied. applyColors derives any pressed color whose
     * flag is false.
     */
    private var hasDefaultColor = false
    private var hasPressedColor = false
    private var hasCheckedPressedColor = false
    private var checked = false
    private var defaultColor = Color.GRAY
    private var checkedColor = Color.GRAY
    private var pressedColor = Color.DKGRAY
    private var checkedPressedColor = Color.DKGRAY

    /**
     * No attributes are read, so hasDefaultColor stays false and applyColors clears all tinting.
     */
    constructor(context: Context) : super(context) {
        applyColors()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        applyColors()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(context, attrs)
        applyColors()
    }

    private fun applyColors() {
        // With no default color, tinting is cleared. Single-state views get one fixed filter, and
        // no color list is built.
        if (!hasDefaultColor) {
            resetColors()
        } else if (singleState) {
            colorFilter = ColorUtils.colorFilterFor(defaultColor)
        } else {
            if (!hasPressedColor) {
                // Missing pressed colors are derived with ColorUtils.scaleAlpha at 0.67 and then
                // flagged as present, until a setter clears the flags again.
                pressedColor = ColorUtils.scaleAlpha(defaultColor, 0.67f)
                hasPressedColor = true
            }
            if (!hasCheckedPressedColor) {
                checkedPressedColor = ColorUtils.scaleAlpha(checkedColor, 0.67f)
                hasCheckedPressedColor = true
            }
            // ColorStateList uses the first row that matches, so checked+pressed must come before
            // checked alone, and the empty set comes last as the fallback. A checked view that is
            // not pressed skips row one and gets checkedColor.
            val states = arrayOf(
                    intArrayOf(android.R.attr.state_checked, android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
            )
            val colors = intArrayOf(checkedPressedColor, checkedColor, pressedColor, defaultColor)
            colorStateList = ColorStateList(states, colors)
            // Refreshing the drawable state calls drawableStateChanged, which applies the filter
            // for the current state.
            refreshDrawableState()
        }
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs == null) return
        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.FLChameleonImageView, 0, 0)
        singleState = a.getBoolean(R.styleable.FLChameleonImageView_singleState, false)
        if (a.hasValue(R.styleable.FLChameleonImageView_defaultColor)) {
            defaultColor = a.getColor(R.styleable.FLChameleonImageView_defaultColor, defaultColor)
            hasDefaultColor = true
        }
        if (a.hasValue(R.styleable.FLChameleonImageView_pressedColor)) {
            pressedColor = a.getColor(R.styleable.FLChameleonImageView_pressedColor, pressedColor)
            hasPressedColor = true
        }
        // Without the attribute, checkedColor falls back to defaultColor. If no default was given
        // either, that is Color.GRAY.
        checkedColor = a.getColor(R.styleable.FLChameleonImageView_checkedColor, defaultColor)
        if (a.hasValue(R.styleable.FLChameleonImageView_checkedPressedColor)) {
            checkedPressedColor = a.getColor(R.styleable.FLChameleonImageView_checkedPressedColor, checkedPressedColor)
            hasCheckedPressedColor = true
        }
        a.recycle()
    }

    fun resetColors() {
        colorStateList = null
        hasDefaultColor = false
        hasPressedColor = false
        hasCheckedPressedColor = false
        clearColorFilter()
    }

    /**
     * The checked colors mirror the default and pressed ones, so checking the view does not change
     * its tint.
     */
    fun setColors(defaultColor: Int, pressedColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        checkedColor = defaultColor
        this.pressedColor = pressedColor
        hasPressedColor = true
        checkedPressedColor = pressedColor
        hasCheckedPressedColor = true
        applyColors()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val colors = colorStateList
        if (!singleState && colors != null) {
            // Unmatched states fall back to defaultColor. Single-state views are skipped because
            // their filter is fixed in applyColors.
            val color = colors.getColorForState(drawableState, defaultColor)
            colorFilter = ColorUtils.colorFilterFor(color)
        }
    }

    /**
     * Clearing both pressed flags makes applyColors derive the pressed colors again from the new
     * default and checked colors.
     */
    fun setDefaultAndCheckedColors(defaultColor: Int, checkedColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        this.checkedColor = checkedColor
        hasPressedColor = false
        hasCheckedPressedColor = false
        applyColors()
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // The extra slot is reserved for state_checked, which mergeDrawableStates writes in below.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        // Rebuilds the drawable state so the checked row of the color list takes effect.
        refreshDrawableState()
    }

    /**
     * The checked color follows the default, and both pressed colors are derived again at 0.67
     * alpha.
     */
    fun setDefaultColor(defaultColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        checkedColor = defaultColor
        hasPressedColor = false
        hasCheckedPressedColor = false
        applyColors()
    }

    fun setDefaultColorResource(colorRes: Int) {
        setDefaultColor(getColorCompat(context, colorRes))
    }

    override fun toggle() {
        // Goes through the isChecked setter, so the drawable state and tint refresh.
        isChecked = !checked
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(
                android.R.attr.state_checked
        )
    }
}
