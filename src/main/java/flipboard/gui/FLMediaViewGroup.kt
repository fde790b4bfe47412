/*
 * Lays out up to four media items as an album tile. One item fills the whole area, three use a
 * wide or tall split chosen by the first item, and four or more fill a two by two grid. setImages
 * turns model images into MediaItems, and setItems builds one FLMediaView per shown item and binds
 * it. onMeasure and onLayout then turn the fractional rectangles in layoutRects into pixel sizes
 * and positions, leaving photoMargin between neighbours. items, mediaViews and layoutRects are
 * kept at matching lengths so both passes can index them together.
 */
package flipboard.gui

import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import app.util2.AndroidExtensions
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.flip.PageOffsetNotifier
import flipboard.model.Image
import flipboard.model.toValidImage
import flipboard.util.ImageManager
import paging.PageOffsetListener

class FLMediaViewGroup : ViewGroup, PageOffsetListener {
    /**
     * Last in-view state. It is passed to views bound afterwards, not to views already bound.
     */
    private var active: Boolean = false

    private val photoMargin: Int
    private val placeholder: Drawable

    private val mediaViews = ArrayList<FLMediaView>()
    private val items = ArrayList<MediaItem>()

    //Sizes for each views in percentages off biggest Rect in a proper order
    private var layoutRects: Array<RectF> = arrayOf()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        photoMargin = resources.getDimensionPixelSize(R.dimen.section_item_album_photo_margin)
        placeholder = AndroidExtensions.getDrawableCompat(context, R.color.lightgray_background)
    }

    /**
     * Image items get the image's aspect size, so the child sizes itself when it is measured
     * alone. They get a placeholder only when the image has no colors. Drawable items are shown as
     * given, with no aspect size.
     */
    private fun bindItem(result: FLMediaView, item: MediaItem) {
        if (item is MediaItem.ImageItem) {
            val image = item.image
            if (image.needsFitCenter) {
                result.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
            result.setAspectSize(image.width, image.height)

            PageOffsetNotifier.dispatchPageOffset(result, active)
            ImageManager.createRequestBuilder(result.context)
                .withValidImage(image)
                .apply {
                    if (image.colors.isEmpty()) {
                        placeholder(placeholder)
                    }
                    if (image.needsFitCenter) {
                        fitCenter()
                    }
                }
                .intoMediaView(result)

        } else if (item is MediaItem.DrawableItem) {
            result.setDrawable(item.drawable)
        }
    }

    fun setItems(images: List<MediaItem>, click: OnClickListener?, longClick: OnLongClickListener?) {
        // Fast path: one new item replacing one existing view reuses that view after reset. items
        // and layoutRects are left unchanged, which still matches because a lone view was laid out
        // with FULL_LAYOUT.
        if (images.size == 1 && mediaViews.size == 1) {
            val result = mediaViews[0]
            result.reset()
            bindItem(result, images[0])
        } else {
            removeAllViews()
            mediaViews.clear()
            items.clear()
            val hasItems= images.isEmpty().not()
            // With an empty list nothing is added and layoutRects keeps its previous value; the
            // loops in onMeasure and onLayout then run zero times.
            if (hasItems) {
                // One or two items show only the first. For example, 2 images give max 1, 3 give
                // 3, and 7 give 4, so only the first four are used.
                val max = if (images.size == 1 || images.size == 2) {
                    1
                } else {
                    images.size.coerceAtMost(4)
                }

                items.addAll(images.subList(0, max))
                layoutRects = when (max) {
                    // The wide variant puts the first item across the full top half with two below
                    // it. Otherwise the first item takes the full left half, with two stacked on
                    // the right.
                    3 -> if (items[0].isWide()) THREE_LAYOUT_WIDE else THREE_LAYOUT_TALL
                    4 -> FOUR_LAYOUT
                    else -> FULL_LAYOUT
                }
            }

            for (i in items.indices) {
                val result = FLMediaView(context)
                result.setForeground(AndroidExtensions.getDrawableCompat(context, R.drawable.rich_item_white_selector))
                // The listeners are set on the media view itself, not on its inner ImageView.
                click?.let(result::setOnClickListener)
                longClick?.let(result::setOnLongClickListener)
                addView(result)
                mediaViews.add(result)
                bindItem(result, items[i])
            }
        }
    }

    fun setImages(images: List<Image>, click: OnClickListener?, longClick: OnLongClickListener?) {

        val mediaItems = ArrayList<MediaItem>()
        for (image in images) {
            val drawable = image.drawable

            // A ready drawable wins; otherwise the image must convert to a ValidImage. Images that
            // convert to null are dropped, so fewer items may reach setItems, which can change the
            // layout that is picked.
            val result: MediaItem? = if (drawable != null) {
                MediaItem.DrawableItem(drawable)
            } else {
                val validImage = image.toValidImage()
                if (validImage != null) {
                    MediaItem.ImageItem(validImage)
                } else {
                    null
                }
            }
            if (result != null) {
                mediaItems.add(result)
            }
        }

        setItems(mediaItems, click, longClick)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val layoutWidth = r - l
        val layoutHeight = b - t

        // An edge at 0 sits flush with the group, and any other edge is pushed in by half the
        // margin. With width 1000 and photoMargin 10, a rect starting at 0.5 begins at 505, and
        // its measured width of 495 makes it end at 1000, leaving a 10 px gap after the left
        // view's 0 to 495.
        val halfMargin = photoMargin / 2
        for (i in 0 until items.size) {
            val sizeRect = layoutRects[i]

            val viewLeft = if (sizeRect.left == 0.0f) {
                0
            } else {
                (sizeRect.left * layoutWidth).toInt() + halfMargin
            }

            val viewTop = if (sizeRect.top == 0.0f) {
                0
            } else {
                (sizeRect.top * layoutHeight).toInt() + halfMargin
            }

            val view = mediaViews[i]
            view.layout(viewLeft, viewTop, viewLeft + view.measuredWidth, viewTop + view.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val itemsCount = mediaViews.size
        // A single view decides the group's size itself, so an ImageItem's aspect size sets the
        // tile height.
        if (itemsCount == 1) {
            val firstView = mediaViews.first()
            firstView.measure(widthMeasureSpec, heightMeasureSpec)
            val measuredWidth = firstView.getMeasuredWidth()
            val measuredHeight = firstView.getMeasuredHeight()
            setMeasuredDimension(measuredWidth, measuredHeight)
        } else {
            // With several views, the group takes the full spec sizes, even under AT_MOST or
            // UNSPECIFIED, and each child gets an exact size from its rect.
            val layoutWidth = MeasureSpec.getSize(widthMeasureSpec)
            val layoutHeight = MeasureSpec.getSize(heightMeasureSpec)

            val halfMargin = photoMargin / 2
            for (i in 0 until itemsCount) {
                // Half the margin is taken off every side that is not on the outer edge, so inner
                // neighbours end up photoMargin apart.
                var width = layoutWidth * layoutRects[i].width()
                if (layoutRects[i].left != 0.0f) {
                    width -= halfMargin
                }
                if (layoutRects[i].right != 1.0f) {
                    width -= halfMargin
                }
                val itemWidthSpec = MeasureSpec.makeMeasureSpec(width.toInt(), MeasureSpec.EXACTLY)

                var height = layoutHeight * layoutRects[i].height()
                if (layoutRects[i].top != 0.0f) {
                    height -= halfMargin
                }
                if (layoutRects[i].bottom != 1.0f) {
                    height -= halfMargin
                }
                val itemHeightSpec = MeasureSpec.makeMeasureSpec(height.toInt(), MeasureSpec.EXACTLY)

                mediaViews[i].measure(itemWidthSpec, itemHeightSpec)
            }
            setMeasuredDimension(layoutWidth, layoutHeight)
        }
    }

    /**
     * Only records the flag for later bindItem calls; views already bound are not told.
     */
    override fun onPageOffsetChange(inView: Boolean): Boolean {
        active = inView
        return active
    }

    fun setMediaViewGroupForeground(drawable: Drawable?) {
        for (view in mediaViews) {
            view.setForeground(drawable)
        }
    }

    sealed class MediaItem {
        abstract fun isWide(): Boolean

        class DrawableItem(val drawable: Drawable) : MediaItem() {

            override fun isWide(): Boolean {
                // A width to height ratio of at least 1.6 counts as wide, e.g. 320 by 200. Because
                // this is float division, a zero height gives infinity (wide) or NaN (not wide)
                // rather than an exception.
                return drawable.intrinsicWidth  * 1.0f / drawable.intrinsicHeight >= 1.6f
            }
        }

        class ImageItem(val image: ValidImage) : MediaItem() {

            override fun isWide(): Boolean {
                return image.isWide
            }
        }

    }

    companion object {
        /**
         * Each RectF holds left, top, right and bottom as fractions of the group's width and
         * height.
         */
        private val FULL_LAYOUT = arrayOf(
            RectF(0.0f, 0.0f, 1.0f, 1.0f)
        )

        private val THREE_LAYOUT_TALL = arrayOf(
            RectF(0.0f, 0.0f, 0.5f, 1.0f),
            RectF(0.5f, 0.0f, 1.0f, 0.5f),
            RectF(0.5f, 0.5f, 1.0f, 1.0f)
        )

        private val THREE_LAYOUT_WIDE = arrayOf(
            RectF(0.0f, 0.0f, 1.0f, 0.50f),
            RectF(0.0f, 0.5f, 0.5f, 1.00f),
            RectF(0.5f, 0.5f, 1.0f, 1.00f)
        )

        private val FOUR_LAYOUT = arrayOf(
            RectF(0.00f, 0.00f, 0.5f, 0.5f),
            RectF(0.50f, 0.00f, 1.0f, 0.5f),
            RectF(0.00f, 0.50f, 0.5f, 1.0f),
            RectF(0.50f, 0.50f, 1.0f, 1.0f)
        )
    }
}
