/*
 * Draws a horizontal strip of page titles above a ViewPager and animates it as the pager scrolls.
 * setPager registers a listener whose onPageScrolled calls updateStrip. updateStrip scrolls the
 * strip between the current and next title, resizes the underline and sets each title's highlight
 * progress. setElements rebuilds the title views from an Elements source, building an image,
 * composite or text item for each position; it reads viewPager.currentItem, so setPager must run
 * first. updateTransition separately fades, scales and shifts the whole strip for an outside
 * progress value, and onLayout replays both updates with their last stored arguments once child
 * widths are known.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import ads.TextAutoSizer
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import app.util2.ViewPool
import app.util2.DisplayUtils.blendColors
import app.util2.DisplayUtils.getScreenWidth
import app.util2.lerp
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.getViewDimen
import flipboard.model.Image
import flipboard.util.ImageManager
import java.time.LocalDate
import java.time.Month

class SlidingTitleLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * The last arguments given to updateStrip and updateTransition are stored in these fields so
     * that onLayout can apply them again after layout changes child positions and widths.
     */
    private var currentPosition = 0
    private var positionOffset = 0f
    private var scrollProgress = 0f
    private var startScale = 0f
    private var endTranslation = 0f
    /**
     * Distance the underline slides left when updateTransition reaches progress 1: the last
     * child's width plus itemSpacing, set in onLayout and reset to 0 by setElements.
     */
    private var underlineTravel = 0f
    private var lastItemWidth = 0f

    private val pageChangeListener = PageOffsetListener()

    private val titleClickListener = OnClickListener { onTitleClicked(it) }

    private lateinit var viewPager: ViewPager

    /**
     * Height used to size image titles; setElements multiplies it by the image's aspectRatio() to
     * get each image item's width.
     */
    private val imageHeightLazy = getViewDimen(R.dimen.home_carousel_sliding_image_height)
    private val imageHeight get() = imageHeightLazy.value
    private val itemSpacing = resources.getDimensionPixelSize(R.dimen.item_space_more)
    private val borderInset = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)

    private val background: View
    private val scrollView: View
    private val container: ViewGroup
    private val bottomLine: View
    private val underline: View

    /**
     * Only TextTitleItem instances are released into this pool and acquired from it, keyed by
     * their class.
     */
    private val recycledItems = ViewPool<Class<*>>(1, 10)
    private val items = mutableListOf<TitleItem>()
    /**
     * Starts as an empty source so the isSelected and isExpanded calls in updateStrip work before
     * setElements has run.
     */
    private var elements: Elements = EmptyElements()

    init {
        LayoutInflater.from(context).inflate(R.layout.sliding_title_strip, this)
        background = findViewById(R.id.sliding_title_strip_background)!!
        scrollView = findViewById(R.id.sliding_title_strip_scroll_view)!!
        container = findViewById(R.id.sliding_title_strip_container)!!
        bottomLine = findViewById(R.id.sliding_title_strip_bottom_line)!!
        // marginStart matches the first title's left margin, and pivotX 0 makes scaleX stretch the
        // underline from its left edge.
        underline = findViewById<View>(R.id.sliding_title_strip_underline)!!.apply {
            // The underline background depends on the current month.
            setBackgroundResource(if (LocalDate.now().month == Month.JUNE) R.drawable.rainbow_underline else R.color.brand_red)
            val mlp = layoutParams as MarginLayoutParams
            mlp.marginStart = borderInset
            layoutParams = mlp
            pivotX = 0f
        }
    }

    /** Keeps the title strip in step with the pager's scroll position. */
    private inner class PageOffsetListener : ViewPager.OnPageChangeListener {
        /**
         * Only this callback drives the strip; selection and scroll-state changes are ignored.
         */
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            updateStrip(position, positionOffset)
        }

        override fun onPageSelected(position: Int) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the built items.
     */
    fun getTitleView(position: Int) = items[position].rootView

    /**
     * currentPosition is stored before updateStrip's range check, so it can point past the items
     * and make this call throw.
     */
    fun getCurrentSelected() = items[currentPosition].rootView

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // viewPager is lateinit; the check avoids reading it before setPager has run.
        if (::viewPager.isInitialized) {
            updateStrip(viewPager.currentItem, 0f)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Uses the width of the last child. getChildAt returns null for a negative
        // index, so with no children the previous values stay.
        container.getChildAt(container.childCount - 1)?.let {
            lastItemWidth = it.width.toFloat()
            underlineTravel = lastItemWidth + itemSpacing
        }
        // Child left positions and widths only become valid after layout, so the stored scroll and
        // transition state is applied again here.
        updateStrip(currentPosition, positionOffset)
        updateTransition(scrollProgress, startScale, endTranslation)
    }

    private fun updateStrip(position: Int, positionOffset: Float) {
        currentPosition = position
        this.positionOffset = positionOffset

        val count = container.childCount
        // position was already stored above, so a call made before children exist is retried
        // correctly from onLayout.
        if (count == 0 || position !in 0 until count) {
            return
        }

        val positionItem = container.getChildAt(position)
        // Subtracting borderInset keeps the first title at its margin instead of scrolling it
        // flush to the edge.
        var scrolledX = positionItem.left - borderInset
        var underlineTranslation = positionItem.width.toFloat()
        val otherPosition = position + 1
        if (otherPosition < count) {
            val otherItem = container.getChildAt(otherPosition)
            val titleOffset = otherItem.left - borderInset
            scrolledX = lerp(positionOffset, scrolledX.toFloat(), titleOffset.toFloat()).toInt()

            // When the next title is expanded, the underline jumps straight to lastItemWidth
            // rather than blending toward that title's own width.
            if (elements.isExpanded(otherPosition)) {
                underlineTranslation = lastItemWidth
            } else {
                val nextWidth = otherItem.width.toFloat()
                underlineTranslation = lerp(positionOffset, underlineTranslation, nextWidth)
            }
        } else {
            // When we scroll past the last item, freeze at the last underline width.
            underlineTranslation = lastItemWidth
        }

        scrollView.scrollTo(scrolledX, 0)
        val intrinsicWidth = underline.measuredWidth
        // Scale turns the target width into a multiple of the measured width, e.g. a target of 250
        // over a measured width of 100 gives 2.5; the zero check avoids dividing by zero before
        // measurement.
        underline.scaleX = if (intrinsicWidth == 0) 1f else underlineTranslation / intrinsicWidth

        items.forEachIndexed { index, item ->
            // Items flagged by isSelected always stay at zero progress.
            val alpha = if (elements.isSelected(index)) 0f else when (index) {
                position -> 1f - positionOffset
                otherPosition -> positionOffset
                else -> 0f
            }
            item.setProgress(alpha)
        }
    }

    /** Fades, scales and shifts the strip as [progress] goes from 0 to 1. */
    fun updateTransition(progress: Float, startScale: Float, endTranslation: Float) {
        scrollProgress = progress
        this.startScale = startScale
        this.endTranslation = endTranslation

        when {
            // Negative progress shifts the strip right by that fraction of its width; for example,
            // -0.5 on a 400px view gives translationX 200.
            progress <= 0.0f -> {
                background.alpha = 1.0f
                bottomLine.alpha = 1.0f

                scrollView.scaleX = 1.0f
                scrollView.scaleY = 1.0f
                scrollView.translationX = -progress * scrollView.width
                scrollView.visibility = View.VISIBLE

                underline.translationX = 0.0f
            }

            // Progress above 1 matches neither branch, so the views keep whatever state they last
            // had.
            progress > 0.0f && progress <= 1.0f -> {

                if (progress <= 0.5f) {
                    // Background and bottom line fade out over the first half, e.g. progress 0.25
                    // gives alpha 0.5, and are fully transparent from 0.5 on.
                    val alpha = (0.5f - progress) / 0.5f
                    background.alpha = alpha
                    bottomLine.alpha = alpha
                }
                else if (background.alpha != 0.0f || bottomLine.alpha != 0.0f) {
                    background.alpha = 0.0f
                    bottomLine.alpha = 0.0f
                }

                val scrollViewScale = lerp(progress, 1.0f, startScale)
                scrollView.pivotX = 0F
                scrollView.scaleX = scrollViewScale
                scrollView.scaleY = scrollViewScale
                scrollView.translationX = endTranslation * progress
                // The strip is hidden just short of 1 so that float progress close to 1 still
                // hides it.
                scrollView.visibility = if (progress >= 0.999f) View.INVISIBLE else View.VISIBLE
                // At progress 1 the underline has slid left by exactly underlineTravel.
                underline.translationX = -progress * underlineTravel
            }
        }
    }

    /**
     * Title data for positions 0 until count; setElements asks for an image first, then a fallback
     * image, then falls back to text.
     */
    interface Elements {
        val count: Int

        fun getTitle(position: Int): CharSequence

        fun getImage(position: Int): Image?

        fun getFallbackImage(position: Int): Image?

        fun isSelected(position: Int): Boolean

        fun isExpanded(position: Int): Boolean
    }

    /**
     * Placeholder source with no titles, used until setElements supplies real elements.
     */
    private class EmptyElements : Elements {
        override val count = 0

        override fun getTitle(position: Int): CharSequence = ""

        override fun getImage(position: Int): Image? = null

        override fun getFallbackImage(position: Int): Image? = null

        override fun isSelected(position: Int) = false

        override fun isExpanded(position: Int) = false
    }

    /**
     * Only text items go back to the pool; image and composite items are discarded and built fresh
     * on each call.
     */
    fun setElements(elements: Elements) {
        container.removeAllViews()
        items.forEach { if (it is TextTitleItem) recycledItems.release(it::class.java, it) }
        items.clear()
        // underlineTravel stays 0 until the next onLayout measures the new last child.
        underlineTravel = 0f

        // Reads viewPager, so this throws if setPager has not been called yet.
        val selectedPosition = viewPager.currentItem
        val maxTextWidth = getScreenWidth() - borderInset

        val countTitles = elements.count
        for (position in 0 until countTitles) {
            val item: TitleItem
            val width: Int

            val title = elements.getTitle(position)
            val imageOrNull = elements.getImage(position)
            val fallbackImage = elements.getFallbackImage(position)
            when {
                imageOrNull != null -> {
                    val imageItem = ImageTitleItem(context, container, titleClickListener)
                    imageItem.bind(title, imageOrNull)
                    item = imageItem

                    // An image 100px high with an aspect ratio of 1.5 gives a 150px-wide item.
                    val w = imageHeight * imageOrNull.aspectRatio()
                    width = w.toInt()
                }
                fallbackImage != null -> {
                    val compositeItem = CompositeImageItem(context, container, titleClickListener)
                    compositeItem.bind(title, fallbackImage)
                    item = compositeItem
                    width = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                else -> {
                    val textItem = recycledItems.acquire(TextTitleItem::class.java, TextTitleItem::class.java)
                            ?: TextTitleItem(context, container, titleClickListener)
                    item = textItem
                    textItem.setTitle(title)
                    val widthMeasured = TextAutoSizer.measureWidth(textItem.titleView, title)
                    // An expanded title that fits within maxTextWidth is given that full width;
                    // longer or non-expanded titles wrap their content.
                    width = if (widthMeasured > maxTextWidth || !elements.isExpanded(position)) {
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    } else {
                        maxTextWidth
                    }
                }
            }

            // This local shadows the strip's container field, which is reached below through
            // this.container.
            val container = item.rootView
            val layoutParams = (container.layoutParams as MarginLayoutParams)
            layoutParams.width = width
            // Only the first item gets the left inset and only the last item lacks trailing
            // spacing, so the edge spacing matches the underline and scroll offsets.
            layoutParams.leftMargin = if (position == 0) borderInset else 0
            layoutParams.rightMargin = if (position == countTitles - 1) 0 else itemSpacing
            container.layoutParams = layoutParams
            item.setProgress(if (position == selectedPosition) 1.0f else 0.0f)
            this.container.addView(item.rootView)
            items.add(item)
        }
        // The new source is stored only after all items are built; the loop reads the elements
        // parameter directly.
        this.elements = elements
    }

    fun setPager(pager: ViewPager) {
        // Detaches the listener from the previous pager so an old pager can no longer move this
        // strip.
        if (::viewPager.isInitialized) {
            viewPager.removeOnPageChangeListener(pageChangeListener)
        }
        pager.addOnPageChangeListener(pageChangeListener)
        viewPager = pager
    }

    /**
     * Finds the clicked view by identity among the strip's children and moves the pager only if
     * that page is not already current.
     */
    private fun onTitleClicked(titleView: View) {
        for (i in 0 until container.childCount) {
            if (titleView === container.getChildAt(i)) {
                if (viewPager.currentItem != i) {
                    viewPager.currentItem = i
                }
                return
            }
        }
    }

    /**
     * Inflated with the parent for its layout params but not attached; setElements adds rootView
     * to the strip itself.
     */
    private abstract class TitleItem(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener, layoutResId: Int) {
        val rootView: View = LayoutInflater.from(context).inflate(layoutResId, parent, false).apply {
            setOnClickListener(onTitleClickListener)
        }
        abstract fun setProgress(progress: Float)
    }

    private class TextTitleItem(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_title) {
        val titleView: TextView
        private val primaryColor = resolveAttrData(context, R.attr.textPrimary)
        private val tertiaryColor = resolveAttrData(context, R.attr.textTertiary)

        /**
         * The exact values 0 and 1 use the stored colors directly; any other value blends tertiary
         * toward primary.
         */
        override fun setProgress(progress: Float) {
            val color = when (progress) {
                0.0f -> tertiaryColor
                1.0f -> primaryColor
                else -> blendColors(tertiaryColor, primaryColor, progress)
            }
            titleView.setTextColor(color)
        }

        init {
            titleView = rootView.findViewById(R.id.sliding_title_text_view)!!
        }

        fun setTitle(title: CharSequence) {
            titleView.text = title
        }
    }

    private class ImageTitleItem(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_image) {
        private val titleView: TextView = rootView.findViewById(R.id.sliding_image_text_view)!!
        private val imageView: FLMediaView = rootView.findViewById<FLMediaView>(R.id.sliding_image_image_view)!!.apply {
            setScaleType(ImageView.ScaleType.FIT_CENTER)
        }
        private val primaryColor = resolveAttrData(context, R.attr.textPrimary)
        private val tertiaryColor = resolveAttrData(context, R.attr.textTertiary)

        override fun setProgress(progress: Float) {
            val textColor = when (progress) {
                0.0f -> tertiaryColor
                1.0f -> primaryColor
                else -> blendColors(tertiaryColor, primaryColor, progress)
            }
            titleView.setTextColor(textColor)

            // Image alpha runs from 0.25 at progress 0 to 1.0 at progress 1, e.g. 0.625 at
            // progress 0.5.
            val alphaFactor = .75f
            imageView.getOrCreateImageView().alpha = (1f - alphaFactor) + progress * alphaFactor
        }

        fun bind(title: CharSequence, image: Image) {
            // The load is tied to imageView through bindView; on each emission where
            // isLoadShowing() is true, the text title is shown in place of the image.
            titleView.setTextOrHide(title)

            ImageManager.createRequestBuilder(rootView.context)
                    .load(image)
                    .intoMediaViewObservable(imageView)
                    .bindView(imageView)
                    .doOnNext {
                        if (imageView.isLoadShowing()) {
                            titleView.visibility = View.VISIBLE
                            imageView.visibility = View.GONE
                        } else {
                            titleView.visibility = View.GONE
                            imageView.visibility = View.VISIBLE
                        }
                    }
                    .subscribe(LoggingDisposableObserver())
        }
    }

    /**
     * Same as ImageTitleItem, except that it loads the image's medium URL and always sets the
     * title text instead of hiding it when empty.
     */
    private class CompositeImageItem(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener) : TitleItem(context, parent, onTitleClickListener, R.layout.sliding_composite_image_text) {
        private val titleView: TextView = rootView.findViewById(R.id.sliding_composite_text_view)!!
        private val imageView: FLMediaView = rootView.findViewById<FLMediaView>(R.id.sliding_composite_image_view)!!.apply {
            setScaleType(ImageView.ScaleType.FIT_CENTER)
        }
        private val primaryColor = resolveAttrData(context, R.attr.textPrimary)
        private val tertiaryColor = resolveAttrData(context, R.attr.textTertiary)

        override fun setProgress(progress: Float) {
            val textColor = when (progress) {
                0.0f -> tertiaryColor
                1.0f -> primaryColor
                else -> blendColors(tertiaryColor, primaryColor, progress)
            }
            titleView.setTextColor(textColor)

            val alphaFactor = .75f
            imageView.getOrCreateImageView().alpha = (1f - alphaFactor) + progress * alphaFactor
        }

        fun bind(title: CharSequence, image: Image) {
            // Unlike ImageTitleItem, the title text is set directly rather than through
            // setTextOrHide.
            titleView.text = title

            ImageManager.createRequestBuilder(rootView.context)
                .withUrl(image.getMediumURL())
                .intoMediaViewObservable(imageView)
                .bindView(imageView)
                .doOnNext {
                    if (imageView.isLoadShowing()) {
                        titleView.visibility = View.VISIBLE
                        imageView.visibility = View.GONE
                    } else {
                        titleView.visibility = View.GONE
                        imageView.visibility = View.VISIBLE
                    }
                }
                .subscribe(LoggingDisposableObserver())
        }
    }
}
