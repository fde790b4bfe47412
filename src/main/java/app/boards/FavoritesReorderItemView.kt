/*
 * Row view for reordering favorites: an image at the start edge, a title with a trailing icon
 * above a personalize button, and drag-handle and remove icons at the end edge. onMeasure sizes
 * the fixed-size children first, and the personalize button and title text get only the width left
 * over. onLayout then places each child, mirroring positions in right-to-left layouts.
 */
package app.boards

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.util2.resolveAttrData
import flipboard.core.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.bind

class FavoritesReorderItemView(context: Context) : MarginViewGroup(context) {
    val itemImageView: ImageView by bind(R.id.favorites_reorder_item_image)

    val titleTextView: TextView by bind(R.id.favorites_reorder_item_title_text)

    val titleIconView: View by bind(R.id.favorites_reorder_item_title_icon)

    val personalizeButton: View by bind(R.id.favorites_reorder_item_personalize)

    val removeButton: ImageView by bind(R.id.favorites_remove_icon)

    val reorderHandleView: View by bind(R.id.favorites_reorder_icon)

    init {
        View.inflate(context, R.layout.favorites_reorder_item_view, this)
        setBackgroundColor(context.resolveAttrData(R.attr.backgroundReducedContrast))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In right-to-left layouts the start edge is the right edge, so placement begins at width.
        // The helper's return value is added to move past the image.
        var imageLeft = if (isRtl) width else 0
        val helper = MarginViewGroup
        imageLeft = imageLeft +
                helper.layoutAtStart(itemImageView, imageLeft, 0, height, Gravity.CENTER_VERTICAL, isRtl)
        val titleTextHeight = helper.getHeightWithMargins(titleTextView)
        val titleIconHeight = helper.getHeightWithMargins(titleIconView)
        val titleHeight = maxOf(titleTextHeight, titleIconHeight)
        val personalizeButtonHeight = helper.getHeightWithMargins(personalizeButton)
        // vertically center the title/personalize bundle
        val titleBottom = height - (height - titleHeight - personalizeButtonHeight) / 2
        helper.layoutAtStart(personalizeButton, imageLeft, 0, titleBottom, Gravity.BOTTOM, isRtl)
        // bottom-align the title text or icon
        val textBottom = titleBottom - personalizeButtonHeight
        val textWidth = helper.layoutAtStart(titleTextView, imageLeft, 0, textBottom - (titleHeight - titleTextHeight) / 2, Gravity.BOTTOM, isRtl)
        // also vertically center the icon that is after the title
        helper.layoutAtStart(titleIconView, imageLeft + textWidth, 0, textBottom - (titleHeight - titleIconHeight) / 2, Gravity.BOTTOM, isRtl)
        // lay out right side icons starting from the (start or end) edge, depending on RTL state
        val edgeLeft = if (isRtl) 0 else width
        // The drag handle sits at the end edge, and the remove button is placed beside it toward
        // the start.
        val rightSideLeft = edgeLeft + helper.layoutAtEnd(reorderHandleView, edgeLeft, 0, height, Gravity.CENTER_VERTICAL, isRtl)
        helper.layoutAtEnd(removeButton, rightSideLeft, 0, height, Gravity.CENTER_VERTICAL, isRtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The image, remove button, drag handle and title icon take their own size. Their widths
        // are then counted as used, so for example a 300 wide row with 60, 40, 40 and 20 leaves
        // the title text at most 140 less its margins.
        measureChildWithZeroMargins(itemImageView, widthMeasureSpec, heightMeasureSpec)
        val helper = MarginViewGroup
        val imageWidth = helper.getWidthWithMargins(itemImageView)
        measureChildWithZeroMargins(removeButton, widthMeasureSpec, heightMeasureSpec)
        val removeButtonWidth = helper.getWidthWithMargins(removeButton)
        val usedWidth = imageWidth + removeButtonWidth
        measureChildWithZeroMargins(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        val dragHandleWidth = helper.getWidthWithMargins(reorderHandleView)
        measureChildWithMargins(personalizeButton, widthMeasureSpec, usedWidth + dragHandleWidth, heightMeasureSpec, 0)
        measureChildWithZeroMargins(titleIconView, widthMeasureSpec, heightMeasureSpec)
        val iconWidth = helper.getWidthWithMargins(titleIconView)
        measureChildWithMargins(titleTextView, widthMeasureSpec, usedWidth + dragHandleWidth + iconWidth, heightMeasureSpec, 0)
    }
}
