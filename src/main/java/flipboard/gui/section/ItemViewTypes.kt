package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import app.util2.getColorCompat
import flipboard.core.R
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate

/**
 * The lines a section page draws between its items: along the inner edges of the areas its template gives the
 * items shown (none on a full-bleed page), over the items and under the page's header.
 */
class ItemViewTypes(context: Context) : View(context) {
    private var template: SectionPageTemplate? = null
    private var itemCount = 0
    private var fullBleed = false
    private var portrait = false
    private val paint = Paint().apply {
        color = context.getColorCompat(R.color.divider_default)
        strokeWidth = resources.displayMetrics.density
    }

    init {
        setWillNotDraw(false)
    }

    @Suppress("UNUSED_PARAMETER")
    fun bind(template: SectionPageTemplate, items: List<FeedItem>, itemViews: List<FeedItemView>, fullBleed: Boolean) {
        this.template = template
        itemCount = itemViews.size
        this.fullBleed = fullBleed
        invalidate()
    }

    /** The areas of the template's [portrait] (tall page) form are the ones drawn. */
    fun setSubViewsOrientation(portrait: Boolean) {
        if (this.portrait != portrait) {
            this.portrait = portrait
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (fullBleed) return
        val areas = template?.getAreas(portrait) ?: return
        for (area in areas.take(itemCount)) {
            val left = area.getX(portrait) * width
            val top = area.getY(portrait) * height
            val right = left + area.getWidth(portrait) * width
            val bottom = top + area.getHeight(portrait) * height
            if (left > 0) canvas.drawLine(left, top, left, bottom, paint)
            if (top > 0) canvas.drawLine(left, top, right, top, paint)
        }
    }
}
