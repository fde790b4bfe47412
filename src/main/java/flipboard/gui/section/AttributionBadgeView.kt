package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import flipboard.core.R
import flipboard.util.ImageManager
import app.util2.getColorCompat

/**
 * A small attribution marker for a facepile item.
 *
 * Attribution decorations are small icons that are used to indicate what type of action was taken
 * on the underlying item (add, like, comment).
 *
 * They have a colored circular background and a white stroke around the badge.
 */
class AttributionBadgeView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {
    /** The type of attribution badge to display. */
    enum class BadgeType(val iconResId: Int, val colorResId: Int) {
        /**
         * All three badge types currently share the same background color.
         */
        ADD(R.drawable.ic_badge_add, R.color.brand_red),
        COMMENT(R.drawable.ic_comment_badge, R.color.brand_red),
        LIKE(R.drawable.ic_badge_like, R.color.brand_red)
    }

    private val fillPaint = Paint()
    private val strokePaint = Paint()
    private var showBorder = true

    init {
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        strokePaint.color = Color.WHITE
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
        strokePaint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        if (showBorder) {
            // Draw a circled fill and stroke under the icon at the center of the view
            val centerX = width / 2f
            val centerY = height / 2f
            // The stroke is centered on the circle's edge, so half its width is taken off the
            // radius to keep it inside the view. For example, a 48x48 view with a 4 px stroke
            // gives radius 22, reaching the edge at 24.
            val radius = (Math.min(width, height) - strokePaint.strokeWidth) / 2f

            // The fill is drawn before the stroke so the white ring covers its edge. super.onDraw
            // runs after both, placing the icon on top.
            canvas.drawCircle(centerX, centerY, radius, fillPaint)
            canvas.drawCircle(centerX, centerY, radius, strokePaint)
        }

        super.onDraw(canvas)
    }

    /**
     * Displays the specified attribution icon against a colored background.
     */
    fun setAttribution(type: BadgeType) {
        showBorder = true
        setImageResource(type.iconResId)
        // The fill color is only set here, so a badge with no attribution set draws with Paint's
        // default color.
        fillPaint.color = getColorCompat(context, type.colorResId)
        invalidate()
    }

    /**
     * Displays an image from the given URL instead of an icon, with an outline.
     */
    fun setBadgeUrl(url: String?) {
        // URL images skip the drawn circle, because the loaded image carries its own border of the
        // same width and color.
        showBorder = false
        ImageManager.createRequestBuilder(context)
                .withUrl(url)
                // Add a border that is part of the image, matching the stroke
                .setBorder(strokePaint.strokeWidth.toInt(), strokePaint.color)
                .intoImageView(this)
        invalidate()
    }
}
