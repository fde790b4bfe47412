/*
 * Renders one section as a square grid tile showing its title, a background image or a sign-in
 * prompt, and a loading spinner; on hover it can overlay up to three item titles. Assigning
 * section renders the tile at once. While the tile is attached, events from the section's event
 * bus re-render it and refresh the spinner. Hover enter inflates the hover views from a stub on
 * first use and fills them from the section's items; hover exit fades them out, and detaching
 * hides them at once. Set placeholderResId before section, because updateContent reads it.
 */
package flipboard.gui.personal

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.R
import flipboard.common.ColorFilters
import flipboard.common.UiUtils
import app.rx.LoggingDisposableSingleObserver as DefaultSingleSubscriber
import app.rx.LoggingDisposableObserver as DefaultSubscriber
import app.rx.ListToObservableFunction as ItemsFlatMapper
import app.rx.bindView as bindToLifecycle
import ads.formatTopicHeader
import flipboard.boxer.BoxerApplication
import io.reactivex.rxjava3.core.Observable
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.bindView
import flipboard.gui.section.SectionTileUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

class TocGridTile : FrameLayout {

    private val titleTextView: TextView by bindView(R.id.toc_grid_tile_title)
    val imageView: FLMediaView by bindView(R.id.toc_grid_tile_image)
    private val subtitleTextView: FLStaticTextView by bindView(R.id.toc_grid_tile_subtitle)
    private val gradientOverlayView: View by bindView(R.id.toc_grid_tile_gradient_overlay)
    private val spinnerView: ProgressBar by bindView(R.id.toc_grid_tile_spinner)
    private val hoverViewsStub: ViewStub by bindView(R.id.toc_grid_tile_hover_views_stub)

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

    }

    /**
     * Assigning null keeps whatever was rendered before; nothing is cleared.
     */
    var section: Section? = null
        set(section) {
            field = section

            if (section != null) {
                updateContent(section)

                spinnerView.visibility = if (section.isLoading) View.VISIBLE else View.GONE
            }
        }

    /**
     * The event subscription is made only if section is already set when the view attaches, so a
     * section assigned after attach gets no live updates until the next attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val section = section
        if (section != null) {
            UiUtils.toMain(section.eventBus.events())

                    .doOnNext { event ->
                        when (event) {
                            // Only these four event kinds redraw the content; every other event
                            // still reaches the spinner update below, so the loading state stays
                            // current.
                            Section.Event.Updated, Section.Event.ItemsChanged, Section.Event.EndUpdate, is Section.Event.ItemAdded -> updateContent(section)
                            else -> {}
                        }

                        spinnerView.visibility = if (section.isLoading) View.VISIBLE else View.GONE
                    }

                    .bindToLifecycle(this)

                    .subscribe(DefaultSubscriber<Section.Event>())
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // hide sets alpha to 0 as well as GONE, so the next showTitles fades in from fully
        // transparent rather than popping in.
        if (hoverViews != null) {
            hoverViews!!.hide()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        gradientOverlayView.background = SectionTileUtils.gradientBackground(UiUtils.color(context, R.color.gradient_base), 8, 48)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The spinner is tinted white only on Lollipop and later; older versions keep the
            // default spinner colour.
            spinnerView.indeterminateDrawable.colorFilter = ColorFilters.create(Color.WHITE)
        }
    }

    private var hoverViews: HoverViews? = null

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)

        if (hovered) {
            val section = section
            // Hover titles are skipped whenever the subtitle is visible, which covers the sign-in
            // prompt and the text-only tile without an image.
            if (section != null && subtitleTextView.visibility != View.VISIBLE) {
                if (hoverViews == null) {
                    hoverViews = HoverViews(hoverViewsStub.inflate())
                }

                // Emits each item, maps a null title to "", drops empty titles, and keeps as many
                // as there are hover text views. For example, titles "A", null, "", "B", "C", "D"
                // become ["A","B","C"], which are handed to HoverTitleAction.
                Observable.just(section.items)
                        .flatMap(ItemsFlatMapper())
                        .map { item -> item.title ?: "" }
                        .filter { title -> title.isNotEmpty() }
                        .take(hoverViews!!.getViews().size.toLong())
                        .toList()
                        .doOnSuccess(HoverTitleAction(this, hoverViews!!, section))
                        .subscribe(DefaultSingleSubscriber())
            }
        } else {
            if (hoverViews != null) {
                hoverViews!!.fadeOut()
            }
        }
    }

    /**
     * Hover enter and exit are turned into isHovered changes, which call onHoverChanged above;
     * returning true consumes the event.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> {
                isHovered = true
                return true
            }

            MotionEvent.ACTION_HOVER_EXIT -> {
                isHovered = false
                return true
            }

            else -> return super.onHoverEvent(event)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is replaced with the width as an EXACTLY size, so the tile is always
        // square whatever height its parent offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY))
    }

    var placeholderResId: Int = 0

    private fun updateContent(section: Section) {
        // The image is reset first so that an image from a previously bound section never shows
        // through while the new one loads.
        imageView.reset()

        val sectionId = section.sectionId

        var title: CharSequence? = section.title
        if (section.isTopic) {
            title = if (title != null) title.formatTopicHeader() else null
        }
        titleTextView.text = title

        val flipboardManager = FlipboardManager.instance

        // The tile chooses one of two modes. In sign-in mode it shows a coloured background with a
        // prompt. Otherwise it shows an image, the lead item's subtitle text, or only the
        // placeholder.
        if (flipboardManager.hasConfigService(section.service) && !flipboardManager.currentUser.isSectionHidden(section.service)) {
            // We need to prompt for sign-in
            gradientOverlayView.visibility = View.VISIBLE
            val service = flipboardManager.getConfigServiceOrDefault(section.service)
            val bgColor: Int
            if (service.tocServiceTileColor != null) {
                // The configured colour is stored without a "#", so one is prepended; for example
                // "FF0000" becomes "#FF0000". Color.parseColor throws IllegalArgumentException if
                // the value is malformed.
                bgColor = Color.parseColor("#" + service.tocServiceTileColor)
            } else {
                bgColor = UiUtils.color(context, R.color.no_content_tile_background)
            }
            setBackgroundColor(bgColor)

            var subtitleText: CharSequence? = service.tocSignInText()
            if (subtitleText == null) {
                subtitleText = context.getString(R.string.toc_sign_in_button_description)
            }
            subtitleTextView.text = subtitleText
            subtitleTextView.visibility = View.VISIBLE
        } else {
            // In image mode the gradient stays invisible until an image load emits, at which point
            // the doOnNext calls make it visible.
            gradientOverlayView.visibility = View.INVISIBLE
            background = null

            subtitleTextView.text = null
            subtitleTextView.visibility = View.GONE

            val placeholderDrawable = UiUtils.drawable(context, placeholderResId)
            val previewItem = section.leadItem

            imageView.setDrawable(placeholderDrawable)
            val imageUrl = section.meta.briefingSectionImageUrl
            // Image sources are tried in order: the briefing image URL when the briefing page is
            // enabled, then the lead item's available image, then the lead item's subtitle text.
            // With no lead item, only the placeholder shows.
            if (BoxerApplication.briefingPageEnabled && imageUrl != null) {
                val request = ImageManager.createRequestBuilder(context).withUrl(imageUrl)
                request.placeholder(placeholderDrawable)
                request.intoMediaViewObservable(imageView)
                    .bindToLifecycle(this)
                    .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                    .subscribe(DefaultSubscriber())
            } else if (previewItem != null) {
                val image = previewItem.getAvailableImage()
                if (image != null) {
                    val request = ImageManager.createRequestBuilder(context).withImage(image)
                    request.placeholder(placeholderDrawable)
                    request.intoMediaViewObservable(imageView)
                        .bindToLifecycle(this)
                        .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                        .subscribe(DefaultSubscriber())
                } else {
                    // Making the subtitle visible here also turns off the hover titles for this
                    // tile.
                    subtitleTextView.text = SectionTileUtils.subtitleText(previewItem)
                    subtitleTextView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Wraps the inflated hover layout. All three title ids must exist in it, or the !! calls throw
     * NullPointerException during construction.
     */
    class HoverViews(private val hoverView: View) {
        private val views: Array<FLStaticTextView> = arrayOf(
                hoverView.findViewById<FLStaticTextView>(R.id.toc_grid_tile_hover_title_1)!!,
                hoverView.findViewById<FLStaticTextView>(R.id.toc_grid_tile_hover_title_2)!!,
                hoverView.findViewById<FLStaticTextView>(R.id.toc_grid_tile_hover_title_3)!!)

        fun getViews(): Array<FLStaticTextView> {
            return views
        }

        /**
         * The first titles.size views are shown and the rest are set to GONE; titles beyond the
         * third are ignored. For example, two titles show views 0 and 1 and hide view 2. The
         * overlay then fades to opaque over 200 ms.
         */
        fun showTitles(titles: List<String>, color: Int) {
            val size = titles.size

            for (i in views.indices) {
                val view = views[i]
                if (i < size) {
                    view.visibility = View.VISIBLE
                    view.text = titles[i]
                } else {
                    view.visibility = View.GONE
                }
            }

            hoverView.visibility = View.VISIBLE
            hoverView.setBackgroundColor(color)
            hoverView.animate().alpha(1f).setDuration(200).withLayer().start()
        }

        fun hide() {
            hoverView.visibility = View.GONE
            hoverView.alpha = 0f
        }

        fun fadeOut() {
            // Only the alpha is animated, so the hover view stays VISIBLE but transparent until
            // hide or the next showTitles.
            hoverView.animate().alpha(0f).setDuration(200).withLayer().start()
        }
    }
}
