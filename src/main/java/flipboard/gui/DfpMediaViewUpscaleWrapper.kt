/*
 * Shows its single child enlarged by UPSCALE_FACTOR. The child is measured at the wrapper's size
 * divided by the factor, keeping the spec modes, then scaled up from its top-left corner so it
 * covers the wrapper's full measured area.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.View.MeasureSpec.getMode
import android.view.View.MeasureSpec.getSize
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.FrameLayout

class DfpMediaViewUpscaleWrapper(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    lateinit var child: View
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = getSize(widthMeasureSpec)
        val desiredHeight = getSize(heightMeasureSpec)
        // For example, a 720x405 spec measures the child at 500x281, since 405 / 1.44 = 281.25 is
        // truncated. Scaling by 1.44 brings it back to about 720x405.
        val measuredWidth = downscale(desiredWidth)
        val measuredHeight = downscale(desiredHeight)

        child.measure(
                makeMeasureSpec(measuredWidth, getMode(widthMeasureSpec)),
                makeMeasureSpec(measuredHeight, getMode(heightMeasureSpec))
        )
        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    override fun onViewAdded(child: View) {
        // The added child is already counted here, so adding a second one makes childCount 2 and
        // throws.
        if (childCount > 1) {
            throw IllegalStateException("This view can only have one child")
        }
        this.child = child
        child.pivotY = 0f
        child.scaleX = UPSCALE_FACTOR
        child.pivotX = 0f
        child.scaleY = UPSCALE_FACTOR
    }

    companion object {
        private fun downscale(size: Int): Int {
            return (size / UPSCALE_FACTOR).toInt()
        }

        const val UPSCALE_FACTOR = 1.44f
    }
}
