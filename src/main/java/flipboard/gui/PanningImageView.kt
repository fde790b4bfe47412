package flipboard.gui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import flipboard.model.Image
import flipboard.util.ImageManager

/**
 * The background picture of a storyboard's pages: the image fills the view's height and, when it
 * is wider than the view, pans slowly across (to its end and back) until stopped; a swipe moves
 * it by hand ([panForward]).
 */
class PanningImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private var panOffset = 0f
    private var animator: ValueAnimator? = null
    private val panSpeed = 30 * resources.displayMetrics.density

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setImage(image: Image?) {
        stopPanning()
        panOffset = 0f
        ImageManager.createRequestBuilder(context).load(image).into(this)
    }

    /** How far the image reaches past the view's right edge. */
    private fun panRange(): Float {
        val drawable = drawable ?: return 0f
        if (drawable.intrinsicHeight <= 0 || height == 0) return 0f
        return (drawable.intrinsicWidth * height / drawable.intrinsicHeight.toFloat() - width).coerceAtLeast(0f)
    }

    private fun applyPan() {
        val drawable = drawable ?: return
        if (drawable.intrinsicHeight <= 0) return
        val scale = height / drawable.intrinsicHeight.toFloat()
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(-panOffset, 0f)
        }
    }

    /** Starts panning from where the image is, unless it already pans or fits the view. */
    fun startPanningIfNeeded() {
        val range = panRange()
        if (animator != null || range <= 0f) return
        animator = ValueAnimator.ofFloat(0f, range, 0f).apply {
            duration = (2 * range / panSpeed * 1000).toLong()
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                panOffset = it.animatedValue as Float
                applyPan()
            }
            currentPlayTime = (panOffset / panSpeed * 1000).toLong()
            start()
        }
    }

    fun stopPanning() {
        animator?.cancel()
        animator = null
    }

    /** Moves the image by [offset] pixels (a swipe's), within its range. */
    fun panForward(offset: Int) {
        panOffset = (panOffset + offset).coerceIn(0f, panRange())
        applyPan()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        applyPan()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        panOffset = panOffset.coerceIn(0f, panRange())
        applyPan()
    }

    override fun onDetachedFromWindow() {
        stopPanning()
        super.onDetachedFromWindow()
    }
}
